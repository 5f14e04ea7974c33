/*
 * Adapts a WeChat SDK response to PaymentResult.
 */
package com.milador.musicplayalong.common.appmodel.entity;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public class WxPaymentResult implements PaymentResult {
    private BaseResp wxResponse;

    public WxPaymentResult(BaseResp wxResponse) {
        this.wxResponse = wxResponse;
    }


    @Override
    public boolean status() {
        // A null response or any nonzero errCode counts as failure; only errCode 0 counts as
        // success.
        return wxResponse != null && wxResponse.errCode == 0;
    }

    @Override
    public String toJsonString() {
        return null;
    }
}
