/*
 * Binds an AppModelManager and a String into an RxJava Func1, so each PackedData a stream emits
 * reaches _lambda$deleteUserAvatar$26 along with that String, and the method's result is emitted.
 */
package com.milador.musicplayalong.common.appmodel;

import com.milador.lib.model.api.PackedData;

import rx.functions.Func1;

final class AppModelManager$$Lambda$29 implements Func1 {
    private final AppModelManager arg$1;
    /**
     * Fixed by the constructor and passed as the first argument on every call.
     */
    private final String arg$2;

    private AppModelManager$$Lambda$29(AppModelManager appModelManager, String str) {
        this.arg$1 = appModelManager;
        this.arg$2 = str;
    }

    private static Func1 get$Lambda(AppModelManager appModelManager, String str) {
        return new AppModelManager$$Lambda$29(appModelManager, str);
    }

    public static Func1 lambdaFactory$(AppModelManager appModelManager, String str) {
        return new AppModelManager$$Lambda$29(appModelManager, str);
    }

    @Override
    public Object call(Object obj) {
        // Non-PackedData input throws ClassCastException.
        return this.arg$1._lambda$deleteUserAvatar$26(this.arg$2, (PackedData) obj);
    }
}
