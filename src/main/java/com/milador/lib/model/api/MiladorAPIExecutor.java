/*
 * Builds and runs one REST call. Fluent setters collect the URL, headers, token, parameters,
 * timeouts and parsers, and execute turns them into a RestAPIConfig. The request is sent through
 * RestabilityAPI, and the result passes through the optional execution handler and then the
 * optional adapter. The handler's preExecute runs before the config is built, so it can still
 * change this executor through its setters. API failures are normalized by ErrorUtils, shown to
 * the handler and rethrown, and the async variants wrap the same execute in an ExecutionWorker.
 */
package com.milador.lib.model.api;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.ModelExcutedAdapter;
import com.milador.lib.model.ModelExecutionHandler;
import com.milador.lib.model.ModelExecutor;
import com.milador.lib.model.manager.ExecutionWorker;
import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.model.manager.task.SingleTask;
import com.milador.lib.model.manager.task.TaskUtils;
import com.milador.lib.utility.AppUtils;
import com.milador.lib.utility.ErrorUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.util.Hashtable;
import java.util.Map;

public class MiladorAPIExecutor<T,S,V> implements ModelExecutor {
    private Context context ;
    private String appType;
    private Gson parser ;
    private Gson paramEncoder ;
    private Map<String, Object> jsonParameters;
    private Map<String, Object> formParameters;
    private String token ;
    private String url ;
    private String serviceName ;
    private String targetFile ;
    /**
     * Hashtable rejects null keys and values; addHeader filters out empty ones, so a missing token
     * or app type is simply left out. Entries persist across execute calls, and a repeated key is
     * overwritten.
     */
    private Map<String, String> headers = new Hashtable<String,String>();
    private Type entityType ;
    private int connectionTimeout = 10000 ; //10 seconds.
    private int timeout = 10000 ; //10 seconds.

    private ModelExcutedAdapter<S,V> excutedAdapter ;
    private ModelExecutionHandler<MiladorAPIExecutor,T,S> executionHandler ;

    private boolean streamingJsonParse ;

    /**
     * Streaming JSON parsing is on unless setStreamingJsonParse(false) is called.
     */
    public MiladorAPIExecutor(Context context) {
        this.context = context;
        this.streamingJsonParse = true;
    }

