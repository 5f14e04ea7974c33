package com.milador.lib.model.manager;

import android.os.Handler;
import android.os.Looper;

import com.milador.lib.model.manager.task.MusicPlayAlongTask;

/**
 * The listener for processing result data for post to UI thread.
 */
public abstract class TaskResultPostToUIListener<T> implements TaskResultListener<T> {
	/**
	 * Final so that subclasses keep this order: receiveResultInBackground runs on the calling
	 * thread, and only then is postResult queued for the main thread.
	 */
	@Override
	public final void onCompleted(final String name, final T result) {
		receiveResultInBackground(name, result);
		// A new Handler on the main Looper for each call. The posted Runnable runs after the
		// background step returns, so it sees what that step prepared.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable(){

			@Override
			public void run() {
				postResult(name, result);
			}
			
		});
	}

	@Override
	public final void onException(final MusicPlayAlongTask<T> task, final MusicPlayAlongManager manager,
			final Throwable exception) {
		receiveExceptionInBackground(task, manager, exception);
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable(){
			@Override
			public void run() {
				postException(task, manager, exception);
			}
			
		});
	}
	
	/**
	 * Process the result data in background thread.
	 * @param name do the processing action with the name.
	 * @param result the data result.
	 */
	protected abstract void receiveResultInBackground(String name, T result);
	
	/**
	 * Process the result data in UI thread.
	 * @param name do the processing action with the name.
	 * @param result the data result.
	 */
	protected abstract void postResult(String name, T result);
	
	/**
	 * Process the exception result in background thread.
	 * @param task the task which has exception.
	 * @param manager the manager which you prepared
	 */
	protected abstract void receiveExceptionInBackground(final MusicPlayAlongTask<T> task,
			final MusicPlayAlongManager manager, final Throwable exception);
	
	/**
	 * Process the exception result in UI thread.
	 * @param task the task which has exception.
	 * @param manager the manager which you prepared
	 */
	protected abstract void postException(final MusicPlayAlongTask<T> task,
			final MusicPlayAlongManager manager, final Throwable exception);
}
