/*
 * Specializes ModelExecutionHandler to MiladorAPIExecutor and adds a preExecute hook that receives
 * a Context and may throw.
 */
package com.milador.lib.model.manager;

import android.content.Context;

import com.milador.lib.model.ModelExecutionHandler;
import com.milador.lib.model.api.MiladorAPIExecutor;

public interface MiladorAPIExecutionHandler<V, R> extends ModelExecutionHandler<MiladorAPIExecutor, V, R>{
    public void preExecute(Context context, MiladorAPIExecutor executor) throws Exception;
}
