/*
 * Runs a DataWorkV3 as a Callable against the app's database helper, holding the context only
 * through a SoftReference. call() returns null without running the work when the context is
 * missing or already cleared, or when no work is set. Otherwise it gets the helper from the
 * application context and returns the work's result. Builder passes its context and work to a new
 * worker and then clears both.
 */
package com.milador.musicplayalong.api;

import android.content.Context;

import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;

import java.lang.ref.SoftReference;
import java.util.concurrent.Callable;

public class DataWorkerV3<V> implements Callable<V> {

	private SoftReference<Context> context;
	private DataWorkV3<V> work;

	DataWorkerV3(Context context) {
		if (context != null) {
			this.context = new SoftReference<Context>(context);
		}
	}

	private Context getContext() {
		return (context != null) ? context.get() : null;
	}

	public void setWork(DataWorkV3<V> work) {
		this.work = work;
	}

	@Override
	public V call() throws Exception {
		V result = null;
		Context c = getContext();
		if (c != null && work != null) {
			final GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(c.getApplicationContext());
			result = work.doWork(c, dbHelper);
		}
		return result;
	}

	public static class Builder<V> {
		Context context;
		DataWorkV3<V> work;
		
		public Builder(Context con){
			context = con;
		}
		public Builder setWork(DataWorkV3 w){
			work = w;
			return this;
		}
		public DataWorkerV3<V> build(){
			final Context con = context;
			final DataWorkV3<V> w = work;
			final DataWorkerV3<V> worker = new DataWorkerV3<V>(con);
			worker.setWork(w);
			context=null;
			work=null;
			return worker;			
		}
	}

}
