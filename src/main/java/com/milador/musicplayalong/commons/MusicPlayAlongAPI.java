/*
 * The abstract base for this app's REST calls, with String payloads. It holds endpoint paths that
 * are relative to the server URL. commonSetup gives subclasses a config builder already holding
 * that URL and the app-type value from resources. onCreatePayload turns the params map into JSON
 * with Gson.
 */
package com.milador.musicplayalong.commons;

import android.content.Context;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.commons.api.MusicPlayAlongAPIServer;
import com.milador.musicplayalong.commons.api.RestAPIConfig;
import com.milador.musicplayalong.commons.api.RestabilityAPI;
import com.google.gson.Gson;

import java.util.Map;

public abstract class MusicPlayAlongAPI extends RestabilityAPI<String> {
    protected static final String FUNCTION_INFO_UPDATE = "api/Member/Edit";
    protected static final String FUNCTION_INFO = "api/Member/Info";

    protected static final String FUNCTION_BUY_PRODUCT = "api/AllPay/BuyProduct";
    protected static final String FUNCTION_BUY_CREDIT = "api/AllPay/BuyCredit";
    protected static final String FUNCTION_ALIPAY_BUY_PRODUCT = "api/AliPay/BuyProduct";
    protected static final String FUNCTION_ALIPAY_BUY_CREDIT = "api/AliPay/BuyCredit";
    /**
     * Public, unlike the other paths, so code outside the subclasses can refer to the order-status
     * endpoints.
     */
    public static final String FUNCTION_GET_ORDER_STATUS = "api/AllPay/GetOrderStatus";
    public static final String FUNCTION_GET_ALI_ORDER_STATUS = "api/AliPay/GetOrderStatus";
    protected static final String FUNCTION_REDEEM = "api/Member/Redeem";
    
    protected static final String FUNCTION_PASSWD_CHANGE = "api/Member/EditPwd";
    
    protected MusicPlayAlongAPI(Context appContext) {
        super(appContext);
    }

    protected MusicPlayAlongAPI(Context appContext, RestAPIConfig config) {
        super(appContext, config);
    }

    /**
     * Returns the builder without building it, so a subclass can add its own settings first.
     */
    protected RestAPIConfig.APIConfigBuilder commonSetup() {
        RestAPIConfig.APIConfigBuilder cfgBuilder = new RestAPIConfig.APIConfigBuilder();
        cfgBuilder.setUrl(MusicPlayAlongAPIServer.URL(getAppContext())).setAppType(
                getAppContext().getString(R.string.api_header_app_type));
        return cfgBuilder;
    }

    @Override
    protected String onCreatePayload(String serviceName, Map params, Map data) {
        // The data map is not used. Null params give a null payload, and a map with "id" set to 5
        // gives {"id":5}.
        String payload = null;
        if (params != null) {
            Gson gson = new Gson();
            payload = gson.toJson(params);
        }
        return payload;
    }
}
