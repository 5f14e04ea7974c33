package com.milador.musicplayalong.commons.file.workers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.milador.musicplayalong.commons.api.FileUploadListener;
import com.milador.musicplayalong.commons.api.HttpFileUploader;
import com.milador.musicplayalong.commons.api.MusicPlayAlongAPIServer;
import com.milador.musicplayalong.commons.api.PackedData;
import com.milador.musicplayalong.commons.api.RestAPIConfig;
import com.milador.musicplayalong.commons.file.UploadedFile;
import com.milador.lib.utility.BitmapUtils;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.concurrent.Callable;

public class PersonalPhotoSyncWorker implements Callable<String> {

    private static final String FUNCTION_FILE_UPLOAD = "api/Member/EditImage";

    private static final String PREFIX_FILE = "file://";
    private static final String PREFIX_CONTENT = "content://";

    private Context context;
    private Uri srcFile;
    private String destFile;
    private String tokenId;
    private FileUploadListener uploadListener;

    public PersonalPhotoSyncWorker(Context appCtx, String tokenId, Uri srcFile, String destFilePath) {
        this.context = appCtx;
        this.tokenId = tokenId;
        this.srcFile = srcFile;
        this.destFile = destFilePath;
    }

    /**
     * 設定小圖頭像上傳完成後相關事件之處理物件實例。
     *
     * @param uploadListener 頭像上傳完後通知相關事件的UI回應物件。
     */
    public void setFileUploadListener(FileUploadListener uploadListener) {
        this.uploadListener = uploadListener;
    }

    @Override
    public String call() throws Exception {

        String destFilePath = null;
        // Without a context or a destination path nothing is scaled, so destFilePath stays null,
        // the upload step is skipped and call() returns null.
        if (context != null && !TextUtils.isEmpty(destFile)) {
            String originFilePath = null;
            if (srcFile != null) {
                String srcString = srcFile.toString();
                if (srcString.startsWith(PREFIX_FILE)) {
                    originFilePath = (new File(srcFile.getPath())).getAbsolutePath();
                } else if (srcString.startsWith(PREFIX_CONTENT)) {
                    Cursor cursor = null;
                    try {
                        String[] proj = {MediaStore.Images.Media.DATA};
                        cursor = context.getContentResolver().query(srcFile, proj, null, null, null);
                        // Reads the DATA column of the first row as the image's file path; the
                        // cursor is closed in finally even when the query or the column lookup
                        // throws.
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        originFilePath = cursor.getString(column_index);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
            if (!TextUtils.isEmpty(originFilePath)) {
                // The path returned by BitmapUtils, not destFile itself, decides whether an upload
                // follows.
                destFilePath = BitmapUtils.scaleAndSaveImageFile(originFilePath, destFile, 270, 270);
            }
        }
        String uploadedPath = null;
        if (!TextUtils.isEmpty(destFilePath)) {
            RestAPIConfig.APIConfigBuilder builder = new RestAPIConfig.APIConfigBuilder();
            builder.setTokenId(tokenId)
                    .setServiceName(FUNCTION_FILE_UPLOAD)
                    .setUrl(MusicPlayAlongAPIServer.URL(context.getApplicationContext()))
                    .setAppType("android mobile");

            HttpFileUploader uploader = new HttpFileUploader(context.getApplicationContext(), builder.create());

            Type type = new TypeToken<PackedData<UploadedFile>>() {
            }.getType();
            uploader.doFileUpload(destFilePath, type, this.uploadListener);
            // The return value is the local scaled file path, set once doFileUpload returns; the
            // parsed PackedData<UploadedFile> from the server is not part of it.
            uploadedPath = destFilePath;
        }
        return uploadedPath;
    }
}
