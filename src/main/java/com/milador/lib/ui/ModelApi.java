/*
 * Bundles the listeners that react to one background task run. The builder gathers the listeners
 * and creates a ModelApi on either a main-looper Handler or a given one, then hands it to an
 * optional factory. start gives a TaskRunner the internal TaskResultListener. Results and
 * exceptions reach the background listeners synchronously on the reporting thread, and the post
 * listeners through the handler. Exceptions are routed by type and error code to the retry
 * listener, the token listener or the post-exception listener. Cancelling or recycling drops the
 * listeners.
 */
package com.milador.lib.ui;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.UnavailableTokenIdException;
import com.milador.lib.model.entity.ErrorCode;
import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;

public class ModelApi{
    /**
     * Identity used by equals; two instances compare equal only by this id.
     */
    private String apiId;
    private boolean canceled;
    private boolean canceling;

    private OnCustomizeProgressListener custProgressListener;
    private OnCustomizeProgressShownListener custShownProgressListener;
    private OnBackgroundExceptionListener backgroundExceptionListener;
    private OnBackgroundResultListener backgroundResultListener;

    private PostResultListener postResultListener;
    private PostExceptionListener postExceptionListener;

    private OnRetryListener onRetryListener;
    private OnCancelListener onCancelListener;
    private OnUnavailableTokenListener onUnavailableTokenListener;

    /**
     * One adapter per instance, handed to every TaskRunner passed to start.
     */
    private TaskResultListener taskResultAdapter = new DefaultTaskResultHandleAdapter();

    /**
     * Thread on which progress calls and post listeners run; the default is the main looper.
     */
    private Handler handler;

    /**
     * Binding to the main looper makes posted runnables run on the UI thread whatever thread
     * reports the result.
     */
    private ModelApi(){
        if(handler==null)
            handler = new Handler(Looper.getMainLooper());
    }

    private ModelApi(Handler handler){
        this.handler = handler;
    }


    public interface OnRetryListener{
        /**
         * Returning true marks the error as handled, so neither the token listener nor the
         * post-exception listener is consulted.
         */
        boolean onApiRetry(ModelApi api,MusicPlayAlongTask task, MusicPlayAlongManager manager);
    }

    public interface OnUnavailableTokenListener{
        /**
         * The return value is ignored by the adapter; only the listener's presence counts as
         * handling the error.
         */
        boolean onUnavailableListener(ModelApi api,MusicPlayAlongTask task, MusicPlayAlongManager manager);
    }

    public interface OnCancelListener{
        boolean onCancel(ModelApi api,MusicPlayAlongTask task, MusicPlayAlongManager manager);
    }


    public interface PostExceptionListener{
        boolean postException(ModelApi api,MusicPlayAlongTask task, MusicPlayAlongManager manager,Throwable problem);
    }

    public interface OnBackgroundExceptionListener{
        boolean OnBackgroundException(ModelApi api,MusicPlayAlongTask task, MusicPlayAlongManager manager,Throwable problem);
    }

    public interface PostResultListener<T>{
        boolean postResult(ModelApi api,String action,T result);
    }

    public interface OnBackgroundResultListener<T>{
        boolean OnBackgroundResult(ModelApi api,String action, T reuslt);
    }

    public interface OnCustomizeProgressShownListener{
        void onShownProgress(ModelApi api);
    }

    /**
     * isTaskRunning, cancelTask, hideProgress and showProgress are called synchronously under this
     * object's lock, while onShowProgress and onCloseProgress run later on the handler's thread.
     */
    public interface OnCustomizeProgressListener{
        boolean isProgressShowing();
        boolean isTaskRunning();
        void onShowProgress(MusicPlayAlongTask task);
        void onCloseProgress();
        void cancelTask();
        void hideProgress();
        void showProgress();
    }


    public String getApiId() {
        return apiId;
    }

    public void setApiId(String apiId) {
        this.apiId = apiId;
    }

    public void setCustomizeProgressListener(OnCustomizeProgressListener listener){
        this.custProgressListener = listener;
    }

