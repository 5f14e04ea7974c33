/*
 * Binds an AppModelManager and an int into an RxJava Func1, so each PackedData a stream emits
 * reaches _lambda$asyncProductsBySongListId$23 along with that int, and the method's result is
 * emitted.
 */
package com.milador.musicplayalong.common.appmodel;

import com.milador.lib.model.api.PackedData;

import rx.functions.Func1;

final class AppModelManager$$Lambda$26 implements Func1 {
    private final AppModelManager arg$1;
    /**
     * The int is copied at construction, so a caller that later changes its own variable does not
     * affect this function.
     */
    private final int arg$2;

    private AppModelManager$$Lambda$26(AppModelManager appModelManager, int i) {
        this.arg$1 = appModelManager;
        this.arg$2 = i;
    }

    private static Func1 get$Lambda(AppModelManager appModelManager, int i) {
        return new AppModelManager$$Lambda$26(appModelManager, i);
    }

    public static Func1 lambdaFactory$(AppModelManager appModelManager, int i) {
        return new AppModelManager$$Lambda$26(appModelManager, i);
    }

    @Override
    public Object call(Object obj) {
        // Non-PackedData input throws ClassCastException.
        return this.arg$1._lambda$asyncProductsBySongListId$23(this.arg$2, (PackedData) obj);
    }
}
