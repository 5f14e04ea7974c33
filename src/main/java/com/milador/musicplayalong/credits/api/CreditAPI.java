/*
 * Sends credit and product purchase requests and order-status queries to REST services through the
 * inherited request machinery. Every method starts from commonSetup(), sets a service path and the
 * token, and puts its parameters in a map. It then installs the built config on this instance with
 * setApiConfig and only after that calls doRequest, so each request uses the config just set. The
 * four purchase methods unwrap a PackedData envelope and return its data only when the envelope
 * reports success, while the two status queries return the raw string response.
 */
package com.milador.musicplayalong.credits.api;

import android.content.Context;

import com.milador.musicplayalong.commons.MusicPlayAlongAPI;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.musicplayalong.commons.api.PackedData;
import com.milador.musicplayalong.commons.api.RestAPIConfig;
import com.milador.musicplayalong.credits.api.entity.AliPayCreditOrder;
import com.milador.musicplayalong.common.appmodel.entity.AllPayBuyCredit;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class CreditAPI extends MusicPlayAlongAPI {
	
	public CreditAPI(Context context) {
		super(context);
	}
	
	public CreditAPI(Context context, RestAPIConfig apiConfig) {
		super(context, apiConfig);
	}
	
	public AliPayCreditOrder toBuyCreditUsingAliPay(String tokenId, String IAPType) throws MusicPlayAlongAPIException {
		RestAPIConfig.APIConfigBuilder cfgBuilder = commonSetup();
		cfgBuilder.setServiceName("api/AliPay/BuyCredit").setTokenId(tokenId);
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("IAPType", IAPType);
		cfgBuilder.setParameters(param);
		this.setApiConfig(cfgBuilder.create());
		// The anonymous TypeToken subclass keeps the full generic type
		// PackedData<AliPayCreditOrder>, which erasure would otherwise lose, so doRequest can
		// deserialize the nested data type.
		Type type = new TypeToken<PackedData<AliPayCreditOrder>>(){}.getType();
		PackedData<AliPayCreditOrder> result = (PackedData<AliPayCreditOrder>) this.doRequest(type);
		// Returns null both when no envelope came back and when it reports failure, so callers
		// cannot tell the two apart from the return value.
		return (result != null && result.isSuccessful()) ? result.getData() : null;
	}
	
	public AliPayCreditOrder toBuyProductUsingAliPay(String tokenId, String productId) throws MusicPlayAlongAPIException {
		RestAPIConfig.APIConfigBuilder cfgBuilder = commonSetup();
		cfgBuilder.setServiceName("api/AliPay/BuyProduct").setTokenId(tokenId);
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("ProductID", productId);
		cfgBuilder.setParameters(param);
		this.setApiConfig(cfgBuilder.create());
		Type type = new TypeToken<PackedData<AliPayCreditOrder>>(){}.getType();
		PackedData<AliPayCreditOrder> result = (PackedData<AliPayCreditOrder>) this.doRequest(type);
		return (result != null && result.isSuccessful()) ? result.getData() : null;
	}
	
	public AllPayBuyCredit toBuyCredit(String tokenId, String IAPType) throws MusicPlayAlongAPIException {
		RestAPIConfig.APIConfigBuilder cfgBuilder = commonSetup();
		cfgBuilder.setServiceName("api/AllPay/BuyCredit").setTokenId(tokenId);
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("IAPType", IAPType);
		cfgBuilder.setParameters(param);
		RestAPIConfig apiconfig = cfgBuilder.create();
		// Adds a Connection: Close header after the config is built; in HTTP this asks for the
		// connection to be closed once the response ends. The AliPay methods do not add it.
		apiconfig.requestHeaders.add("Connection", "Close");
		this.setApiConfig(apiconfig);
		Type type = new TypeToken<PackedData<AllPayBuyCredit>>(){}.getType();
		PackedData<AllPayBuyCredit> result = (PackedData<AllPayBuyCredit>) this.doRequest(type);
		return (result != null && result.isSuccessful()) ? result.getData() : null;
	}
	
	public AllPayBuyCredit toBuyProduct(String tokenId, String productId) throws MusicPlayAlongAPIException {
		RestAPIConfig.APIConfigBuilder cfgBuilder = commonSetup();
		cfgBuilder.setServiceName("api/AllPay/BuyProduct").setTokenId(tokenId);
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("ProductID", productId);
		cfgBuilder.setParameters(param);
		RestAPIConfig apiconfig = cfgBuilder.create();
		apiconfig.requestHeaders.add("Connection", "Close");
		this.setApiConfig(apiconfig);
		Type type = new TypeToken<PackedData<AllPayBuyCredit>>(){}.getType();
		PackedData<AllPayBuyCredit> result = (PackedData<AllPayBuyCredit>) this.doRequest(type);
		return (result != null && result.isSuccessful()) ? result.getData() : null;
	}
	
	public String isOrderEstablished(String tokenId, String TradeNo, String MerchantTradeNo) throws MusicPlayAlongAPIException {
		RestAPIConfig.APIConfigBuilder cfgBuilder = commonSetup();
		cfgBuilder.setServiceName("api/AllPay/GetOrderStatus").setTokenId(tokenId);
		Map<String, Object> param = new HashMap<String, Object>();
		// The trade number is sent as OrderNo and the merchant trade number under the ProductID
		// key.
		param.put("OrderNo", TradeNo);
		param.put("ProductID", MerchantTradeNo);
		cfgBuilder.setParameters(param);
		this.setApiConfig(cfgBuilder.create());
		Type type = new TypeToken<String>(){}.getType();
		// Unlike the purchase methods, the response is read as a plain string, with no success
		// check and no envelope unwrapping.
		String result = (String) this.doRequest(type);
		return result;
	}
	
	/**
	 * Same query as the other overload, but the caller supplies the service path instead of the
	 * fixed GetOrderStatus path.
	 */
	public String isOrderEstablished(String servicePath, String tokenId, String TradeNo, String MerchantTradeNo) throws MusicPlayAlongAPIException {
		RestAPIConfig.APIConfigBuilder cfgBuilder = commonSetup();
		cfgBuilder.setServiceName(servicePath).setTokenId(tokenId);
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("OrderNo", TradeNo);
		param.put("ProductID", MerchantTradeNo);
		cfgBuilder.setParameters(param);
		this.setApiConfig(cfgBuilder.create());
		Type type = new TypeToken<String>(){}.getType();
		String result = (String) this.doRequest(type);
		return result;
	}
}
