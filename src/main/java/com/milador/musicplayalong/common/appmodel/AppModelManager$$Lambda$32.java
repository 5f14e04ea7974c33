/*
 * Binds an AppModelManager and an AllProductsInfoUpdateWork into an RxJava Func1, so each
 * PackedData a stream emits reaches _lambda$updateAllProductsInfo$29 along with that work object,
 * and the method's result becomes the next emitted value.
 */
package com.milador.musicplayalong.common.appmodel;

import com.milador.lib.model.api.PackedData;
import com.milador.musicplayalong.apiwork.product.AllProductsInfoUpdateWork;

import rx.functions.Func1;

final class AppModelManager$$Lambda$32 implements Func1 {
    private final AppModelManager arg$1;
    /**
     * Set once by the constructor, so every item passed to one instance is handled with the same
     * AllProductsInfoUpdateWork reference.
     */
    private final AllProductsInfoUpdateWork arg$2;

    private AppModelManager$$Lambda$32(AppModelManager appModelManager, AllProductsInfoUpdateWork allProductsInfoUpdateWork) {
        this.arg$1 = appModelManager;
        this.arg$2 = allProductsInfoUpdateWork;
    }

    private static Func1 get$Lambda(AppModelManager appModelManager, AllProductsInfoUpdateWork allProductsInfoUpdateWork) {
        return new AppModelManager$$Lambda$32(appModelManager, allProductsInfoUpdateWork);
    }

    public static Func1 lambdaFactory$(AppModelManager appModelManager, AllProductsInfoUpdateWork allProductsInfoUpdateWork) {
        return new AppModelManager$$Lambda$32(appModelManager, allProductsInfoUpdateWork);
    }

    @Override
    public Object call(Object obj) {
        // The work object goes first and the PackedData second; non-PackedData input throws
        // ClassCastException, and null is passed on unchanged.
        return this.arg$1._lambda$updateAllProductsInfo$29(this.arg$2, (PackedData) obj);
    }
}
