/*
 * Checks a credit order by sending its order number and product id along with the stored token.
 * The reply is declared as a plain String rather than PackedData. onExecuted passes that text
 * through unchanged, leaving its meaning to the caller.
 */
package com.milador.musicplayalong.apiwork.payment;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.manager.MiladorAPIExecutionHandler;
import com.milador.musicplayalong.SharedPrefManager;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class CreditOrderCheckingWork implements MiladorAPIExecutionHandler<String, String>
{
	private String orderNo;
	private String productId;
	
	public void setOrderNo(String orderNo)
	{
		this.orderNo = orderNo;
	}

	public void setProductId(String productId)
	{
		this.productId = productId;
	}

	@Override
	public void handleError(Context appContext, MusicPlayAlongAPIException apiException)
	{

	}

	@Override
	public void preExecute(Context appContext, MiladorAPIExecutor restApi) throws Exception
	{
		Type type = new TypeToken<String>() {}.getType();
		restApi.setEntityType(type);
		
		String tokenId = SharedPrefManager.shared().getTokenId();
		
		// An empty or null token sends the request without one.
		if(!TextUtils.isEmpty(tokenId))
			restApi.setToken(tokenId);
		
		Map< String, Object > jsonParams = new HashMap<>();
		// Both keys are always put into the map. HashMap accepts null values, so a field never set
		// through its setter goes in as null.
		jsonParams.put("OrderNo", orderNo);
		jsonParams.put("ProductID", productId);
		
		restApi.setJsonParameters(jsonParams);
	}

	@Override
	public String onExecuted(Context appContext, String data) throws Exception
	{
		return data;
	}
}
