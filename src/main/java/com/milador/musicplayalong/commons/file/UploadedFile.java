/*
 * Gson model holding the single FileUrl value of an upload answer.
 */
package com.milador.musicplayalong.commons.file;

import com.google.gson.annotations.SerializedName;

/**
 * What the server answers to a file upload: where the file can now be fetched.
 */
public class UploadedFile {
    @SerializedName("FileUrl")
    private String fileUrl;

    public String getFileUrl() {
        return fileUrl;
    }
}
