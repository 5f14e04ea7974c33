/*
 * Adapts an AppModelManager into an RxJava Func1 that maps a PackedData to a collection of
 * AudioClipSetBase by delegating to the manager's favorite-products fetch. Each create call builds
 * a new instance bound to the given manager.
 */
package com.milador.musicplayalong.common.appmodel;

import com.milador.lib.model.api.PackedData;

import java.util.Collection;

import rx.functions.Func1;

final class FavoriteProductsFunction implements Func1<PackedData, Collection<AudioClipSetBase>> {
	private final AppModelManager manager;
	
	private FavoriteProductsFunction(AppModelManager manager) {
		this.manager = manager;
	}
	
	private static Func1<PackedData, Collection<AudioClipSetBase>> get(AppModelManager manager) {
		return new FavoriteProductsFunction(manager);
	}
	
	public static Func1<PackedData, Collection<AudioClipSetBase>> create(AppModelManager manager) {
		return get(manager);
	}

	@Override
	public Collection<AudioClipSetBase> call(PackedData packedData) {
		// Whatever the manager returns or throws reaches the caller directly, and nothing is
		// cached between calls.
		return manager._asyncFetchFavoriteProducts_Collection(packedData);
	}

}
