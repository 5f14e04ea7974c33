/*
 * Handles three kinds of ModelApi callbacks for one context: a failed request that may be retried,
 * a rejected login token, and a progress dialog tied to a running task. onShowProgress closes any
 * earlier dialog, then stores the new task and opens a dialog only while that task is neither done
 * nor cancelled. closeProgressDialog drops the dialog and the task together, so the two fields
 * stay in step. The two failure callbacks first close the ModelApi's own progress, then post their
 * UI work to the activity's UI thread when the context is an activity that is not finishing.
 */
package com.milador.musicplayalong.common.appwidget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.MiladorActivity;
import com.milador.lib.ui.MiladorDaulFragmentActivity;
import com.milador.lib.ui.MiladorPagerFragmentActivity;
import com.milador.lib.ui.MiladorStackFragmentActivity;
import com.milador.lib.ui.ModelApi;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.UserUtils;
import com.growingio.android.sdk.agent.VdsAgent;

class DefaultModelApiListener implements ModelApi.OnRetryListener,
        ModelApi.OnUnavailableTokenListener, ModelApi.OnCustomizeProgressListener {

    /**
     * Dialog opened by onShowProgress; hideProgress only hides it, so showProgress can show the
     * same instance again until closeProgressDialog sets this field to null.
     */
    private ProgressDialog progressDialog;
    /**
     * Task whose progress is being shown; isTaskRunning and cancelTask work on it, and it is
     * cleared together with the dialog.
     */
    private MusicPlayAlongTask task;

    /**
     * Used as the dialog's context and for the toast and relogin dialog; when it is an Activity,
     * its UI thread and finishing state are used as well.
     */
    private Context context;

    DefaultModelApiListener(Context context) {
        super();
        this.context = context;
    }

    @Override
    public boolean onApiRetry(ModelApi modelApi, MusicPlayAlongTask task,
            MusicPlayAlongManager manager) {
        // With a null modelApi nothing is closed and false is returned.
        if (modelApi != null) {
            modelApi.closeProgress();
            final Activity activity;
            if (context instanceof Activity) {
                activity = (Activity) context;
                if (activity.isFinishing()) {
                    return false;
                }
            } else {
                activity = null;
            }

            // A request that is being or has been cancelled is not reported as a network failure
            // and yields false.
            boolean requestStopped = (modelApi.isCanceling() || modelApi
                    .isCanceled());
            if (!requestStopped) {
                Runnable showNoNetwork = new Runnable() {

                    @Override
                    public void run() {
                        GartetorUtils.showNoNetworkToast(activity);
                    }
                };

                // For a non-activity context no toast is posted, but true is still returned
                // because the request was not stopped.
                if (activity != null) {
                    activity.runOnUiThread(showNoNetwork);
                }
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean onUnavailableListener(ModelApi modelApi, final MusicPlayAlongTask task,
            MusicPlayAlongManager manager) {
        // The logout flag is set before any other check, so it is stored even when modelApi is
        // null or the activity is finishing.
        SharedPrefManager sharedManager = SharedPrefManager.shared();
        if (sharedManager != null) {
            sharedManager.setToLogout(true);
        }

        if (modelApi != null) {
            modelApi.closeProgress();
            final Activity activity;
            if (context instanceof Activity) {
                activity = (Activity) context;
                if (activity.isFinishing()) {
                    return false;
                }
            } else {
                activity = null;
            }

            // isLogoutMessageShowing keeps a second failing request from stacking another relogin
            // dialog; the flag is set inside the runnable, on the UI thread, just before the
            // dialog is shown.
            if (activity != null && sharedManager != null && !sharedManager.isLogoutMessageShowing()) {
                Runnable showDialog = new Runnable() {

                    @Override
                    public void run() {
                        SharedPrefManager sharedPrefManager = SharedPrefManager.shared();
                        if (sharedPrefManager != null) {
                            sharedPrefManager.setLogoutMessageShowing(true);
                        }

                        UserUtils.showReLoginDialog(context);
                    }
                };

                activity.runOnUiThread(showDialog);
            }
            // True is returned whether or not the dialog was posted, for example when the message
            // is already showing.
            return true;
        }
        return false;
    }

    @Override
    public boolean isProgressShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    @Override
    public void hideProgress() {
        if (isProgressShowing()) {
            progressDialog.hide();
        }
    }

    @Override
    public boolean isTaskRunning() {
        // A task counts as running only while it exists and is not cancelled, rejected or done.
        return task != null && !task.isCancelled() && !task.isRejected()
                && !task.isDone();
    }

    @Override
    public void cancelTask() {
        if (task != null) {
            // cancel(true) is passed to the task before the dialog is closed, and
            // closeProgressDialog then clears the task field as well.
            task.cancel(true);
            closeProgressDialog();
        }
    }

    @Override
    public void showProgress() {
        if (!isProgressShowing() && progressDialog != null) {
            // The dialog is shown through VdsAgent.showDialog rather than directly; once the
            // dialog has been closed and set to null, nothing happens.
            VdsAgent.showDialog(progressDialog);
        }
    }

    @Override
    public void onCloseProgress() {
        closeProgressDialog();
    }

    @Override
    public void onShowProgress(MusicPlayAlongTask task) {
        // Closing first keeps only one dialog tracked at a time; without it the earlier dialog
        // would be lost while still on screen.
        closeProgressDialog();

        this.task = task;
        if (this.task != null && !this.task.isDone() && !this.task.isCancelled()) {

            progressDialog = GartetorUtils.showProgressDialog(context, R.layout.progressbar, null);
        } else {
            // A task that is null, done or cancelled gets no dialog and is not kept, so
            // isTaskRunning returns false for it.
            this.task = null;
        }

    }


    /**
     * Dismisses only when the checks below leave canDismiss true. A finishing activity always forces
     * it to false. The dialog and task references are cleared either way, so a dialog that was not
     * dismissed is no longer tracked.
     */
    private void closeProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                boolean canDismiss = true;
                if (context instanceof MiladorActivity) {
                    canDismiss = ((MiladorActivity) context).isAttached();
                }
                if (progressDialog.getContext() instanceof MiladorDaulFragmentActivity) {
                    canDismiss = ((MiladorDaulFragmentActivity) context)
                            .isAttached();
                }
                if (progressDialog.getContext() instanceof MiladorPagerFragmentActivity) {
                    canDismiss = ((MiladorPagerFragmentActivity) context)
                            .isAttached();
                }
                if (progressDialog.getContext() instanceof MiladorStackFragmentActivity) {
                    canDismiss = ((MiladorStackFragmentActivity) context)
                            .isAttached();
                }

                if (context instanceof Activity && ((Activity) context).isFinishing()) {
                    canDismiss = false;
                }

                if (canDismiss) {
                    progressDialog.dismiss();
                    progressDialog.cancel();
                }
            }

            progressDialog = null;
            task = null;
        }

    }
}
