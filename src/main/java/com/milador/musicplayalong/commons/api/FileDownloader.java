/*
 * Downloads a URL into a local file with Spring's RestTemplate and reports progress through a
 * FileDownloadListener. downloadFile puts a MyByteArrayHttpMessageConverter at the front of the
 * template's converter list, so the whole body is read into a byte array through it while it fires
 * the start and per-byte progress callbacks. The bytes are then written to the config's target
 * file, and the listener gets the finished or failed callback. Each call builds its own template
 * and converter, so calls share only the debug flag set at construction.
 */
package com.milador.musicplayalong.commons.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.utility.AppUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.client.RestTemplate;

/**
 * 提供檔案下載的能力/工具
 * <p/>
 */
public class FileDownloader {

    /**
     * Set once from whether the app is debuggable; it gates every Log.d call in this class.
     */
    private boolean DEBUG_MODE = false;
    private Context context;

    public FileDownloader(Context appCtx) {
        this.context = appCtx;
        DEBUG_MODE = AppUtils.isDebuggable(context);
    }

    /**
     * 對此config所指定之來源進行下載。當來源與目的檔路徑設定無誤時，會下載至目的檔位置。
     * @param config 來源與目的檔路徑設定
     * @param l  下載進度監聽器
     * @throws MusicPlayAlongAPIException
     */
    public void downloadFile(RestAPIConfig config, FileDownloadListener l)
            throws MusicPlayAlongAPIException {
        if (DEBUG_MODE) {
            Log.d(getClass().getSimpleName(), "downloadFile , config :" + config + ", url :" + (config == null ? null : config.getUrl()));
        }
        // A null config or an empty URL makes the call return without any request or callback.
        if (config != null) {
            String url = config.getUrl();
            if (!TextUtils.isEmpty(url)) {
                RestTemplate rest = new RestTemplate();
                MyByteArrayHttpMessageConverter byteConverter = new MyByteArrayHttpMessageConverter();
                byteConverter.setDownloadingUrl(url);
                byteConverter.setFileDownloadListener(l);
                // Index 0 makes the template choose this converter ahead of the default byte-array
                // converter for the byte[] response type; appended at the end it would never be
                // used and no progress would be reported.
                rest.getMessageConverters().add(0, byteConverter);
                HttpHeaders headers = new HttpHeaders();
                List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
                // The Accept header asks the server for application/octet-stream.
                acceptableMediaTypes.add(MediaType.APPLICATION_OCTET_STREAM);
                headers.setAccept(acceptableMediaTypes);
                HttpEntity<String> entity = new HttpEntity<String>(headers);
                // Blocks until the converter has read the whole body into memory, so the full file
                // exists as one byte array before anything is written to disk.
                ResponseEntity<byte[]> response = rest.exchange(url, HttpMethod.GET, entity, byte[].class, "1");
                String destFilePath = config == null ? null : config.getTargetFile();
                if (DEBUG_MODE) {
                    Log.d(getClass().getSimpleName(), "downloadFile , destFilePath :" + destFilePath + ", status code:" + response.getStatusCode());
                }
                // The file is written only for an HTTP 200 with a non-empty target path; any other
                // case just logs and returns, and the listener gets no finish or fail callback.
                if (HttpStatus.OK == response.getStatusCode() && !TextUtils.isEmpty(destFilePath)) {
                    if (DEBUG_MODE) {
                        Log.d(getClass().getSimpleName(), "file download success! file folder :" + destFilePath);
                    }
                    File f = new File(destFilePath);
                    OutputStream os = null;
                    InputStream is = null;
                    boolean saveAsFile = false;
                    try {
                        // FileCopyUtils.copy creates or overwrites the target file with the whole
                        // body.
                        FileCopyUtils.copy(response.getBody(), f);
                        saveAsFile = true;
                    } catch (IOException ioe) {
                        if (DEBUG_MODE) {
                            Log.d(getClass().getSimpleName(), "IOException  :" + ioe);
                        }
                        // With a listener the IOException is handed to it and not rethrown;
                        // without one it is rethrown wrapped, so every write failure surfaces
                        // exactly one way.
                        if (l != null) {
                            l.onDownlaodFail(url, ioe);
                        } else {
                            throw new MusicPlayAlongAPIException(ioe);
                        }
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException io) {
                                io.printStackTrace();
                            }
                        }
                        if (os != null) {
                            try {
                                os.close();
                            } catch (IOException io) {
                                io.printStackTrace();
                            }
                        }
                        // This runs in finally but only after a successful copy, so
                        // onDownloadFinished is reported only for a fully written file, and it
                        // receives the absolute path.
                        if (saveAsFile) {
                            if (DEBUG_MODE) {
                                Log.d(getClass().getSimpleName(), "file saved  :" + f.getAbsolutePath() + ", exists ?" + f.exists());
                            }
                            String pathSaved = f == null ? null : f.getAbsolutePath();
                            if (l != null) {
                                l.onDownloadFinished(url, pathSaved);
                            }
                        }
                    }
                } else {
                    if (DEBUG_MODE) {
                        Log.d(getClass().getSimpleName(), "file download fail!");
                    }
                }
                byteConverter.setFileDownloadListener(null);
            }
        }
    }
}
