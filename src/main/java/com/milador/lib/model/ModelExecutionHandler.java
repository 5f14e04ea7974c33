/*
 * Three-stage callback contract around a ModelExecutor run: preExecute sees the executor before
 * the request, onExecuted turns the raw value V into R, and handleError receives API failures.
 */
package com.milador.lib.model;

import android.content.Context;

import com.milador.lib.model.api.MusicPlayAlongAPIException;

public interface ModelExecutionHandler<T extends ModelExecutor, V, R> {
    public void preExecute(android.content.Context appContext, T targetExecutor) throws Exception ;
    public R onExecuted(android.content.Context appContext,V targetObject) throws Exception;
    public void handleError(android.content.Context appContext, MusicPlayAlongAPIException thrownException) ;
}
