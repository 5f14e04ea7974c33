/*
 * Sends payment requests for buying credit or products through AliPay or AllPay, optionally as a
 * gift to a friend, and queries the status of an order. Each call builds a fresh request
 * configuration, stores it on the base API with setApiConfig, and then calls doRequest, so the
 * configuration must be set before each request. Each purchase method fills in a service name and
 * parameters, adds the last stored location when one is known, and unwraps a PackedData envelope.
 * A successful envelope yields its data; an unsuccessful one is turned into a
 * GartetorApiFailureExceptionV3 carrying a looked-up, word-replaced message, and a null envelope
 * yields null.
 */
package com.milador.musicplayalong.common.appmodel.background;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.MusicPlayAlongAPIServer;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.lib.utility.ErrorUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.api.GartetorApiFailureExceptionV3;
import com.milador.musicplayalong.api.GartetorBaseApiV3;
import com.milador.musicplayalong.common.appmodel.entity.AliPayCreditOrder;
import com.milador.musicplayalong.common.appmodel.entity.AllPayBuyCredit;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class CreditAPI extends GartetorBaseApiV3 {
	
	public CreditAPI(Context context) {
		super(context);
	}

	public CreditAPI(Context context, RestAPIConfig config) {
		super(context, config);
	}
	
	/**
	 * Returns a new builder every time, holding the server URL, the app-type header and both
	 * timeouts set to 10000 (10*1000); callers add the service name, token and parameters.
	 */
	private RestAPIConfig.APIConfigBuilder getConfigBuilder() {
		RestAPIConfig.APIConfigBuilder cfgBuilder = new RestAPIConfig.APIConfigBuilder();
		cfgBuilder.setUrl(MusicPlayAlongAPIServer.URL(getAppContext()))
				  .setAppType(getAppContext().getString(R.string.api_header_app_type))
				  .setTimeout(10*1000)
				  .setConnectionTimeout(10*1000);
		
		return cfgBuilder;
	}
	
	/**
	 * Returns the order data on success, null when doRequest returns null, and throws when the
	 * server reports failure.
	 */
	public AliPayCreditOrder toBuyCreditUsingAliPay(String tokenId, String ipaType, String targetId) throws MusicPlayAlongAPIException {
		RestAPIConfig.APIConfigBuilder cfgBuilder = getConfigBuilder();
		String function;
		
		// A non-empty targetId selects the buy-for-friend service, and the same check later adds
		// "FriendNo"; null or "" buys for the caller.
		if (!TextUtils.isEmpty(targetId)) 
			function = getAppContext().getString(R.string.api_alipay_buy_credit_2_friend);
		else
			function = getAppContext().getString(R.string.api_alipay_buy_credit);
		
		cfgBuilder.setServiceName(function)
				  .setTokenId(tokenId);
		
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("IAPType", ipaType);
		if (!TextUtils.isEmpty(targetId)) param.put("FriendNo", targetId);
		
		SharedPrefManager prefManager = SharedPrefManager.shared();
		String lat = prefManager.getLastLatitude();
		String longi = prefManager.getLastLongitude();
		// Location is sent only when both stored values are non-empty; for example "25.03" and
		// "121.56" become "25.03,121.56", and if either is missing the key is left out.
		if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(longi)) {
			String location = lat + "," + longi;
			param.put("LatLng", location);
		}
		
		cfgBuilder.setParameters(param);
		setApiConfig(cfgBuilder.create());
		
		// The anonymous TypeToken subclass keeps the generic type, so doRequest receives the full
		// PackedData<AliPayCreditOrder> type rather than just PackedData.
		Type type = new TypeToken<PackedData<AliPayCreditOrder>>() {
		}.getType();
		
		@SuppressWarnings("unchecked")
		PackedData<AliPayCreditOrder> result = (PackedData<AliPayCreditOrder>) doRequest(type);

		AliPayCreditOrder data = null;
		
		if (result != null && result.isSuccessful()) {
			data = result.getData();
		} else {		
			// A null envelope falls through and the method returns null without throwing.
			if (result != null) {

				GartetorApiFailureExceptionV3 ae = new GartetorApiFailureExceptionV3();
				if (!TextUtils.isEmpty(result.getStatus())) { 
					// The status string is parsed as the numeric error code, e.g. "1001" gives
					// 1001; an empty status leaves the code unset.
					ae.setErrorCode(Integer.parseInt(result.getStatus()));
				}
				
				// queryException fills in the user-facing message; if that lookup fails, the
				// exception comes back as it went in.
				ae = (GartetorApiFailureExceptionV3) queryException(getAppContext(), ae);
				if (result.getErrorMessageReplacement() != null &&
						!result.getErrorMessageReplacement().isEmpty()) {
					try {
						// The server's replacement words are put into the looked-up message; if
						// that throws SQLException, a MusicPlayAlongAPIException wrapping it is
						// thrown instead of the failure exception.
						String replacedMsg = ErrorUtils.replaceErrorMessageWords(ae.getFormatedMessage(), result.getErrorMessageReplacement());
						ae.setFormatedMessage(replacedMsg);
					} catch (SQLException e) {
						e.printStackTrace();
						throw new MusicPlayAlongAPIException(e);
					}
				}
				// Attaches the envelope's own API exception so callers can read the server-side
				// details.
				ae.setExtra(result.getApiException());
				throw ae;
			}
		}

		return data;
	}
	
	/**
	 * Same request and error flow as the AliPay credit purchase, but it sends a product instead of
	 * an IAP type.
	 */
	public AliPayCreditOrder toBuyProductUsingAliPay(String tokenId, String prodId, String targetId) throws MusicPlayAlongAPIException {
		RestAPIConfig.APIConfigBuilder cfgBuilder = getConfigBuilder();
		String function;
		
		if (!TextUtils.isEmpty(targetId)) 
			function = getAppContext().getString(R.string.api_alipay_buy_product_2_friend);
		else
			function = getAppContext().getString(R.string.api_alipay_buy_product);
		
		cfgBuilder.setServiceName(function)
				  .setTokenId(tokenId);
		
		Map<String, Object> param = new HashMap<String, Object>();
		// The parameter name depends on the recipient: a friend purchase sends "ProductID", a
		// purchase for oneself sends "ProductIDs". prodId is passed as it is in both cases.
		if (!TextUtils.isEmpty(targetId)) {
			param.put("ProductID", prodId);
		} else {
			param.put("ProductIDs", prodId);
		}
		
		if (!TextUtils.isEmpty(targetId)) param.put("FriendNo", targetId);
		
		SharedPrefManager prefManager = SharedPrefManager.shared();
		String lat = prefManager.getLastLatitude();
		String longi = prefManager.getLastLongitude();
		if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(longi)) {
			String location = lat + "," + longi;
			param.put("LatLng", location);
		}
		
		cfgBuilder.setParameters(param);
		setApiConfig(cfgBuilder.create());
		
		Type type = new TypeToken<PackedData<AliPayCreditOrder>>() {
		}.getType();
		
		@SuppressWarnings("unchecked")
		PackedData<AliPayCreditOrder> result = (PackedData<AliPayCreditOrder>) doRequest(type);

		AliPayCreditOrder data = null;
		
		if (result != null && result.isSuccessful()) {
			data = result.getData();
		} else {		
			if (result != null) {

				GartetorApiFailureExceptionV3 ae = new GartetorApiFailureExceptionV3();
				if (!TextUtils.isEmpty(result.getStatus())) { 
					ae.setErrorCode(Integer.parseInt(result.getStatus()));
				}
				
				ae = (GartetorApiFailureExceptionV3) queryException(getAppContext(), ae);
				if (result.getErrorMessageReplacement() != null &&
					!result.getErrorMessageReplacement().isEmpty()) {
					try {
						String replacedMsg = ErrorUtils.replaceErrorMessageWords(ae.getFormatedMessage(), result.getErrorMessageReplacement());
						ae.setFormatedMessage(replacedMsg);
					} catch (SQLException e) {
						e.printStackTrace();
						throw new MusicPlayAlongAPIException(e);
					}
				}
				ae.setExtra(result.getApiException());
				throw ae;
			}
		}

		return data;
	}
	
	
	/**
	 * Same flow as the AliPay credit purchase, but it uses the AllPay services and unwraps
	 * AllPayBuyCredit.
	 */
	public AllPayBuyCredit toBuyCredit(String tokenId, String ipaType, String targetId) throws MusicPlayAlongAPIException {
		RestAPIConfig.APIConfigBuilder cfgBuilder = getConfigBuilder();
		String function;
		
		if (!TextUtils.isEmpty(targetId)) 
			function = getAppContext().getString(R.string.api_allpay_buy_credit_2_friend);
		else
			function = getAppContext().getString(R.string.api_allpay_buy_credit);
		
		cfgBuilder.setServiceName(function)
				  .setTokenId(tokenId);
		
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("IAPType", ipaType);
		if (!TextUtils.isEmpty(targetId)) param.put("FriendNo", targetId);
		
		SharedPrefManager prefManager = SharedPrefManager.shared();
		String lat = prefManager.getLastLatitude();
		String longi = prefManager.getLastLongitude();
		if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(longi)) {
			String location = lat + "," + longi;
			param.put("LatLng", location);
		}
		
		cfgBuilder.setParameters(param);
		setApiConfig(cfgBuilder.create());
		
		// Unlike the AliPay methods, the envelope's data type here is AllPayBuyCredit.
		Type type = new TypeToken<PackedData<AllPayBuyCredit>>() {
		}.getType();
		
		@SuppressWarnings("unchecked")
		PackedData<AllPayBuyCredit> result = (PackedData<AllPayBuyCredit>) doRequest(type);

		AllPayBuyCredit data = null;
		
		if (result != null && result.isSuccessful()) {
			data = result.getData();
		} else {		
			if (result != null) {

				GartetorApiFailureExceptionV3 ae = new GartetorApiFailureExceptionV3();
				if (!TextUtils.isEmpty(result.getStatus())) { 
					ae.setErrorCode(Integer.parseInt(result.getStatus()));
				}
				
				ae = (GartetorApiFailureExceptionV3) queryException(getAppContext(), ae);
				if (result.getErrorMessageReplacement() != null &&
						!result.getErrorMessageReplacement().isEmpty()) {
					try {
						String replacedMsg = ErrorUtils.replaceErrorMessageWords(ae.getFormatedMessage(), result.getErrorMessageReplacement());
						ae.setFormatedMessage(replacedMsg);
					} catch (SQLException e) {
						e.printStackTrace();
						throw new MusicPlayAlongAPIException(e);
					}
				}
				ae.setExtra(result.getApiException());
				throw ae;
			}
		}

		return data;
	}
	
	/**
	 * Same flow as the AliPay product purchase, with AllPay services and an AllPayBuyCredit
	 * result; the "ProductID" and "ProductIDs" choice works the same way.
	 */
	public AllPayBuyCredit toBuyProduct(String tokenId, String prodId, String targetId) throws MusicPlayAlongAPIException {
		RestAPIConfig.APIConfigBuilder cfgBuilder = getConfigBuilder();
		String function;
		
		if (!TextUtils.isEmpty(targetId)) 
			function = getAppContext().getString(R.string.api_allpay_buy_product_2_friend);
		else
			function = getAppContext().getString(R.string.api_allpay_buy_product);
		
		cfgBuilder.setServiceName(function)
				  .setTokenId(tokenId);
		
		Map<String, Object> param = new HashMap<String, Object>();
		if (!TextUtils.isEmpty(targetId)) {
			param.put("ProductID", prodId);
		} else {
			param.put("ProductIDs", prodId);
		}
		
		if (!TextUtils.isEmpty(targetId)) param.put("FriendNo", targetId);
		
		SharedPrefManager prefManager = SharedPrefManager.shared();
		String lat = prefManager.getLastLatitude();
		String longi = prefManager.getLastLongitude();
		if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(longi)) {
			String location = lat + "," + longi;
			param.put("LatLng", location);
		}
		
		cfgBuilder.setParameters(param);
		setApiConfig(cfgBuilder.create());
		
		Type type = new TypeToken<PackedData<AllPayBuyCredit>>() {
		}.getType();
		
		@SuppressWarnings("unchecked")
		PackedData<AllPayBuyCredit> result = (PackedData<AllPayBuyCredit>) doRequest(type);

		AllPayBuyCredit data = null;
		
		if (result != null && result.isSuccessful()) {
			data = result.getData();
		} else {		
			if (result != null) {

				GartetorApiFailureExceptionV3 ae = new GartetorApiFailureExceptionV3();
				if (!TextUtils.isEmpty(result.getStatus())) { 
					ae.setErrorCode(Integer.parseInt(result.getStatus()));
				}
				
				ae = (GartetorApiFailureExceptionV3) queryException(getAppContext(), ae);
				if (result.getErrorMessageReplacement() != null &&
					!result.getErrorMessageReplacement().isEmpty()) {
					try {
						String replacedMsg = ErrorUtils.replaceErrorMessageWords(ae.getFormatedMessage(), result.getErrorMessageReplacement());
						ae.setFormatedMessage(replacedMsg);
					} catch (SQLException e) {
						e.printStackTrace();
						throw new MusicPlayAlongAPIException(e);
					}
				}
				ae.setExtra(result.getApiException());
				throw ae;
			}
		}

		return data;
	}

	/**
	 * Requests the order status for an order number and product, without adding location and
	 * without a PackedData envelope. Whatever doRequest returns, including null, is cast to String
	 * and returned unchecked.
	 */
	public String isOrderEstablished(String tokenId, String orderNum, String prodId) throws MusicPlayAlongAPIException {
		RestAPIConfig.APIConfigBuilder cfgBuilder = getConfigBuilder();
		String function;
		
		function = getAppContext().getString(R.string.api_pay_get_order_status);
		
		cfgBuilder.setServiceName(function)
				  .setTokenId(tokenId);
		
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("OrderNo", orderNum);
		param.put("ProductID", prodId);
		cfgBuilder.setParameters(param);
		setApiConfig(cfgBuilder.create());
		
		Type type = new TypeToken<String>() {
		}.getType();
		
		return (String) doRequest(type);
	}

	/**
	 * Returns the exception that ErrorUtils gives back for the one passed in. On SQLException it
	 * logs the stack trace and returns the original exception, so callers always get a non-null
	 * exception when they pass one in.
	 */
	private MusicPlayAlongAPIException queryException(Context context, MusicPlayAlongAPIException me) {
		try {
			me = ErrorUtils.getErrorMessage(context, me);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return me;
	}

}
