/*
 * Background job that redeems a code: call() builds a RedeemAPI on the inherited context and
 * submits the stored code together with the token id supplied by the base worker, returning the
 * resulting RedeemVM.
 */
package com.milador.musicplayalong.commons.appmodel.redeem;

import android.content.Context;

import com.milador.musicplayalong.common.appmodel.background.BaseModelWorker;
import com.milador.musicplayalong.redeem.api.RedeemAPI;
import com.milador.musicplayalong.redeem.api.entity.RedeemVM;

@SuppressWarnings("WeakerAccess")
public class RedeemWorker extends BaseModelWorker<RedeemVM> {

    private String code;

    public RedeemWorker(Context appCtx, String code) {
        super(appCtx);
        this.code = code;
    }

    @Override
    public RedeemVM call() throws Exception {

        RedeemAPI api = new RedeemAPI(context);
        return api.codeRedeem(getTokenId(), this.code);
    }
}
