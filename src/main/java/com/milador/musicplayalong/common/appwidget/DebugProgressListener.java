/*
 * Manages a progress dialog for one MusicPlayAlongTask at a time. onShowProgress records the task
 * and opens a dialog from the debug layout. hideProgress and showProgress hide and re-show that
 * same dialog, and closeProgressDialog or cancelTask drop the dialog and the task together.
 * isTaskRunning and isProgressShowing read the shared task and dialog fields.
 */
package com.milador.musicplayalong.common.appwidget;

import android.app.ProgressDialog;
import android.content.Context;

import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.ModelApi;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.growingio.android.sdk.agent.VdsAgent;

public class DebugProgressListener implements ModelApi.OnCustomizeProgressListener {
    private MusicPlayAlongTask task;
    private ProgressDialog progressDialog;
    private Context context;

    public DebugProgressListener(Context context) {
        this.context = context;
    }

    @Override
    public void onShowProgress(MusicPlayAlongTask musicPlayAlongTask) {
        // Any earlier dialog is released first, so each call starts from no dialog.
        closeProgressDialog();

        this.task = musicPlayAlongTask;
        // A finished or cancelled task gets no dialog, and the field is cleared so isTaskRunning
        // reports false.
        if (task == null || task.isDone() || task.isCancelled()) {
            task = null;
            return;
        }
        progressDialog = GartetorUtils.showProgressDialog(context, R.layout.progressbar_debug, null);
    }

    @Override
    public void onCloseProgress() {
        closeProgressDialog();
    }

    @Override
    public boolean isTaskRunning() {
        return (task != null && !task.isCancelled() && !task.isRejected() && !task.isDone());
    }

    @Override
    public boolean isProgressShowing() {
        if (progressDialog != null)
            return progressDialog.isShowing();
        return false;
    }

    @Override
    public void hideProgress() {
        // hide keeps the instance, so showProgress can bring it back; closeProgressDialog is what
        // discards it.
        if (isProgressShowing())
            progressDialog.hide();
    }

    @Override
    public void showProgress() {
        if (!isProgressShowing() && progressDialog != null) {
            VdsAgent.showDialog(progressDialog);
        }
    }

    @Override
    public void cancelTask() {
        if (task != null) {
            task.cancel(true);

            closeProgressDialog();
        }
    }

    private void closeProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog.cancel();
            }
            progressDialog = null;
            // The task is forgotten only here, when a dialog existed; with no dialog the task
            // field keeps its value.
            task = null;
        }
    }
}