    public void setCustShownProgressListener(OnCustomizeProgressShownListener custShownProgressListener) {
        this.custShownProgressListener = custShownProgressListener;
    }

    public void setBackgroundExceptionListener(OnBackgroundExceptionListener listener){
        this.backgroundExceptionListener = listener;
    }

    public void setBackgroundResultListener(OnBackgroundResultListener listener){
        this.backgroundResultListener = listener;
    }

    public void setPostExceptionListener(PostExceptionListener listener){
        this.postExceptionListener = listener;
    }

    public void setPostResultListener(PostResultListener listener){
        this.postResultListener = listener;
    }

    public void setOnRetryListener(OnRetryListener listener){
        this.onRetryListener = listener;
    }

    public void setOnUnavailableTokenListener(OnUnavailableTokenListener listener){
        this.onUnavailableTokenListener = listener;
    }

    public void setOnCancelListener(OnCancelListener listener) {
        this.onCancelListener = listener;
    }



    public OnBackgroundExceptionListener getBackgroundExceptionListener() {
        return backgroundExceptionListener;
    }

    public OnBackgroundResultListener getBackgroundResultListener() {
        return backgroundResultListener;
    }

    public OnCustomizeProgressListener getCustomizeProgressListener() {
        return custProgressListener;
    }

    public OnCustomizeProgressShownListener getCustomizeShownProgressListener(){
        return custShownProgressListener;
    }

    public OnRetryListener getOnRetryListener() {
        return onRetryListener;
    }

    public OnUnavailableTokenListener getOnUnavailableTokenListener() {
        return onUnavailableTokenListener;
    }

    public PostExceptionListener getPostExceptionListener() {
        return postExceptionListener;
    }

    public PostResultListener getPostResultListener() {
        return postResultListener;
    }

    public OnCancelListener getOnCancelListener() {
        return onCancelListener;
    }



