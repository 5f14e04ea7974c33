/*
 * Binds an AppModelManager and an UpdateUserWork into an RxJava Func1, so each PackedData a stream
 * emits reaches _lambda$asyncUpdateUserData$24 along with that work object, and the method's
 * result is emitted.
 */
package com.milador.musicplayalong.common.appmodel;

import com.milador.lib.model.api.PackedData;
import com.milador.musicplayalong.apiwork.usr.UpdateUserWork;

import rx.functions.Func1;

final class AppModelManager$$Lambda$27 implements Func1 {
    private final AppModelManager arg$1;
    /**
     * Set once by the constructor, so every item passed to one instance is handled with the same
     * UpdateUserWork reference.
     */
    private final UpdateUserWork arg$2;

    private AppModelManager$$Lambda$27(AppModelManager appModelManager, UpdateUserWork updateUserWork) {
        this.arg$1 = appModelManager;
        this.arg$2 = updateUserWork;
    }

    private static Func1 get$Lambda(AppModelManager appModelManager, UpdateUserWork updateUserWork) {
        return new AppModelManager$$Lambda$27(appModelManager, updateUserWork);
    }

    public static Func1 lambdaFactory$(AppModelManager appModelManager, UpdateUserWork updateUserWork) {
        return new AppModelManager$$Lambda$27(appModelManager, updateUserWork);
    }

    @Override
    public Object call(Object obj) {
        // Non-PackedData input throws ClassCastException, and null is passed on unchanged.
        return this.arg$1._lambda$asyncUpdateUserData$24(this.arg$2, (PackedData) obj);
    }
}
