/*
 * Redeems a gift card number for the member identified by tokenId and returns the decoded reply
 * body. codeRedeem builds a config from commonSetup and installs it with setApiConfig before
 * calling doRequest, which decodes the reply through the PackedData<RedeemVM> type token. Any
 * status other than "0" becomes a MusicPlayAlongAPIException that carries the numeric status and a
 * message from APIErrCodeList.
 */
package com.milador.musicplayalong.redeem.api;

import android.content.Context;
import android.text.TextUtils;

import com.milador.musicplayalong.api.APIErrCodeList;
import com.milador.musicplayalong.commons.MusicPlayAlongAPI;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.musicplayalong.commons.api.PackedData;
import com.milador.musicplayalong.commons.api.RestAPIConfig;
import com.milador.musicplayalong.commons.appmodel.entity.Params;
import com.milador.musicplayalong.redeem.api.entity.RedeemVM;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class RedeemAPI extends MusicPlayAlongAPI {

    public RedeemAPI(Context appContext) {
        super(appContext);
    }

    private static final int ERR_USED_CARD_NO = 1069;

    public RedeemVM codeRedeem(String tokenId, String giftCardNo) throws MusicPlayAlongAPIException {
        RestAPIConfig.APIConfigBuilder cfgBuilder = commonSetup();
        cfgBuilder.setServiceName("api/Member/Redeem").setTokenId(tokenId);
        Map<String, Object> params = new HashMap<>();
        params.put("GiftCardNO", giftCardNo);
        cfgBuilder.setParameters(params);
        setApiConfig(cfgBuilder.create());
        // The anonymous TypeToken subclass keeps the generic argument, so the reply decodes as
        // PackedData of RedeemVM and not as a raw type.
        Type type = new TypeToken<PackedData<RedeemVM>>(){}.getType();
        PackedData<RedeemVM> result = (PackedData<RedeemVM>) doRequest(type);
        if (!TextUtils.equals(result.getStatus(), "0")) {
            int errorCode = 0;
            try {
                errorCode = Integer.parseInt(result.getStatus());
            } catch (NumberFormatException nfe) {
                System.out.println("Could not parse " + nfe);
            }
            String detailMessage = APIErrCodeList.getError(result.getStatus());
            // When the status is 1069 and ToReplace is set, only the first Params entry is used:
            // each occurrence of its key in the message is replaced by its value.
            if (errorCode == ERR_USED_CARD_NO && result.getData().isToReplace()) {
                Params param = result.getData().getParams().get(0);
                detailMessage = detailMessage.replace(param.getKey(), param.getValue());
            }
            MusicPlayAlongAPIException exception = new MusicPlayAlongAPIException(detailMessage);
            exception.setErrorCode(errorCode);
            throw exception;
        }
        return result == null ? null : result.getData();
    }
}
