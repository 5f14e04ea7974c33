/*
 * Describes one media item read by Gson, where Type holds the text code for audio or video. The
 * id, cover and url fields are filled only by deserialisation. Type, title and author also have
 * setters, so a caller can build or relabel an item by hand.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;

/**
 * An audio (type 1) or video (type 2) item of the media lists.
 */
public class Media {
    @SerializedName("ID")
    private String id;
    @SerializedName("Type")
    private String type;
    @SerializedName("Title")
    private String title;
    @SerializedName("Author")
    private String author;
    @SerializedName("Cover")
    private String cover;
    @SerializedName("Url")
    private String url;

    public Media() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

}
