/*
 * Adapts an AppModelManager into an RxJava Func1 that turns a PackedData into a
 * PlayerInstrumentSet by delegating to the manager's player-instrument-set fetch. The public
 * create goes through the private get, and each call yields a new instance.
 */
package com.milador.musicplayalong.common.appmodel;

import com.milador.lib.model.api.PackedData;

import rx.functions.Func1;

final class PlayerInstrumentSetFunction implements Func1<PackedData, PlayerInstrumentSet> {
	private final AppModelManager manager;
	
	private PlayerInstrumentSetFunction(AppModelManager manager) {
		this.manager = manager;
	}
	
	private static Func1<PackedData, PlayerInstrumentSet> get(AppModelManager manager) {
		return new PlayerInstrumentSetFunction(manager);
	}

	public static Func1<PackedData, PlayerInstrumentSet> create(AppModelManager manager) {
		return get(manager);
	}
	
	@Override
	public PlayerInstrumentSet call(PackedData packedData) {
		// The manager's result or exception passes through unchanged.
		return manager._asyncFetchPlayerInstrumentSet_PlayerInstrumentSet(packedData);
	}

}
