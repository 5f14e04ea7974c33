/*
 * Implemented by a transaction step to see the previous step's result.
 */
package com.milador.musicplayalong.commons.manager.task;

public interface TransactionListener <T>{

	boolean onPreviousTaskCompleted(MusicPlayAlongTask task, T result);
}