    /**
     * The runnable reads the listener fields when it runs, not when it is posted, so a cancelTask
     * that clears them before that point turns it into a no-op. The shown listener fires only if
     * the progress listener reports that it is showing right after onShowProgress.
     */
    public synchronized void showProgress(final MusicPlayAlongTask task){
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(custProgressListener!=null){
                    custProgressListener.onShowProgress(task);
                    if(custProgressListener.isProgressShowing()){
                        if(custShownProgressListener!=null)
                            custShownProgressListener.onShownProgress(ModelApi.this);
                    }
                }
            }
        });
    }

    public synchronized void closeProgress(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(custProgressListener!=null)
                    custProgressListener.onCloseProgress();
            }
        });
    }

    /**
     * False when no progress listener is set.
     */
    public synchronized boolean isTaskRunning(){
        boolean result = false;
        if(custProgressListener!=null)
            result = custProgressListener.isTaskRunning();

        return result;
    }

    public synchronized boolean isCanceled() {
        return canceled;
    }

    public synchronized boolean isCanceling() {
        return canceling;
    }

    /**
     * Because both state getters are synchronized, only code running inside the progress
     * listener's cancelTask on this same thread can see canceling true while canceled is still
     * false. The cancel listener, the handler and apiId are kept.
     */
    public synchronized void cancelTask(){
        canceling = true;

        if(custProgressListener!=null)
            custProgressListener.cancelTask();

        releaseListeners();

        canceled = true;
    }

    public synchronized void hideProgress(){
        if(custProgressListener!=null)
            custProgressListener.hideProgress();
    }

    public synchronized void showProgress(){
        if(custProgressListener!=null)
            custProgressListener.showProgress();
    }


    /**
     * A null runner is ignored; the same adapter serves every start on this instance.
     */
    public <T> void start(TaskRunner<T> taskRunner){
        if(taskRunner!=null)
            taskRunner.run(this,taskResultAdapter);
    }

    /**
     * onCancelListener is not among the fields cleared here, so it survives cancelTask and
     * recycle.
     */
    private void releaseListeners(){
        custProgressListener = null;
        custShownProgressListener = null;
        backgroundResultListener = null;
        backgroundExceptionListener = null;

        postResultListener = null;
        postExceptionListener = null;
        onRetryListener = null;
        onUnavailableTokenListener = null;
    }

    /**
     * Drops the handler as well as the listeners, so this belongs at the very end of the
     * instance's use, after which nothing should be posted.
     */
    public void recycle(){
        handler = null;
        releaseListeners();
    }

    /**
     * Distinct instances are equal only when this one has a non-empty apiId and the other's id
     * matches it; for example, ids "a" and "a" are equal, but a null id here makes the result
     * false even if the other id is also null.
     */
    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if(object!=null){
            if(object == this)
                result = true;
            else if(object instanceof  ModelApi){
                if(!TextUtils.isEmpty(apiId)){
                    ModelApi another = (ModelApi)object;
                    result = TextUtils.equals(another.getApiId(),apiId);
                }
            }
        }else {
            result = super.equals(object);
        }

        return result;
    }

    /**
     * Each listener is copied to a local and then checked. A posted Runnable therefore keeps its
     * listener even if cancelTask or recycle clears the field before it runs.
     */
    private class DefaultTaskResultHandleAdapter<T> implements TaskResultListener<T>{

        /**
         * The background listener runs first on the reporting thread, synchronized on the listener
         * object so that one listener shared by several instances never runs concurrently. The
         * post listener is queued only after it returns.
         */
        @Override
        public void onCompleted(final String action, final T reuslt) {
            OnBackgroundResultListener backgroundListener = backgroundResultListener;
            if(backgroundListener!=null){
                synchronized (backgroundListener){
                    backgroundListener.OnBackgroundResult(ModelApi.this,action,reuslt);
                }
            }

            final PostResultListener listener = postResultListener;
            if(listener!=null){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.postResult(ModelApi.this,action,reuslt);
                    }
                });
            }
        }

        /**
         * Trace for a network-unreachable MusicPlayAlongAPIException when the retry listener
         * returns false and the exception is not an UnavailableTokenIdException: errorProcessed
         * stays false, so the exception is posted to the post-exception listener.
         */
        @Override
        public void onException(final MusicPlayAlongTask<T> task,
                                final MusicPlayAlongManager manager,
                                final Throwable problem) {
            OnBackgroundExceptionListener backgroundListener = backgroundExceptionListener;
            if(backgroundListener!=null){
                synchronized (backgroundListener){
                    backgroundListener.OnBackgroundException(ModelApi.this,task,manager,problem);
                }
            }

            boolean errorProcessed = false;

            // Exceptions of any other type skip both special handlers and go straight to the
            // post-exception check.
            if(problem instanceof MusicPlayAlongAPIException){
                MusicPlayAlongAPIException apiException = (MusicPlayAlongAPIException)problem;
                int errorCode = apiException.getErrorCode();
                // these error codes are offered to the retry listener first
                if(errorCode == ErrorCode.ERR_CODE_NETWORK_UNAVAILABLE || errorCode == ErrorCode.ERR_CODE_NETWORK_UNREACHABLE){
                    OnRetryListener retryListener = onRetryListener;
                    if(retryListener!=null)
                        errorProcessed = retryListener.onApiRetry(ModelApi.this,task,manager);
                }
                // An UnavailableTokenIdException carrying a network code reaches this only if the
                // retry listener is absent or returned false.
                if(!errorProcessed && apiException instanceof UnavailableTokenIdException){
                    OnUnavailableTokenListener tokenListener = onUnavailableTokenListener;
                    if(tokenListener!=null){
                        tokenListener.onUnavailableListener(ModelApi.this,task,manager);
                        errorProcessed = true;
                    }
                }
            }

            // Once the error is handled by retry or token logic, no post-exception callback is
            // made.
            if(!errorProcessed){
                final PostExceptionListener listener = postExceptionListener;
                if(listener!=null){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.postException(ModelApi.this,task,manager,problem);
                        }
                    });
                }
            }
        }
    }

    /**
     * All listener fields and the factory are cleared on each create, so a reused builder needs
     * its listeners set again; mainHandler is kept across creates.
     */
    public static class ModelApiBuilder{
        private ModelApiCreateFactory createFactory;
        private Handler mainHandler;

        private OnCustomizeProgressListener custProgressListener;
        private OnBackgroundExceptionListener backgroundExceptionListener;
        private OnBackgroundResultListener backgroundResultListener;

        private PostExceptionListener postExceptionListener;
        private PostResultListener postResultListener;

        private OnRetryListener onRetryListener;
        private OnUnavailableTokenListener onUnavailableTokenListener;
        private OnCancelListener onCancelListener;

        public ModelApiBuilder setCreateFactory(ModelApiCreateFactory createFactory) {
            this.createFactory = createFactory;
            return this;
        }

        public ModelApiBuilder setMainHandler(Handler mainHandler) {
            this.mainHandler = mainHandler;
            return this;
        }

        public ModelApiBuilder setCustomizeProgressListener(OnCustomizeProgressListener listener){
            this.custProgressListener = listener;
            return this;
        }

        public ModelApiBuilder setBackgroundExceptionListener(OnBackgroundExceptionListener listener){
            this.backgroundExceptionListener = listener;
            return this;
        }

        public ModelApiBuilder setBackgroundResultListener(OnBackgroundResultListener listener){
            this.backgroundResultListener = listener;
            return this;
        }

        public ModelApiBuilder setPostExceptionListener(PostExceptionListener listener){
            this.postExceptionListener = listener;
            return this;
        }

        public ModelApiBuilder setPostResultListener(PostResultListener listener){
            this.postResultListener = listener;
            return this;
        }

        public ModelApiBuilder setOnRetryListener(OnRetryListener listener){
            this.onRetryListener = listener;
            return this;
        }

        public ModelApiBuilder setOnUnavailableTokenListener(OnUnavailableTokenListener listener){
            this.onUnavailableTokenListener = listener;
            return this;
        }

        public ModelApiBuilder setOnCancelListener(OnCancelListener onCancelListener) {
            this.onCancelListener = onCancelListener;
            return this;
        }

        /**
         * Null listeners are skipped, so those fields stay null in the new instance.
         */
        private ModelApi setupApi(){
            ModelApi api = null;
            if(mainHandler==null)
                api = new ModelApi();
            else
                api = new ModelApi(mainHandler);

            OnCustomizeProgressListener cpl = custProgressListener;
            OnBackgroundResultListener brl = backgroundResultListener;
            OnBackgroundExceptionListener bel = backgroundExceptionListener;
            PostResultListener prl = postResultListener;
            PostExceptionListener pel = postExceptionListener;

            OnRetryListener rl = onRetryListener;
            OnUnavailableTokenListener rtl = onUnavailableTokenListener;
            OnCancelListener ol = onCancelListener;

            if(cpl!=null)
                api.setCustomizeProgressListener(cpl);

            if(brl!=null)
                api.setBackgroundResultListener(brl);

            if(bel!=null)
                api.setBackgroundExceptionListener(bel);

            if(prl!=null)
                api.setPostResultListener(prl);

            if(pel!=null)
                api.setPostExceptionListener(pel);

            if(rl!=null)
                api.setOnRetryListener(rl);

            if(rtl!=null)
                api.setOnUnavailableTokenListener(rtl);

            if(ol != null)
                api.setOnCancelListener(ol);

            // Clearing the builder's fields keeps it from holding references to listeners now
            // owned by the created instance.
            custProgressListener = null;
            backgroundResultListener = null;
            backgroundExceptionListener = null;
            postResultListener = null;
            postExceptionListener = null;

            onRetryListener = null;
            onUnavailableTokenListener = null;
            onCancelListener = null;

            return api;
        }

        /**
         * The factory is called once with the fully configured instance, its return value is not
         * used, and it is then dropped from the builder.
         */
        public ModelApi create(){
            ModelApi api = setupApi();
            if(createFactory!=null){
                createFactory.onCreate(api);
                createFactory = null;
            }

            return api;
        }
    }
}
