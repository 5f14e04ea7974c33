/*
 * Ties a ProgressDialog's visibility to the host's lifecycle and, optionally, to the progress of
 * an AsyncTask or a MusicPlayAlongTask. The host calls onResume, onPause and onDetachOrDestory.
 * While the task is still running, the dialog is shown on resume and hidden on pause; otherwise it
 * is closed. isShowing records whether the dialog was visible when the handler was built, and it
 * decides what onResume does when no task is running. close drops the dialog reference, after
 * which show and hide do nothing.
 */
package com.milador.lib.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.growingio.android.sdk.agent.VdsAgent;

public class ProgressDialogHandler
{
	private AsyncTask asyncTask;
	private MusicPlayAlongTask managerTask;
	private ProgressDialog progressDialog;

	private boolean isShowing;

	public ProgressDialogHandler(AsyncTask task, ProgressDialog progressDialog)
	{
		asyncTask = task;
		this.progressDialog = progressDialog;
		if (this.progressDialog != null)
			isShowing = this.progressDialog.isShowing();
	}

	public ProgressDialogHandler(MusicPlayAlongTask task, ProgressDialog progressDialog)
	{
		managerTask = task;
		this.progressDialog = progressDialog;
		if (this.progressDialog != null)
			isShowing = this.progressDialog.isShowing();
	}

	public ProgressDialogHandler(ProgressDialog progressDialog)
	{
		this.progressDialog = progressDialog;
		if (this.progressDialog != null)
			isShowing = this.progressDialog.isShowing();
	}

	public void onResume()
	{
		// A task counts as running when it is neither cancelled nor finished. Here a rejected
		// manager task also counts as stopped, while onPause checks willCancel instead.
		if ((asyncTask != null && !asyncTask.isCancelled() && asyncTask.getStatus() != AsyncTask.Status.FINISHED)
				|| (managerTask != null && !managerTask.isCancelled() && !managerTask.isRejected() && !managerTask.isDone()))
			show();
		else if (isShowing)
			show();
		else
			close();
	}

	public void onPause()
	{
		if ((asyncTask != null && !asyncTask.isCancelled() && asyncTask.getStatus() != AsyncTask.Status.FINISHED)
				|| (managerTask != null && !managerTask.isCancelled() && !managerTask.willCancel() && !managerTask.isDone()))
			hide();
		else
			close();
	}

	public void onDetachOrDestory()
	{
		close();
	}

	public void show()
	{
		if (progressDialog != null && !progressDialog.isShowing())
			VdsAgent.showDialog(progressDialog);
	}

	public void hide()
	{
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.hide();
	}

	private void dismiss()
	{
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	public void close()
	{
		dismiss();
		if (progressDialog != null)
		{
			progressDialog.cancel();
			progressDialog = null;
		}
		isShowing = false;
	}
}
