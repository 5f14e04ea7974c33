/*
 * Configures an API executor to fetch product details as a packed list of ProductV3 and unwraps
 * the parsed result. Before the request, preExecute builds a Gson parser from a date deserializer
 * and the injected type adapter factory. It also attaches the user's token when shared preferences
 * are available, and adds a Date parameter when a last-sync time was set. Afterwards, onExecuted
 * returns the data only for a successful response and null otherwise.
 */
package com.milador.musicplayalong.common.appmodel.background.usr.product;

import android.content.Context;

import com.milador.lib.model.ModelExecutionHandler;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * 產品明細同步的來源端實作, 透過 {@link LargeJsonProductDetailSyncTask}實作漸進式反序列化產生
 * {@link com.milador.musicplayalong.common.appmodel.entity3.ProductV3}物件
 * @see LargeJsonProductDetailSyncTask
 *
 */
public class BaseUsrProductDetailSyncWork implements ModelExecutionHandler<MiladorAPIExecutor, PackedData<List<ProductV3>>, List<ProductV3>> {

    /**
     * Timestamp of the last synced data. Only a value above zero adds the Date request parameter,
     * so the default of zero sends the request without it.
     */
    private long dataLastDate;
    private TypeAdapterFactory typeAdapterFactory;

    public void setTypeAdapterFactory(TypeAdapterFactory typeAdapterFactory) {
        this.typeAdapterFactory = typeAdapterFactory;
    }

    public void setDataLastDate(long dataLastDate) {
        this.dataLastDate = dataLastDate;
    }

    @Override
    public void preExecute(Context context, MiladorAPIExecutor miladorAPIExecutor) throws Exception {


        // The anonymous TypeToken subclass keeps the full generic type PackedData<List<ProductV3>>
        // at runtime, so the executor can deserialize into it.
        Type type = new TypeToken<PackedData<List<ProductV3>>>() {
        }.getType();
        miladorAPIExecutor.setEntityType(type);

        // The factory is taken and the field cleared, so a factory given through
        // setTypeAdapterFactory serves a single preExecute call and must be set again before the
        // object is reused.
        TypeAdapterFactory tmp = this.typeAdapterFactory;
        this.typeAdapterFactory = null;
        GsonBuilder gsonBuilder = new GsonBuilder();

        gsonBuilder.registerTypeAdapter(Date.class, RestAPIConfig.DATE_DESERIALIZER)
                .registerTypeAdapterFactory(tmp);
        Gson gson = gsonBuilder.create();
        miladorAPIExecutor.setParser(gson);

        final SharedPrefManager sharedPrefManager = SharedPrefManager.shared();

        if (sharedPrefManager != null) {
            miladorAPIExecutor.setToken(sharedPrefManager.getTokenId());
        }

        if (dataLastDate > 0) {
            Map<String, Object> parameters = new Hashtable<String, Object>();
            parameters.put("Date", GartetorUtils.dateConvertToDateTimeString(context, dataLastDate));
            miladorAPIExecutor.setJsonParameters(parameters);
        }
    }

    @Override
    public List<ProductV3> onExecuted(Context context, PackedData<List<ProductV3>> listPackedData) throws Exception {
        if (listPackedData != null) {
            if (listPackedData.isSuccessful()) {
                return listPackedData.getData();
            }
        }
        return null;
    }

    @Override
    public void handleError(Context context, MusicPlayAlongAPIException e) {
    }
}
