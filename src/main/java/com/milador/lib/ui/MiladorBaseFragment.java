package com.milador.lib.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.SparseArray;

import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

/**
 * This base fragment class is used to provide common used utilities methods,
 * in order to update your code, you need extends MiladorBaseFragment classes.
 * <p>
 * <br> Use the setUserVisibleHint method to set the right UI element.
 */
@Instrumented
public class MiladorBaseFragment extends Fragment {

    /**
     * At most one progress handler at a time; setting a new one tears down the previous one.
     */
    private ProgressDialogHandler progressDialogHandler;

    private ModelApiCreateFactory modelApiCreateFactory;

    /**
     * Keys are always 0..size-1 in order of registration. APIs are only appended with key size and
     * removed all at once, so get(i) by key visits every entry.
     */
    private SparseArray<ModelApi> workingAPIs = new SparseArray<ModelApi>();

    private boolean isVisibleToUser;

    public MiladorBaseFragment() {
        super();
    }

    /**
     * This give a way to handle the progress action for Fragment,
     * if the object detach from window, then canceled the task and release
     * the progress instance.<p>
     * <br> Recommend use the handleProgress method after super.onViewCreate(View, Bundle) action.
     * 
     * @param dialog - the progress dialog.
     * @see ProgressDialogHandler
     */
    public void handleProgress(AsyncTask<?, ?, ?> asyncTask, ProgressDialog dialog) {
        if (progressDialogHandler != null) {
            progressDialogHandler.onDetachOrDestory();
        }

        // The earlier handler is torn down first so its dialog and task are not left behind
        // untracked.
        this.progressDialogHandler = new ProgressDialogHandler(asyncTask, dialog);
    }

    /**
     * This give a way to handle the progress action for Fragment,
     * if the object detach from window, then canceled the task and release
     * the progress instance.
     * <p>
     * <br> Recommend use the handleProgress method after super.onViewCreate(View, Bundle) action.
     * 
     * @param asyncTask - the progress used task.
     * @param dialog - the progress dialog.
     * @see ProgressDialogHandler
     */
    public void handleProgress(MusicPlayAlongTask asyncTask, ProgressDialog dialog) {
        if (progressDialogHandler != null) {
            progressDialogHandler.onDetachOrDestory();
        }

        this.progressDialogHandler = new ProgressDialogHandler(asyncTask, dialog);
    }

    /**
     * Try to close the opened progress when the task will be canceled and
     * release the instance of ProgressDialog.
     */
    public void closeProgress() {
        if (this.progressDialogHandler != null) {
            // Closing also drops the handler, so a repeat call does nothing. hideProgress and
            // showProgress keep it.
            this.progressDialogHandler.close();
            this.progressDialogHandler = null;
        }
    }

    /**
     * Hide the opened progress dialog.
     */
    public void hideProgress() {
        if (progressDialogHandler != null) {
            progressDialogHandler.hide();
        }
    }

    /**
     * Show up the opened progress dialog on the activity UI.
     */
    public void showProgress() {
        if (progressDialogHandler != null) {
            progressDialogHandler.show();
        }
    }

    /**
     * This a way to generate the ModelApiBuilder for ModelApi, you need set the required parameters.
     * <p> Recommend use the modelApiBuilder after super.onViewCreate(View, Bundle) action.
     *
     * @return ModelApiBuilder
     */
    public ModelApi.ModelApiBuilder modelApiBuilder() {
        ModelApi.ModelApiBuilder builder = new ModelApi.ModelApiBuilder();
        if (modelApiCreateFactory != null) {
            builder.setCreateFactory(modelApiCreateFactory);
        }

        return builder;
    }

    /**
     * This method give a way to set the ModelApiCreateFactory, this factory is used to generate the model api.
     *
     * @param modelApiCreateFactory - custom the factory to generate the value of expected value.
     */
    public void setModelApiCreateFactory(ModelApiCreateFactory modelApiCreateFactory) {
        this.modelApiCreateFactory = modelApiCreateFactory;
    }

    /**
     * Manages the api so that its running task is canceled when the
     * fragment is detached.
     *
     * @param api
     *
     * @see ModelApi
     * @see MiladorActivity#onDetachedFromWindow()
     * @see MiladorBaseFragment#onDetach()
     */
    public void manageModelApi(ModelApi api) {
        if (api != null) {
            boolean ignore = false;
            int size = this.workingAPIs.size();
            for (int i = 0; i < size; ++i) {
                // Duplicates are matched by identity and ignored. Registering A, B, A leaves 0→A,
                // 1→B.
                if (workingAPIs.get(i) == api) {
                    ignore = true;
                    break;
                }
            }

            if (!ignore) {
                size = workingAPIs.size();
                // Using the current size as the key keeps the keys dense and ascending.
                workingAPIs.append(size, api);
            }
        }
    }

    private void releaseWorkingAPIs() {
        int size = this.workingAPIs.size();
        for (int i = 0; i < size; i++) {
            ModelApi workingAPI = workingAPIs.get(i);
            // Only running tasks are cancelled, but the whole list is cleared. APIs used after a
            // reattach must be registered again.
            if (workingAPI != null && workingAPI.isTaskRunning()) {
                workingAPI.cancelTask();
            }
        }

        this.workingAPIs.clear();
    }

    @Override
    public void onDestroy() {
        // After destroy, modelApiBuilder() returns builders without the custom factory.
        this.modelApiCreateFactory = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        // The analytics hook runs before super in resume and pause, so it sees each transition
        // first.
        VdsAgent.onFragmentResume(this);
        super.onResume();
        if (progressDialogHandler != null) {
            progressDialogHandler.onResume();
        }
    }

    @Override
    public void onDetach() {
        // The progress dialog and the managed APIs are released before super.onDetach, while the
        // fragment is still attached.
        if (progressDialogHandler != null) {
            progressDialogHandler.onDetachOrDestory();
        }

        releaseWorkingAPIs();
        super.onDetach();
    }

    @Override
    public void onPause() {
        VdsAgent.onFragmentPause(this);
        if (progressDialogHandler != null) {
            progressDialogHandler.onPause();
        }
        super.onPause();
    }

    /**
     * Records the visibility to the user and notifies onVisibleToUserChanged.
     *
     * @param isVisibleToUser
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
        // The field is stored before the callback, so isVisibleToUser() inside
        // onVisibleToUserChanged returns the new value. The callback fires on every call, even
        // when the value is unchanged.
        this.isVisibleToUser = isVisibleToUser;
        onVisibleToUserChanged(this.isVisibleToUser);
    }

    public boolean isVisibleToUser() {
        return isVisibleToUser;
    }

    protected void onVisibleToUserChanged(boolean isVisibleToUser) {

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        VdsAgent.onFragmentHiddenChanged(this, hidden);
    }
}
