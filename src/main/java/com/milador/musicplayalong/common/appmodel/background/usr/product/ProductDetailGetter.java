/*
 * Handles a product-detail API call. preExecute gives the executor the response type, a Gson
 * parser and a comma-joined "ProductIDs" parameter, and onExecuted unwraps the PackedData
 * response. Set the adapter factory before execution, because preExecute reads it when it builds
 * the parser. On a successful response the parse-done listener gets the data list once, and then
 * both the listener and the factory are released.
 */
package com.milador.musicplayalong.common.appmodel.background.usr.product;

import android.content.Context;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.lib.model.manager.MiladorAPIExecutionHandler;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ProductDetailGetter implements
    MiladorAPIExecutionHandler<PackedData<List<ProductV3>>, List<ProductV3>> {

    private String[] ids;
    /**
     * Registered into the Gson parser in preExecute, and cleared once the parse-done listener has
     * fired.
     */
    private TypeAdapterFactory adapterFactory;

    private OnParseDoneListener parseDoneListener;

    public ProductDetailGetter(String[] ids) {
        this.ids = ids;
    }

    public void setAdapterFactory(TypeAdapterFactory adapterFactory) {
        this.adapterFactory = adapterFactory;
    }


    public void setParseDoneListener(OnParseDoneListener parseDoneListener) {
        this.parseDoneListener = parseDoneListener;
    }

    @Override
    public List<ProductV3> onExecuted(Context context, PackedData<List<ProductV3>> data) throws
        Exception {
        List<ProductV3> result = null;
        // A null or unsuccessful response returns null and does not notify the listener.
        if (null != data && data.isSuccessful()) {
            if (parseDoneListener != null) {
                parseDoneListener.onParseDone(context, data.getData());
                // Both are released after one notification, so a reused handler does not notify a
                // second time.
                this.adapterFactory = null;
                this.parseDoneListener = null;
            }
            result = data.getData();
        }
        return result;
    }

    @Override
    public void handleError(Context context, MusicPlayAlongAPIException e) {

    }

    @Override
    public void preExecute(Context context, MiladorAPIExecutor ex) throws Exception {
        // The anonymous TypeToken subclass keeps the full generic type, so Gson can build
        // PackedData<List<ProductV3>> and not a raw type.
        Type entityType = new TypeToken<PackedData<List<ProductV3>>>() {
        }.getType();
        ex.setEntityType(entityType);
        //set a parser
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Dates are read with the shared RestAPIConfig deserializer, and the factory set earlier
        // is registered next to it.
        gsonBuilder.registerTypeAdapter(Date.class, RestAPIConfig.DATE_DESERIALIZER)
                   .registerTypeAdapterFactory(this.adapterFactory);
        Gson gson = gsonBuilder.create();
        ex.setParser(gson);
        StringBuilder productIds = new StringBuilder();
        if (null != this.ids) {
            // IDs are joined with commas and no spaces: {"7","9"} gives "7,9", and a null array
            // gives an empty string.
            for (int i = 0; i < this.ids.length; i++) {
                if (i == 0) {
                    productIds.append(this.ids[i]);
                }
                else {
                    productIds.append(",");
                    productIds.append(this.ids[i]);
                }
            }
        }
        Map<String, Object> params = new Hashtable<String, Object>();
        params.put("ProductIDs", productIds.toString());
        ex.setJsonParameters(params);
    }

    /**
     * Package-private callback, called from onExecuted with the data list of a successful
     * response.
     */
    interface OnParseDoneListener {
        void onParseDone(Context context, List<ProductV3> dataList);
    }
}
