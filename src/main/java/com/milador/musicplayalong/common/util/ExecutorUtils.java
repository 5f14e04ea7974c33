/*
 * Creates preconfigured executors: remote API executors pointed at the app's API server, and local
 * database executors bound to the app's database helper. Each call returns a new executor, or null
 * when the context is null.
 */
package com.milador.musicplayalong.common.util;

import android.content.Context;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIServer;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;

public class ExecutorUtils {
	
	/**
	 * Sent as the Connection header value, asking for the connection to close after each request.
	 */
	private static final String CONNECTION_VALUE = "close";
	
	private static final String HEADER_CONNECTION = "Connection";
	
	/**
	 * Passed to setTimeout; the connection timeout below has the same value.
	 */
	public static final int READ_TIMEOUT = 10000;
	
	public static final int CONNECTION_TIMEOUT = 10000;
	
	/**
	 * A null context or a resource id of 0 gives null; otherwise the id is resolved to the service
	 * name string.
	 */
	public static final <T, S, V> MiladorAPIExecutor<T, S, V> apiExecutor(final Context ctx, final int serviceNameResId){
		if(ctx != null && serviceNameResId != 0){
			return apiExecutor(ctx, ctx.getString(serviceNameResId));
		}
		return null;
	}
	
	public static final <T, S, V> MiladorAPIExecutor<T, S, V> apiExecutor(final Context ctx, final String serviceName){
		if(ctx != null){
			final MiladorAPIExecutor<T, S, V> apiExecutor = new MiladorAPIExecutor<T, S, V>(ctx);
			// Each executor gets the server URL, the service name, the app type header from
			// resources, the Connection header and both timeouts.
			apiExecutor.setUrl(MusicPlayAlongAPIServer.URL(ctx))
			.setServiceName(serviceName)
			.setAppType(ctx.getString(R.string.api_header_app_type))
			.addHeader(HEADER_CONNECTION, CONNECTION_VALUE)
			.setConnectionTimeout(CONNECTION_TIMEOUT)
			.setTimeout(READ_TIMEOUT);
			return apiExecutor;
		}
		return null;
	}
	
	/**
	 * A null context gives null.
	 */
	public static final <S, V> LocalDataExecutor<S, V> dataExecutor(final Context ctx){
		if(ctx != null){
			final LocalDataExecutor<S, V> dataExecutor = new LocalDataExecutor<S, V>(ctx);
			// Every executor gets its database helper from GartetorDBHelper.getDatabaseHelper.
			dataExecutor.setDatabaseHelper(GartetorDBHelper.getDatabaseHelper(ctx));
			return dataExecutor;
		}
		return null;
	}
}
