/*
 * Streams a file as an OkHttp request body in reads of up to 1024 bytes, flushing after each read
 * so the FileUploadListener sees progress as bytes leave. A failed read is reported through
 * onFail, the source is closed and the same IOException is rethrown so the request fails.
 */
package com.milador.lib.model.api;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

class FileUploadRequestBody extends RequestBody {
    @Override
    public long contentLength() {
        // Zero for a null file, so the declared length matches the empty body that writeTo
        // produces.
        return file == null ? 0 : file.length();
    }

    private final File file ;
    private final String contentType ;
    private final FileUploadListener listener ;
    private static final int SEGMENT_SIZE = 1024 ;

    FileUploadRequestBody(final File targetFile, final String contentType, final FileUploadListener listener) {
        this.file = targetFile ;
        this.contentType = contentType ;
        this.listener = listener ;
    }

    @Override
    public MediaType contentType() {
        // An empty or null type gives a body with no Content-Type of its own.
        return !TextUtils.isEmpty(contentType) ? MediaType.parse(contentType) : null;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        if (file == null) {
            return;
        }

        Source source = null ;
        IOException error = null ;
        try {
            source = Okio.source(file) ;
            long total = 0 ;
            long made ;

            if (this.listener != null) {
                listener.onStart(file, contentLength(), (int)total);
            }

            // Each read moves up to SEGMENT_SIZE bytes straight into the sink's buffer and returns
            // -1 at the end; a 2500-byte file gives reads such as 1024, 1024 and 452.
            while ((made = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
                total += made ;
                sink.flush() ;

                if (this.listener != null) {
                    listener.onTransfer(contentLength(), total);
                }
            }
        } catch (IOException e) {
            error = e ;
        } finally {
            if (error != null) {
                if (this.listener != null) {
                    listener.onFail(file, contentLength(), error);
                }

                if (source != null) {
                    Util.closeQuietly(source);
                }

                throw error ;
            }

            if (source != null) {
                Util.closeQuietly(source);
            }
        }
    }
}
