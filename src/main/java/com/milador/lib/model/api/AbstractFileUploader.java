/*
 * Base for uploaders that post a file to the endpoint in a RestAPIConfig, report progress through
 * a FileUploadListener and hand back the response deserialized to targetType; it keeps only the
 * Context.
 */
package com.milador.lib.model.api;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Type;

public abstract class AbstractFileUploader {
    private Context context ;

    protected AbstractFileUploader(Context context) {
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }

    public abstract <T> void uploadFile(File sourceFile, Type targetType, RestAPIConfig config, FileUploadListener<T> listener) throws MusicPlayAlongAPIException;
}
