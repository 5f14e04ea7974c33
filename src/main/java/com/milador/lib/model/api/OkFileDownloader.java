/*
 * Downloads the configured URL to the file at config.getTargetFile, using a fresh OkHttp client
 * per call. It reports start, per-chunk progress, completion, failure or cancellation to the
 * listener instead of throwing. The cancel flag is polled before the call, after the response
 * arrives, after the output file opens and before each chunk is written. Failures reach
 * onDownloadFail wrapped in MusicPlayAlongAPIException.
 */
package com.milador.lib.model.api;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkFileDownloader extends AbstractFileDownloader {
    public OkFileDownloader(Context context) {
        super(context);
    }

    @Override
    public void downloadFile(RestAPIConfig config, FileDownloadListener listener) throws MusicPlayAlongAPIException {
        // Timeouts come from the config in milliseconds; the client is built per call and not
        // shared.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(config.getConnectionTimeout(), TimeUnit.MILLISECONDS) ;
        builder.readTimeout(config.getTimeout(), TimeUnit.MILLISECONDS) ;

        OkHttpClient client = builder.build();
        String targetUrl = config.getUrl() ;

        Request.Builder reqBuilder = new Request.Builder();
        Map<String,String> headers = config.headers() ;
        if (headers != null && !headers.isEmpty()) {
            Iterator<String> keys = headers.keySet().iterator() ;

            Headers.Builder hBuilder = new Headers.Builder() ;
            String name ;
            while(keys.hasNext()) {
                name = keys.next() ;
                hBuilder.add(name, headers.get(name));
            }

            // Whatever Content-Type the config carried is replaced, and this only happens when the
            // config has at least one header.
            hBuilder.set("Content-Type", "application/octet-stream; charset=utf-8");

            reqBuilder.headers(hBuilder.build());
        }

        Request request = reqBuilder.url(targetUrl).build();

        Response response = null;
        try {
            // A download cancelled before it starts never opens a connection.
            if (isDownloadingCanceled()) {
                if (listener != null) {
                    listener.onDownloadCanceled(targetUrl);
                }
                return;
            }
            response = client.newCall(request).execute() ;
        } catch (IOException e) {
            if (listener != null) {
                listener.onDownloadFail(targetUrl, new MusicPlayAlongAPIException(e));
            }
            e.printStackTrace();
        }

        if (isDownloadingCanceled()) {
            if (response != null) {
                response.close();
            }
            if (listener != null) {
                listener.onDownloadCanceled(targetUrl);
            }
            return;
        }

        // A non-2xx status is reported as an IOException naming the code, for example HTTP 404.
        if (response != null && !response.isSuccessful()) {
            response.close();
            if (listener != null) {
                listener.onDownloadFail(targetUrl, new MusicPlayAlongAPIException(new IOException("HTTP " + response.code())));
            }
            return;
        }

        int len;
        if (response != null) {
            ResponseBody body = response.body();
            long capacity = body.contentLength() ;

            InputStream is = body.byteStream() ;
            BufferedInputStream buffer = new BufferedInputStream(is);

            String destFilePath = config == null ? null : config.getTargetFile();

            if (isDebugging())Log.d(this.getClass().getSimpleName(), "downloadFile , destFilePath :" + destFilePath);

            // buffer size grows with the size of the download in MB
            int scale = (int) (capacity / 1024 / 1024) ;
            // Whole megabytes pick the buffer size: up to 10 MB uses 1024 bytes, 11 to 35 MB uses
            // 4096, and above that 8192. A 20 MB body gives scale 20 and 4096 bytes, while an
            // unknown length of -1 gives scale 0 and 1024 bytes.
            byte[] buff = new byte[scale <= 10 ? 1024 : (scale > 10 && scale <= 35 ? 4096 : 8192)] ;

            OutputStream outputStream = null;
            long downloadSize = 0 ;
            try {
                // A target path that cannot be opened is reported as a failure, and the response
                // is closed.
                outputStream = new FileOutputStream(destFilePath);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                if (listener != null) {
                    listener.onDownloadFail(targetUrl, new MusicPlayAlongAPIException(e1));
                }
                response.close();
                return;
            }

            // A cancel raised while the file was opening stops before onDownloadStart; the file
            // already created is left on disk.
            if (isDownloadingCanceled()) {
                try {
                    body.close();
                    response.close();
                    outputStream.close();
                    buffer.close();

                    if (listener != null) {
                        listener.onDownloadCanceled(targetUrl);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return;
            }

            try {
                if (outputStream != null) {
                    if (listener != null) {
                        listener.onDownloadStart(targetUrl, capacity);
                    }

                    while((len = buffer.read(buff)) != -1) {
                        // Checked before writing each chunk, so a cancel stops within one buffer
                        // and leaves a partial file at destFilePath.
                        if (isDownloadingCanceled()) {
                            try {
                                outputStream.close();
                                buffer.close();
                                body.close();
                                response.close();
                                if (listener != null) {
                                    listener.onDownloadCanceled(targetUrl);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            return;
                        }

                        // Progress counts bytes written so far against capacity, which stays -1
                        // when the server sent no length.
                        downloadSize += len ;
                        outputStream.write(buff, 0, len);

                        if (listener != null) {
                            listener.onDownloading(targetUrl, downloadSize, capacity);
                        }
                    }
                }

                // Flush and close before onDownloadFinished, so the listener sees a complete file.
                outputStream.flush();
                outputStream.close();
                buffer.close();
                body.close() ;
                response.close();

                if (listener != null) {
                    listener.onDownloadFinished(targetUrl, destFilePath);
                    return;
                }
            } catch (IOException e) {
                // A read or write error is reported through onDownloadFail rather than thrown.
                e.printStackTrace();
                if (listener != null) {
                    listener.onDownloadFail(targetUrl, new MusicPlayAlongAPIException(e));
                }
            }

            // Reached after a read error, or with no listener; a cancel raised by then is reported
            // as well.
            if (isDownloadingCanceled()) {
                if (listener != null) {
                    listener.onDownloadCanceled(targetUrl);
                }

                return;
            }
        }

    }
}
