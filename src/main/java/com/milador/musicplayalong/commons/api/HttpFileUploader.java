/*
 * Uploads one local file as a multipart POST to the URL built from a RestAPIConfig and parses the
 * reply into a caller-given type. doFileUpload wires a FormHttpMessageConverter whose part
 * converters include MyResourceMessageConverter, which wraps the part's output stream in a
 * FileUploadCountingOutputStream so the FileUploadListener gets progress callbacks while the file
 * is written. After the exchange, the response body is parsed with the config's parser, the
 * converter's listener link is cleared, and onSuccess is called. Failures are wrapped in
 * MusicPlayAlongAPIException and rethrown. The config is fixed at construction and shared by every
 * call.
 */
package com.milador.musicplayalong.commons.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.utility.AppUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * 提供上傳檔案到指定位置的功能。
 * <p/>
 */
public class HttpFileUploader {
    /**
     * Set once from whether the app is debuggable; it gates most of the logging below.
     */
    private boolean DEBUG_MODE = false;
    private Context context;
private RestAPIConfig apiConfig;
    public HttpFileUploader(Context context, RestAPIConfig config) {
        this.context = context;
        apiConfig = config;
        this.DEBUG_MODE = AppUtils.isDebuggable(context);
    }


    /**
     * 上傳指定的檔案到指定的位置。
     * @param file 要上傳的檔案
     * @param type 上傳成功時所會收到的回傳資料型態
     * @param listener
     * @param <T>
     */
    public <T> void doFileUpload(File file, Type type, FileUploadListener<T> listener) throws MusicPlayAlongAPIException {

            // A null config, or a file that is null, missing or not a regular file, makes the call
            // return with no request and no callbacks.
            if (apiConfig != null) {
                if (this.DEBUG_MODE) {
                    Log.d(this.getClass().getSimpleName(), "Config :" + apiConfig);
                }
                if (file != null && file.isFile() && file.exists()) {
                    MultiValueMap<String, Object> parts = new LinkedMultiValueMap<String, Object>();
                    FileSystemResource imgF = new FileSystemResource(file);
                    // The file is sent as the form part named "UploadedImage"; the server reads it
                    // under that field name.
                    parts.add("UploadedImage", imgF);
                    if (DEBUG_MODE) {
                        Log.d(getClass().getSimpleName(), "parts=" + parts);
                    }
                    RestTemplate rest = new RestTemplate();
                    StringHttpMessageConverter stringMsgConverter = new StringHttpMessageConverter();
                    // Turning off the write-accept-charset flag stops the converter from adding an
                    // Accept-Charset header that lists every available charset.
                    stringMsgConverter.setWriteAcceptCharset(false);
                    FormHttpMessageConverter formConverter = new FormHttpMessageConverter();
                    List<HttpMessageConverter<?>> partConverters = new ArrayList<HttpMessageConverter<?>>();
                    // Part converters are tried in order; only the resource converter can write
                    // the FileSystemResource part, so the upload always goes through the counting
                    // path.
                    partConverters.add(new ByteArrayHttpMessageConverter());

                    final StringHttpMessageConverter stringHttpMessageConverter = new StringHttpMessageConverter();
                    stringHttpMessageConverter.setWriteAcceptCharset(false);
                    partConverters.add(stringHttpMessageConverter);

                    final MyResourceMessageConverter resMsgCvt = new MyResourceMessageConverter();
                    // The target is used only as the targetApi argument of beforeUpload.
                    resMsgCvt.setUploadToTarget(apiConfig.getTargetFile());
                    resMsgCvt.setOnRESTFileUploadListener(listener);
                    partConverters.add(resMsgCvt);
                    formConverter.setPartConverters(partConverters); //支援上傳檔案
                    rest.getMessageConverters().add(stringMsgConverter);
                    // The form converter goes first so the MultiValueMap body is written as
                    // multipart, while the extra string converter is appended after the defaults
                    // for reading the String reply.
                    rest.getMessageConverters().add(0, formConverter);
                    // The base URL and service name are joined with no separator inserted, so the
                    // base must already end with the separator the service name expects.
                    String contentUrl = apiConfig.getUrl() + apiConfig.getServiceName();
                    if (DEBUG_MODE) {
                        Log.d(getClass().getSimpleName(), "request url=" + contentUrl);
                    }
                    ResponseEntity<String> resResp = null;
                    String resultJson = null;
                    HttpHeaders headers = new HttpHeaders();
                    // Only the first value of each of these three config headers is copied onto
                    // the upload request.
                    if (apiConfig != null) {
                        String tokenIdFromRequest =
                                apiConfig.requestHeaders.getFirst("AccessToken");
                        String appType = apiConfig.requestHeaders.getFirst("AppType");
                        String acceptLanguage =
                                apiConfig.requestHeaders.getFirst("Accept-Language");
                        headers.add("AccessToken", tokenIdFromRequest);
                        headers.add("AppType", appType);
                        headers.add("Accept-Language", acceptLanguage);

// This line logs the header names, not their values, and it runs even when DEBUG_MODE is off.
Log.d("FileUploader","headers  :"+headers.keySet());
                    }
                    HttpEntity<MultiValueMap<String, Object>> entity = new HttpEntity<MultiValueMap<String, Object>>(parts, headers);
                    try {
                        // Writing the request body happens inside this call on the current thread,
                        // so beforeUpload, onStart and onTransfer all fire before exchange
                        // returns.
                        resResp = rest.exchange(contentUrl, HttpMethod.POST, entity, String.class);
                        resultJson = resResp == null ? null : resResp.getBody();
                        if (DEBUG_MODE) {
                            Log.d(getClass().getSimpleName(), "before parse body=" + resultJson);
                        }
                        // A null or empty reply skips parsing, finish and onSuccess, and the call
                        // returns without an exception.
                        if (!TextUtils.isEmpty(resultJson)) {
                            // Any parse failure is thrown into the catch below and surfaces as a
                            // MusicPlayAlongAPIException.
                            T packedData = apiConfig.getParser().fromJson(resultJson,
                                    type);
                            if (DEBUG_MODE) {
                                Log.d(getClass().getSimpleName(), "after parsed result=" + packedData);
                            }

                            // Detaches the listener from the converter and its last output message
                            // before onSuccess, so no upload object keeps the listener afterwards.
                            resMsgCvt.finish();
                            if (listener != null) {
                                listener.onSuccess(file, file.length(), packedData);
                            }
                        }

                    } catch (Throwable t) {
                        // Catching Throwable also wraps anything thrown by the parser or by
                        // listener.onSuccess itself.
                        resMsgCvt.finish();
                        MusicPlayAlongAPIException mpEx = new MusicPlayAlongAPIException(t);

                        // onFail is called only when the caught throwable itself is a
                        // FileUploadException; the length is -1 when no file was recorded, and the
                        // Throwable passed is the same wrapper that is then thrown.
                        if (t instanceof FileUploadException) {
                            FileUploadException ex = (FileUploadException) t;
                            if (listener != null) {
                                listener.onFail(ex.uploadingFile, ex.uploadingFile == null ? -1 : ex.uploadingFile.length(), mpEx);
                            }
                        }
                        throw mpEx;
                    }
                }
            }
        }

    /**
     * A null or empty path does nothing; otherwise it builds a File and delegates with the same
     * type and listener.
     */
    public void doFileUpload(String uploadingFilePath, Type type, FileUploadListener listener) throws MusicPlayAlongAPIException {
        if (!TextUtils.isEmpty(uploadingFilePath)) {
            File file = new File(uploadingFilePath);
            doFileUpload(file, type, listener);
        }
        }
    }
