/*
 * Binds an AppModelManager and a ResetPasswordWork into an RxJava Func1, so each PackedData a
 * stream emits reaches _lambda$resetPassword$15 along with that work object, and the method's
 * result is emitted.
 */
package com.milador.musicplayalong.common.appmodel;

import com.milador.lib.model.api.PackedData;
import com.milador.musicplayalong.apiwork.usr.ResetPasswordWork;

import rx.functions.Func1;

final class AppModelManager$$Lambda$18 implements Func1 {
    private final AppModelManager arg$1;
    /**
     * Set once by the constructor, so every item passed to one instance is handled with the same
     * ResetPasswordWork.
     */
    private final ResetPasswordWork arg$2;

    private AppModelManager$$Lambda$18(AppModelManager appModelManager, ResetPasswordWork resetPasswordWork) {
        this.arg$1 = appModelManager;
        this.arg$2 = resetPasswordWork;
    }

    private static Func1 get$Lambda(AppModelManager appModelManager, ResetPasswordWork resetPasswordWork) {
        return new AppModelManager$$Lambda$18(appModelManager, resetPasswordWork);
    }

    public static Func1 lambdaFactory$(AppModelManager appModelManager, ResetPasswordWork resetPasswordWork) {
        return new AppModelManager$$Lambda$18(appModelManager, resetPasswordWork);
    }

    @Override
    public Object call(Object obj) {
        // Non-PackedData input throws ClassCastException, and null is passed on unchanged.
        return this.arg$1._lambda$resetPassword$15(this.arg$2, (PackedData) obj);
    }
}
