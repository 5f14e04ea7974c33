/*
 * Declares the handler contract for local database work: a ModelExecutionHandler whose executor is
 * a LocalDataExecutor and whose source object is an OrmLiteSqliteOpenHelper, and which produces a
 * result of type S.
 */
package com.milador.lib.model;

import android.content.Context;

import com.milador.lib.model.database.LocalDataExecutor;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

public interface DatabaseExecutionHandler<S> extends ModelExecutionHandler<LocalDataExecutor, OrmLiteSqliteOpenHelper, S> {
    @Override
    public S onExecuted(android.content.Context appContext, OrmLiteSqliteOpenHelper sourceObject) throws Exception ;

    @Override
    public void preExecute(android.content.Context appContext, LocalDataExecutor executor) throws Exception ;
}
