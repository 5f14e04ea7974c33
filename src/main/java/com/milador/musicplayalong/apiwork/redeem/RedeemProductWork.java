/*
 * Redeems a product for the current user and mirrors the result into local state. preExecute sends
 * the product id as ProductIDs, plus LatLng when both coordinates are stored, and expects a
 * PackedData<GartetorUser>. onExecuted takes the returned user and runs these steps in order: it
 * defaults the invite flag, reports the user to analytics and copies the credit balance into the
 * stored user row. It then refreshes user preferences, records the product in the user-product
 * table and asks ProductManager to refresh the local product. The reply's data is returned whether
 * or not it held a user; a null reply returns null.
 */
package com.milador.musicplayalong.apiwork.redeem;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.ModelExecutionHandler;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.musicplayalong.AnalyticManager;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.ProductManager;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.UserProductTable;
import com.google.common.base.Strings;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.lang.reflect.Type;
import java.util.Hashtable;
import java.util.Map;

public class RedeemProductWork implements ModelExecutionHandler<MiladorAPIExecutor, PackedData<GartetorUser>, GartetorUser> {
    // ====================
    // Fields
    // ====================

    private String productId;

    // ====================
    // Constructors
    // ====================

    public RedeemProductWork(String productId) {

        // productId must be non-null, because preExecute puts it into a Hashtable, which throws
        // NullPointerException on null values.
        this.productId = productId;
    }

    // ====================
    // ModelExecutionHandler interface implement
    // ====================

    @Override
    public void preExecute(Context context, MiladorAPIExecutor executor) throws Exception {
        Type type = new TypeToken<PackedData<GartetorUser>>() {
        }.getType();
        Map<String, String> params = new Hashtable<String, String>();
        params.put("ProductIDs", productId);
        SharedPrefManager pref = SharedPrefManager.shared();
        String lat = pref.getLastLatitude();
        String lng = pref.getLastLongitude();
        if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng)) {
            params.put("LatLng", lat + "," + lng);
        }
        executor.setEntityType(type).setJsonParameters((Map) params);
    }

    @Override
    public GartetorUser onExecuted(Context context, PackedData<GartetorUser> data) throws Exception {
        // Runs at most once since the body always returns; it serves as a null check on the reply.
        while (data != null) {
            GartetorUser user = data.getData();
            if (user != null) {
                // A null or empty invite flag becomes "0" before the user is passed to analytics
                // and preferences.
                if (Strings.isNullOrEmpty(user.getIsInvite())) {
                    user.setIsInvite("0");
                }
                AnalyticManager.shared().sendGrowingioCS(user);
                GartetorDBHelper helper = GartetorDBHelper.getDatabaseHelper(context);
                RuntimeExceptionDao<GartetorUser, String> userDao = helper.getUserDao();
                // Only the credits are copied into the stored user row; its other fields are kept.
                // If no row exists for that user id, the user table is not written.
                GartetorUser squlUser = userDao.queryForId(user.getUserId());
                if (squlUser != null) {
                    squlUser.setMyCredits(user.getMyCredits());
                    userDao.update(squlUser);
                }
                SharedPrefManager.shared().updateUserPreference(user);
                RuntimeExceptionDao<UserProductTable, String> userproductDao = helper.getUserProductDao();
                UserProductTable userProduct = new UserProductTable();
                userProduct.setProductId(productId);
                // createIfNotExists skips the insert when a row with the same id already exists,
                // so repeating a redemption adds no duplicate row.
                userproductDao.createIfNotExists(userProduct);
                // queryForId returns null when the product is not stored locally, and that null is
                // passed on to updateProductIfNeed as is.
                ProductV3 squlProd = helper.getProductDao().queryForId(productId);
                ProductManager.shared().updateProductIfNeed(squlProd);
            }
            return data.getData();
        }
        return null;
    }

    /**
     * Does nothing with reported errors.
     */
    @Override
    public void handleError(Context context, MusicPlayAlongAPIException exception) {

    }
}
