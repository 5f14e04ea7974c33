/*
 * Base class for a client that sends POST requests to a REST service and turns the JSON reply into
 * a typed entity. Each call reads its URL, service name, headers, parameters, parser and target
 * type from a shared RestAPIConfig, which must be set before doRequest runs. doRequest checks
 * network and config, calls the beforeRequest and onCreatePayload hooks, and sends the request
 * through OkHttp. The reply is parsed with the config's parser, and a PackedData reply that
 * reports failure with no available token id is turned into an UnavailableTokenIdException. After
 * a parse, afterRequest is called with the result.
 */
package com.milador.lib.model.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.milador.lib.model.entity.ErrorCode;
import com.milador.lib.utility.AppUtils;
import com.milador.lib.utility.ErrorUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * P is the type of the optional payload built by onCreatePayload; when one is built, its
 * toString() output is sent as the JSON body.
 */
public class RestabilityAPI<P> {

    /**
     * Charset name used to decode response bytes in both request paths.
     */
    private static final String UTF_8 = "UTF-8";
    public static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Source of every request setting; it is null after the one-argument constructor, and
     * doRequest throws until setApiConfig supplies one.
     */
    private RestAPIConfig apiConfig;
    private Context appContext;
    /**
     * Gates the debug logging of bodies, header names and responses, so that output only appears
     * in debuggable builds.
     */
    private boolean DEBUG_MODE = false;

    /**
     * Leaves apiConfig null, so setApiConfig must be called before any request.
     */
    protected RestabilityAPI(Context context) {
        this(context, null);
    }

    public RestabilityAPI(Context appContext, RestAPIConfig config) {
        this.appContext = appContext;
        this.apiConfig = config;
        // Computed once here; a later change to the app's debuggable state is not picked up.
        DEBUG_MODE = AppUtils.isDebuggable(appContext);
    }

    /**
     * The new config is used by every later request; doRequest(Type) also writes the entity type
     * into whichever config is set.
     */
    public void setApiConfig(RestAPIConfig apiConfig) {
        this.apiConfig = apiConfig;
    }

    /**
     * Falls back to 5000 when no config is set; otherwise the config decides.
     */
    protected int getConnectionTimeout() {
        return apiConfig == null ? 5000 : apiConfig.getConnectionTimeout();
    }

    public Context getAppContext() {
        return appContext;
    }

