/*
 * Implemented by a queued step that wants to see the previous step's result and decide whether
 * that step counts as run.
 */
package com.milador.lib.model.manager.task;

public interface TransactionListener<T> {
	/**
	 * 前一個task完成時，收到它的結果。
	 * */
	public boolean onPreviousTaskCompleted(MusicPlayAlongTask previous,
			T resultFromPrevious);
}
