/*
 * Uploads one file as a multipart form POST to the config URL plus service name, streaming it
 * through FileUploadRequestBody so the listener gets progress. The JSON reply is then parsed with
 * the config's parser into responseType. An HTTP error status is reported to the listener without
 * throwing, while I/O errors and error replies are thrown.
 */
package com.milador.lib.model.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.milador.lib.model.entity.ErrorCode;
import com.milador.lib.utility.ErrorUtils;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkFileUploader extends AbstractFileUploader {
    private boolean DEBUG_MODE = false ;

    public OkFileUploader(Context context) {
        super(context);
    }

    @Override
    public <T> void uploadFile(File sourceFile, Type responseType, RestAPIConfig config, FileUploadListener<T> listener) throws MusicPlayAlongAPIException {
        // A null config makes the call a no-op, with no listener callback.
        if (config == null) {
            return;
        }

        if (DEBUG_MODE)Log.d(this.getClass().getSimpleName(), "Config :" + config);

        String targetUrl = config.getUrl() ;

        // The service name is appended directly, so the URL must end with its own separator, for
        // example base/ plus upload.
        String fullUrl = targetUrl+config.getServiceName();

        MultipartBody.Builder builder = new MultipartBody.Builder();
        MultipartBody body  = builder.setType(MultipartBody.FORM)
                .addFormDataPart("UploadedImage", sourceFile.getName(),
                        new FileUploadRequestBody(sourceFile, "image/*", listener))
                .build();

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

            reqBuilder.headers(hBuilder.build());
        }

        reqBuilder.url(fullUrl).post(body);
        Request request = reqBuilder.build();

        Response response ;
        // A default client: the config's timeouts are not applied here.
        OkHttpClient client = new OkHttpClient();
        String rawData = null ;
        try {
            response = client.newCall(request).execute() ;
            // A non-2xx reply goes to onFail, and the method returns normally.
            if (response == null || !response.isSuccessful()) {
                if (response != null) {
                    response.close();
                }
                if (listener != null) {
                    listener.onFail(sourceFile, sourceFile.length(), new IOException("Unexpected code " + response));
                }
            } else {
                if (DEBUG_MODE)Log.d(getClass().getSimpleName(), "response status code="+response.code()+"\r\n, headers :"+response.headers()) ;

                ResponseBody respBody = response.body();
                if (respBody != null) {
                    rawData = respBody.string() ;
                    respBody.close();
                }

                // An empty body or a null responseType ends the call with no success callback.
                if (!TextUtils.isEmpty(rawData) && responseType != null) {
                    Object obj = config.getParser().fromJson(rawData, responseType);
                    // A PackedData reply that failed because the token is unavailable is thrown
                    // with the AccessToken header value; other failed PackedData replies still
                    // reach onSuccess.
                    if (obj instanceof PackedData) {
                        PackedData packedData = (PackedData)obj ;
                        if (!packedData.isSuccessful()) {
                            if (!packedData.isTokenIdAvailable()) {
                                throw new UnavailableTokenIdException(config.headers().get("AccessToken"));
                            }
                        }
                    }

                    if (listener != null) {
                        listener.onSuccess(sourceFile, sourceFile.length(), (T)obj);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw ErrorUtils.convertToApiException(e) ;
        } catch(com.google.gson.JsonParseException ge) {
            // A reply that did not fit responseType but looks like a status envelope is reparsed
            // as PackedData<String>; a failed one becomes an exception whose message is its data
            // and whose code is its status.
            if (!TextUtils.isEmpty(rawData) && rawData.contains("{\"status\":")) {
                //try with PackedData<String> type
                Type type = new TypeToken<PackedData<String>>(){}.getType();
                // With no parser, or with a successful envelope, the call ends without a callback
                // or an exception.
                if (config.getParser() != null) {
                    PackedData<String> packedData = config.getParser().fromJson(rawData, type);
                    if (!packedData.isSuccessful()) {
                        MusicPlayAlongAPIException error = new MusicPlayAlongAPIException(packedData.getData());
                        try {
                            // An empty status becomes code 0; a non-numeric one is thrown as the
                            // converted NumberFormatException instead.
                            error.setErrorCode(TextUtils.isEmpty(packedData.getStatus()) ? 0 : Integer.parseInt(packedData.getStatus()));
                        } catch (NumberFormatException nfe) {
                            throw ErrorUtils.convertToApiException(nfe);
                        }
                        throw error;
                    }
                }
            } else {
                // Any other unparseable reply is thrown with the deserialize error code.
                throw new MusicPlayAlongAPIException(ErrorCode.ERR_CODE_GSON_DESERIALIZE_ERROR) ;
            }
        }
    }
}
