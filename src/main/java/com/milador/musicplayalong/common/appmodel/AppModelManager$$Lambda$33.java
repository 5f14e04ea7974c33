/*
 * Wraps an AppModelManager in an RxJava Func1, so a stream step can hand each emitted PackedData
 * to the manager's _lambda$asyncFetchMyProductsInfo$30 and emit whatever that method returns.
 */
package com.milador.musicplayalong.common.appmodel;

import com.milador.lib.model.api.PackedData;

import rx.functions.Func1;

final class AppModelManager$$Lambda$33 implements Func1 {
    private final AppModelManager arg$1;

    private AppModelManager$$Lambda$33(AppModelManager appModelManager) {
        this.arg$1 = appModelManager;
    }

    private static Func1 get$Lambda(AppModelManager appModelManager) {
        return new AppModelManager$$Lambda$33(appModelManager);
    }

    public static Func1 lambdaFactory$(AppModelManager appModelManager) {
        return new AppModelManager$$Lambda$33(appModelManager);
    }

    @Override
    public Object call(Object obj) {
        // The cast throws ClassCastException for non-PackedData input, while null is passed on
        // unchanged.
        return this.arg$1._lambda$asyncFetchMyProductsInfo$30((PackedData) obj);
    }
}
