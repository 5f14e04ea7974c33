package com.milador.musicplayalong.commons.manager;

/**
 * Carries a finished task's result. Errors arrive through the inherited exception callback.
 */
public interface TaskResultListener<T> extends TaskExceptionListener<T> {
	
	//this method  is executed on working thread.
	public void onCompleted(String taskType, T anObject);
	
}