    /**
     * It parse the url by HttpURLConnection.
     */
    private <T> T doByHttpConnection(String url) throws MusicPlayAlongAPIException {
        // set http params
        String paramsString = "";
        // Builds the POST body from the config parameters, serialized by the config parser, sends
        // it over HttpURLConnection, reads the whole reply as UTF-8 and parses it into the
        // config's entity type.
        StringBuilder builder = new StringBuilder();
        HttpURLConnection connection = null;
        try {
            // Set the basic parameters
            if (apiConfig.getParameters() != null && !apiConfig.getParameters().isEmpty()) {
                // With null or empty parameters nothing is appended, so paramsString stays empty
                // and the write step below sends no body.
                builder.append(apiConfig.getParser().toJson(apiConfig.getParameters()));
            }
            paramsString = builder.toString();
            URL obj = new URL(url);

            connection = (HttpURLConnection) obj.openConnection();
            // optional default is GET
            connection.setRequestMethod("POST");

            Map<String, String> headers = apiConfig.headers();
            if (headers != null && !headers.isEmpty()) {
                Set<String> keys = headers.keySet();
                String headerString;
                for (String key : keys) {
                    headerString = headers.get(key).toString();
                    connection.setRequestProperty(key, headerString);
                }
            }
            // The length is the byte count of the JSON in the platform default charset, the same
            // bytes written below; for example, a body of {} gives 2.
            connection.setRequestProperty("Content-Length", String.valueOf(
                    null == paramsString ? 0 : paramsString.getBytes().length));

            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);

            // A chunk length of 0 lets HttpURLConnection pick its default chunk size instead of
            // buffering the whole body.
            connection.setChunkedStreamingMode(0);
            connection.setRequestProperty("Connection", "close");
            // 1. open connection
            connection.connect();
            // A failure while writing the body is printed and swallowed, and the response is still
            // read below.
            try {
                // 2. write parameters
                if (paramsString.length() > 0) {
                    OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                    out.write(paramsString.getBytes());
                    out.flush();
                    out.close();
                    Log.d("API", "api doRequest... wrote params...");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            // Failures while building or connecting reach the caller as API exceptions through
            // ErrorUtils.
            e.printStackTrace();
            throw ErrorUtils.convertToApiException(e);
        }

        String responseContent = null;
        try {
            try {
                // 3. read the response
                Log.d("API", "api doRequest... start reading data...");
                // Copies the stream in 4096-byte chunks into memory until read returns -1, so the
                // whole reply is held before decoding.
                InputStream in = new BufferedInputStream(connection.getInputStream());
                Log.d("API", "api doRequest... got input stream...");
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                BufferedOutputStream out = new BufferedOutputStream(baos);
                byte[] buff = new byte[4096];
                int read;
                while ((read = in.read(buff)) != -1) {
                    out.write(buff, 0, read);
                }
                out.flush();
                in.close();
                Log.d("API", "api doRequest... read data...");
                connection.disconnect();
                // If reading failed above, responseContent stays null, parsing is skipped and the
                // method returns null.
                responseContent = new String(baos.toByteArray(), UTF_8);
                Log.d("REST", "responseContent :" + responseContent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Parse the server response, this is JSON parsing
            Type entityType = apiConfig.getEntityType();
            // An empty body or a missing entity type skips parsing and also ends in a null result.
            if (!TextUtils.isEmpty(responseContent) && entityType != null) {
                try {
                    Object entity = apiConfig.getParser().fromJson(
                            responseContent, entityType);
                    // A PackedData that is not successful and has no available token id becomes
                    // UnavailableTokenIdException, built from the AccessToken header. Like every
                    // exception here, it then passes through the outer catch and
                    // convertToApiException.
                    if (entity instanceof PackedData) {
                        PackedData data = (PackedData) entity;
                        if (!data.isSuccessful()
                                && !data.isTokenIdAvailable()) {
                            throw new UnavailableTokenIdException(apiConfig.headers().get("AccessToken"));
                        }
                    }
                    Log.d("API", "api doRequest... checked packed data and finishing http request..... ");
                    // The afterRequest hook sees the parsed entity before it is returned, and it
                    // may throw to reject it.
                    afterRequest(entity);
                    Log.d("API", "api doRequest... afterRequest done..... ");
                    return (T) entity;
                } catch (com.google.gson.JsonParseException e) {
                    // A body with a "status" field is read as a PackedData error message.
                    if (responseContent != null
                            && responseContent.contains("{\"status\":")) {
                        // A body that fails to parse but contains the status marker is read again
                        // as PackedData<String>. If it reports failure, its data becomes the
                        // message and its status the error code; for example, status "404" gives
                        // code 404, and an empty status gives 0. A successful reparse falls
                        // through to return null.
                        Type type = new TypeToken<PackedData<String>>() {
                        }.getType();
                        if (apiConfig.getParser() != null) {
                            PackedData<String> errorData = apiConfig.getParser()
                                    .fromJson(responseContent, type);
                            if (!errorData.isSuccessful()) {
                                MusicPlayAlongAPIException error = new MusicPlayAlongAPIException(
                                        errorData.getData());
                                error.setErrorCode(!TextUtils.isEmpty(errorData.getStatus()) ? Integer
                                        .parseInt(errorData.getStatus()) : 0);
                                throw error;
                            }
                        }
                    } else {
                        // A body without the status marker becomes a deserialize error code.
                        throw new MusicPlayAlongAPIException(ErrorCode.ERR_CODE_GSON_DESERIALIZE_ERROR);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            throw ErrorUtils.convertToApiException(e);
        }

        return null;
    }


    private <T> T doByOkHttp(String url, P payload) throws MusicPlayAlongAPIException {
        // A new OkHttpClient is created for each call. The body is chosen in this order: raw JSON
        // content, then form parameters, then the payload, then the parameters as JSON.
        OkHttpClient client = new OkHttpClient();
        Request.Builder requestBuilder = new Request.Builder();
        // set contents

        RequestBody body;
        // Non-empty JSON content wins over form parameters, the payload and the parameters, and is
        // sent as-is.
        String jsonContent = apiConfig.getJsonContent();
        if (!TextUtils.isEmpty(jsonContent)) {

            body = RequestBody.create(JSON_TYPE, jsonContent);
            if (DEBUG_MODE)
                Log.d(getClass().getSimpleName(), "json content=" + jsonContent);
        } else if (apiConfig.getFormParameters() != null && !apiConfig.getFormParameters().isEmpty()) {
            Map<String, Object> params = apiConfig.getFormParameters();
            FormBody.Builder builder = new FormBody.Builder();
            for (String key : params.keySet()) {
                // Entries with null values are left out of the form instead of being sent as the
                // text "null".
                if (params.containsKey(key)) {
                    if (params.get(key) != null) {
                        builder.add(key, params.get(key).toString());
                    }
                }
            }
            body = builder.build();

            if (DEBUG_MODE)
                Log.d(getClass().getSimpleName(), "form params=" + params);
        } else {

            Map<String, Object> params = apiConfig.getParameters();

            String json;
            if (payload != null) {
                // A payload from onCreatePayload takes priority over the parameter map, and its
                // toString() is assumed to be JSON.
                json = payload.toString();
            } else if (params != null && !params.isEmpty()) {
                // The parameters are serialized with a plain default Gson here, not the config's
                // parser.
                GsonBuilder gsonBuilderForMemoryUsage = new GsonBuilder();
                Gson mGsonForMemoryUsage = gsonBuilderForMemoryUsage.create();

                json = mGsonForMemoryUsage.toJson(params);
            } else {
                // With nothing to send, an empty body is still posted with the JSON content type.
                json = "";
            }

            body = RequestBody.create(JSON_TYPE, json);
            if (DEBUG_MODE)
                Log.d(getClass().getSimpleName(), "payload (json) =" + json);
        }
        requestBuilder.post(body);

        // set headers
        Map<String, String> headers = apiConfig.headers();
        if (headers != null && !headers.isEmpty()) {
            Iterator<String> it = headers.keySet().iterator();
            String key, value;
            Headers.Builder headerBuilder = new Headers.Builder();
            while (it.hasNext()) {
                key = it.next();
                value = headers.get(key);
                if (DEBUG_MODE)
                    Log.i("API", "header - key:" + key);
                headerBuilder.add(key, value);
            }
            // headers(...) replaces every header set on the builder so far, which is why
            // AppVersion is added after this.
            requestBuilder.headers(headerBuilder.build());
        }

        String appVer = AppUtils.getAppVerNumberField(appContext);
        // Added after the config headers, so this header is sent even when the config supplies its
        // own.
        requestBuilder.addHeader("AppVersion", appVer);

        requestBuilder.url(url);
        // execute the request

        Response response;
        ResponseBody responseBody;
        String jSonResponse = null;
        try {
            // execute() is synchronous and blocks the calling thread until the response arrives.
            response = client.newCall(requestBuilder.build()).execute();
            if (DEBUG_MODE && response != null) {
                Log.d(getClass().getSimpleName(), "response status code=" + response.code() + "\r\n, headers :" + response.headers());
            }

            responseBody = response.body();
            // For a non-2xx status or a missing body, jSonResponse stays null. That leads to the
            // JsonParseException further down; for example, a 500 reply ends there.
            if (response != null && response.isSuccessful() && responseBody != null) {

                Object entity = null;

                // Streaming mode parses straight from the byte stream. A parse error is printed
                // and gives a null entity, and this branch returns without calling afterRequest.
                if (apiConfig.isStreamingJsonParse()) {
                    JsonReader reader = new JsonReader(new InputStreamReader(responseBody.byteStream(), UTF_8));
                    Type entityType = apiConfig.getEntityType();
                    try {
                        entity = apiConfig.getParser().fromJson(reader, entityType);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (entity instanceof PackedData) {
                        PackedData data = (PackedData) entity;
                        if (!data.isSuccessful() && !data.isTokenIdAvailable()) {
                            throw new UnavailableTokenIdException(apiConfig.headers().get("AccessToken"));
                        }
                    }
                    reader.close();
                    return (T) entity;
                }

                // string() loads the whole body into memory, and close() then frees the
                // connection.
                jSonResponse = responseBody.string();
                responseBody.close();
            } else if (responseBody != null) {
                responseBody.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
            // Only IOException is converted here; other runtime failures from the call propagate
            // unchanged.
            throw ErrorUtils.convertToApiException(e);
        }
        if (DEBUG_MODE)
            Log.d(getClass().getSimpleName(), "respond json=" + jSonResponse);

        // Parse the server response
        Type entityType = apiConfig.getEntityType();
        Object entity;
        if (!TextUtils.isEmpty(jSonResponse)
                && entityType != null) {
            try {
                // A failure here goes to the status-marker fallback below.
                entity = apiConfig.getParser().fromJson(
                        jSonResponse, entityType);
            } catch (com.google.gson.JsonParseException e) {
                // A body with a "status" field is read as a PackedData error message.
                if (jSonResponse != null
                        && jSonResponse.contains("{\"status\":")) {
                    // The same fallback as the HttpURLConnection path. A failing
                    // PackedData<String> becomes an exception carrying its data and status; a
                    // successful one leaves the entity null.
                    Type type = new TypeToken<PackedData<String>>() {
                    }.getType();
                    if (apiConfig.getParser() != null) {
                        PackedData<String> errorData = apiConfig.getParser()
                                .fromJson(jSonResponse, type);
                        if (!errorData.isSuccessful()) {
                            MusicPlayAlongAPIException error = new MusicPlayAlongAPIException(
                                    errorData.getData());
                            try {
                                // A non-numeric status such as "abc" throws NumberFormatException,
                                // which is converted instead of the message exception.
                                error.setErrorCode(!TextUtils.isEmpty(errorData.getStatus()) ? Integer
                                        .parseInt(errorData.getStatus()) : 0);
                            } catch (NumberFormatException nfe) {
                                throw ErrorUtils.convertToApiException(nfe);
                            }
                            // Exceptions thrown inside this catch block are not caught by the
                            // sibling catch (Exception) below, so they reach the caller.
                            throw error;
                        }
                    }
                } else {
                    throw new MusicPlayAlongAPIException(ErrorCode.ERR_CODE_GSON_DESERIALIZE_ERROR);
                }

                entity = null;
            } catch (Exception e) {
                e.printStackTrace();
                entity = null;
            }

            // Same token-id check as the streaming path, applied to the fully read body.
            if (entity instanceof PackedData) {
                PackedData data = (PackedData) entity;
                if (!data.isSuccessful()
                        && !data.isTokenIdAvailable()) {
                    throw new UnavailableTokenIdException(apiConfig.headers().get("AccessToken"));
                }
            }
        } else {
            // Unchecked, and not converted into an API exception, so callers see it for empty or
            // failed replies or when no entity type is set.
            throw new com.google.gson.JsonParseException(
                    "There is no json data or data type for parsing.");
        }

        // Called with a null entity when parsing failed or the status fallback found a success.
        afterRequest(entity);
        return (T) entity;
    }

    /**
     * Do Http/Https request with the REST configuration
     */
    protected <T> T doRequest() throws MusicPlayAlongAPIException {

        // The network check runs before the config check, so a missing network is reported even
        // when no config is set.
        if (!AppUtils.isNetworkAvailable(appContext)) {
            MusicPlayAlongAPIException networkException = new MusicPlayAlongAPIException();
            networkException.setErrorCode(ErrorCode.ERR_CODE_NETWORK_UNAVAILABLE);
            Log.e("API", "network unavailable!");
            throw networkException;
        }

        if (apiConfig == null) {
            throw new MusicPlayAlongAPIException("You must setup a RestAPIConfig before you access the doRequest method.");
        }
        // Runs before the URL and service name are read, so a subclass can still change them here.
        beforeRequest(apiConfig);

        String url = apiConfig.getUrl();
        if (TextUtils.isEmpty(url)) {
            throw new MusicPlayAlongAPIException("There is no url to access. URL :" + apiConfig.getUrl());
        }

        String serviceName = apiConfig.getServiceName();
        if (TextUtils.isEmpty(serviceName)) {
            throw new MusicPlayAlongAPIException("There is no service resource to access. service :"
                    + apiConfig.getServiceName());
        }

        // Joined with no separator; for example, "base/" and "items" give "base/items", so the URL
        // must end with any needed slash.
        String urlWithService = url + serviceName;

        // The values map goes only to this hook; the default returns null, so the body comes from
        // the config instead.
        P payload = onCreatePayload(apiConfig.getServiceName(), apiConfig.getParameters(), apiConfig.getValues());

        if (DEBUG_MODE)
            Log.d(getClass().getSimpleName(), "url=" + apiConfig.getUrl() + "\r\n, service name =" + apiConfig.getServiceName() + "\r\n, concat url :" + urlWithService +
                    "\r\n, payload :  " + payload);

        T entity = null;
        if (!TextUtils.isEmpty(urlWithService)) {
            // doRequest sends through the OkHttp path only.
            entity = doByOkHttp(urlWithService, payload);
        }

        return entity;
    }

    /**
     * Set the entity type and execute the HTTP request.
     */
    protected <T> T doRequest(Type type) throws MusicPlayAlongAPIException {
        if (apiConfig == null) {
            throw new MusicPlayAlongAPIException("You must setup a RestAPIConfig before you access the doRequest method.");
        }
        // Set the entity type.
        apiConfig.setEntityType(type);
        return doRequest();
    }

    /**
     * Called with the parsed entity after a successful request.
     */
    protected <T> void afterRequest(T entity) throws MusicPlayAlongAPIException {
        // Default does nothing; subclasses can override it to inspect the entity or throw to
        // reject it.
        return;
    }

    /**
     * It can be used when it need to do something before doing the API request.
     */
    protected void beforeRequest(RestAPIConfig config) {
        // Setup sth for config
    }

    /**
     * Default returns null, which leaves body selection to the JSON content, form and parameter
     * rules in doByOkHttp.
     */
    protected P onCreatePayload(String serviceName, Map<String, Object> parameters, Map<String, String> values) {
        return null;
    }

}
