/*
 * Wraps an AppModelManager as an RxJava Func1 that turns a PackedData into a SystemDataSet through
 * the manager's system-data fetch. The public create goes through the private get, and each call
 * yields a new instance.
 */
package com.milador.musicplayalong.common.appmodel;

import com.milador.lib.model.api.PackedData;

import rx.functions.Func1;

final class SystemDataSetFunction implements Func1<PackedData, SystemDataSet> {
	private final AppModelManager manager;
	
	private SystemDataSetFunction(AppModelManager manager) {
		this.manager = manager;
	}
	
	private static Func1<PackedData, SystemDataSet> get(AppModelManager manager) {
		return new SystemDataSetFunction(manager);
	}
	
	public static Func1<PackedData, SystemDataSet> create(AppModelManager manager) {
		return get(manager);
	}

	@Override
	public SystemDataSet call(PackedData packedData) {
		// The manager's result or exception passes through unchanged.
		return manager._asyncFetchSystemDataSet_SystemDataSet(packedData);
	}

}