    public MiladorAPIExecutor addHeader(String key, String value) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            this.headers.put(key, value);
        }

        return this ;
    }

    public Context getContext() {
        return context;
    }

    public MiladorAPIExecutor setEntityType(Type entityType) {
        this.entityType = entityType;
        return this ;
    }

    public MiladorAPIExecutor setExcutedAdapter(ModelExcutedAdapter<S, V> excutedAdapter) {
        this.excutedAdapter = excutedAdapter;
        return this ;
    }

    public MiladorAPIExecutor setExecutionHandler(ModelExecutionHandler<MiladorAPIExecutor, T, S> executionHandler) {
        this.executionHandler = executionHandler;
        return this ;
    }

    public MiladorAPIExecutor setFormParameters(Map<String,Object> parameters) {
        this.formParameters = parameters;
        return this ;
    }

    public MiladorAPIExecutor setJsonParameters(Map<String,Object> parameters) {
        this.jsonParameters = parameters;
        return this ;
    }

    public Map<String, Object> getJsonParameters() {
        return jsonParameters;
    }

    public MiladorAPIExecutor setToken(String tokenId) {
        this.token = tokenId;
        return this ;
    }

    public MiladorAPIExecutor setUrl(String url) {
        this.url = url;
        return this ;
    }

    public MiladorAPIExecutor setAppType(String appType) {
        this.appType = appType;
        return this ;
    }

    public MiladorAPIExecutor setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
        return this ;
    }

    public MiladorAPIExecutor setParser(Gson parser) {
        this.parser = parser;
        return this ;
    }

    public MiladorAPIExecutor setParameterEncoder(Gson paramEncoder) {
        this.paramEncoder = paramEncoder;
        return this ;
    }

    public MiladorAPIExecutor setServiceName(String serviceName) {
        this.serviceName = serviceName;
        return this ;
    }

    public MiladorAPIExecutor setTargetFile(String targetFile) {
        this.targetFile = targetFile;
        return this ;
    }

    public MiladorAPIExecutor setTimeout(int timeout) {
        this.timeout = timeout;
        return this ;
    }

    public MiladorAPIExecutor setStreamingJsonParse(boolean streamingJsonParse) {
        this.streamingJsonParse = streamingJsonParse;
        return this ;
    }

    @Override
    public V execute() throws Exception {
        if (executionHandler != null) {
            executionHandler.preExecute(getContext().getApplicationContext(), this);
        }

        // Default headers are added after preExecute and overwrite any header of the same name set
        // earlier; a null appType or token adds nothing, leaving any earlier value in place.
        addHeader("Accept-Language", AppUtils.getCountryCode())
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .addHeader("AppType", appType)
                .addHeader("AccessToken", token);

        RestAPIConfig config = new RestAPIConfig(url) ;
        int cTimeOut = this.connectionTimeout ;
        int tout = this.timeout ;
        // Zero or negative timeouts are not passed on, leaving RestAPIConfig with whatever value
        // it already holds.
        if (cTimeOut > 0) {
            config.setConnectionTimeout(cTimeOut);
        }

        if (tout > 0) {
            config.setTimeout(tout);
        }

        // Without setParser, the config's parser is left untouched.
        if (this.parser != null) {
            config.setParser(parser);
        }

        config.setServiceName(serviceName);
        config.setTargetFile(targetFile);
        //append all...
        config.addAllHeaders(headers);

        if (formParameters != null) {
            config.setFormParameters(formParameters);
        }

        // A null form map is skipped. JSON content is set only for a non-empty map, encoded with
        // paramEncoder or a default Gson, so {a=1} becomes {"a":1}.
        if (jsonParameters != null && !jsonParameters.isEmpty()) {
            Gson formatter = this.paramEncoder != null ? paramEncoder : new GsonBuilder().create();
            String jsonString = formatter.toJson(jsonParameters);
            config.setJsonContent(jsonString);
        }

        config.setEntityType(entityType);
        config.setStreamingJsonParse(this.streamingJsonParse);

        // A new RestabilityAPI is made per call, so the config built above belongs to this call
        // only.
        RestabilityAPI<V> restAPI = new RestabilityAPI<V>(this.context, config);

        try {
            V result = restAPI.doRequest() ;
            // Without a handler, the raw doRequest value is returned as is, and the adapter only
            // runs when a handler is present. The casts to T, S and V are unchecked, so a type
            // mismatch surfaces later, where the value is used.
            if (executionHandler != null) {
                Object obRes = executionHandler.onExecuted(getContext().getApplicationContext(), (T)result);

                if (excutedAdapter != null) {
                    obRes = excutedAdapter.onFinishing((S)obRes);
                }
                result = (V)obRes ;
            }

            return result ;
        } catch (MusicPlayAlongAPIException error) {
            // Only MusicPlayAlongAPIException is caught here; exceptions from preExecute,
            // onExecuted or the adapter propagate unchanged. The handler sees the converted error
            // with the original context, not the application context, before it is rethrown.
            error = ErrorUtils.convertToApiException(error) ;
            if (executionHandler != null) {
                executionHandler.handleError(context, error);
            }

            throw error ;
        }
    }

    @Override
    public <V> MusicPlayAlongTask<V> asyncExecute(String action, MusicPlayAlongManager taskWorker, TaskResultListener<V> taskResultListener) {
        if (taskWorker != null) {
            SingleTask<V> task = TaskUtils.obtainSigleTask(action,new ExecutionWorker<V>(this), taskResultListener);
            taskWorker.addTask(task);

            return task ;
        }

        return null ;
    }

    @Override
    public <V> MusicPlayAlongTask<V> asyncExecute(MusicPlayAlongManager taskWorker, TaskResultListener<V> taskResultListener) {
        if (taskWorker != null) {
            return TaskUtils.queueSingleTask(taskWorker, new ExecutionWorker<V>(this), taskResultListener);
        }

        return null ;
    }
}
