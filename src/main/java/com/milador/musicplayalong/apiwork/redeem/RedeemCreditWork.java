/*
 * Redeems an invitation code for a Reward and stores that reward locally. beforeCallApi sets
 * PackedData<Reward> as the reply type and adds the code under InviteCode. onCalled saves any
 * returned reward and returns it, or returns null when the reply is null or carries no data.
 */
package com.milador.musicplayalong.apiwork.redeem;

import android.content.Context;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.Reward;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

public class RedeemCreditWork implements ApiWorkV3<Reward> {
    // ====================
    // Fields
    // ====================

    private String invitationalCode;

    // ====================
    // Constructors
    // ====================

    public RedeemCreditWork(String invitationalCode) {
        this.invitationalCode = invitationalCode;
    }

    public RedeemCreditWork() {

    }

    // ====================
    // ApiWorkV3 interface implement
    // ====================

    @Override
    public void beforeCallApi(Context context, RestAPIConfig config, Map<String, Object> params) throws Exception {
        config.setEntityType(new TypeToken<PackedData<Reward>>() {
        }.getType());
        // The no-argument constructor leaves invitationalCode null, so InviteCode is then put as
        // null.
        params.put("InviteCode", invitationalCode);
    }

    @Override
    public Reward onCalled(Context context, PackedData<Reward> returnObject) throws Exception {
        if (returnObject != null) {
            if (returnObject.getData() != null) {
                GartetorDBHelper helper = GartetorDBHelper.getDatabaseHelper(context.getApplicationContext());
                // ORMLite's createIfNotExists inserts only when no row with the same id exists, so
                // redeeming a reward that is already stored leaves the stored row as it was.
                helper.getRewardDao().createIfNotExists(returnObject.getData());
            }
            return returnObject.getData();
        }
        return null;
    }
}
