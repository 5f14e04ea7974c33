/*
 * Receives task results and exceptions on a worker thread and forwards them to the UI thread.
 * onCompleted and onException first check that the hosting Fragment or Activity is still usable,
 * then post the subclass's postResultToUI or postExceptionToUI through Activity.runOnUiThread.
 * When the UI is gone, the result is dropped without a callback.
 */
package com.milador.musicplayalong.commons.manager;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.milador.musicplayalong.commons.manager.task.MusicPlayAlongTask;

public abstract class TaskResultPostToUIListener<T> implements TaskResultListener<T> {
	private Fragment fragment;
	private Activity activity;
	
	
	public TaskResultPostToUIListener(Activity activity) {
		this.activity = activity;
	}
	
	public TaskResultPostToUIListener(Fragment fragment) {
		this.fragment = fragment;
	}
	
	public abstract void postResultToUI(String taskType, T anObject);
	
	/**
	 * A fragment counts only if it is attached, not being removed, and has an activity. Otherwise
	 * the check falls back to the activity field, which is null when the listener was built from a
	 * fragment, so such a listener returns false.
	 */
	public boolean UIExists() {
		Log.d("PostToUIListener", "fragment :" + fragment);
		if(fragment != null) {
			Log.d("PostToUIListener", "activity in fragment :" + fragment.getActivity());
				Log.d("PostToUIListener", "isDetached :" + fragment.isDetached());
				Log.d("PostToUIListener", "isRemoving :" + fragment.isRemoving());
			if(! (fragment.isDetached() || fragment.isRemoving() || fragment.getActivity() == null))
				return true;
		}
		
		Log.d("PostToUIListener", "activity :" + activity);
		if(activity != null) {
			Log.d("PostToUIListener", "isFinishing :" + activity);
			Log.d("PostToUIListener", "isDestroyed :" + activity);
		}
		
		if(activity == null || activity.isFinishing())
			return false;
		return true;
	}
	
	private Activity getActivity() {
		// Prefers the fragment's current activity, which can be null once it detaches.
		return (fragment != null) ? fragment.getActivity() : activity;
	}
	
	@Override
	public final void onCompleted(final String taskType, final T anObject) {
		if(UIExists()) {
			Activity a = getActivity();
			// Rechecked because a fragment can lose its activity between UIExists and this call.
			if(a != null ) {
				a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						postResultToUI(taskType, anObject);
					}				
				});
			}
		}
	}
	
	public abstract void postExceptionToUI(MusicPlayAlongTask task,
									MusicPlayAlongManager manager,
									Throwable problem);

	@Override
	public final  void onException(final MusicPlayAlongTask task,
									final MusicPlayAlongManager manager,
									final Throwable problem) {
		if(UIExists()) {
			Activity a = getActivity();
			if(a != null ) {
				a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						postExceptionToUI(task, manager, problem);
					}				
				});
			}
		}
	}
	
}
