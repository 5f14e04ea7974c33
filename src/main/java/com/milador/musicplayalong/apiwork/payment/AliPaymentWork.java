/*
 * Requests a credit order parsed as AliPayCreditOrder. It declares that reply type, lets
 * BasePaymentWork build the token and item parameters, then adds DealerNo when a dealer id is set.
 */
package com.milador.musicplayalong.apiwork.payment;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.PackedData;
import com.milador.musicplayalong.common.appmodel.entity.AliPayCreditOrder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Hashtable;
import java.util.Map;

public class AliPaymentWork extends BasePaymentWork
{
	private String dealerId;
	
	public void setDealerId(String dealerId)
	{
		this.dealerId = dealerId;
	}
	
	@Override
	public void preExecute(Context context, MiladorAPIExecutor restApi) throws Exception
	{
		Type type = new TypeToken<PackedData<AliPayCreditOrder>>() {}.getType();
		restApi.setEntityType(type);
		
		// The parent call installs its own parameter map, so DealerNo is added afterwards to the
		// map the executor then returns.
		super.preExecute(context, restApi);
		
		Map< String, Object > json = restApi.getJsonParameters();
		
		// A new map is created only when there is a dealer id to store and the executor holds
		// none.
		if(!TextUtils.isEmpty(dealerId) && json == null)
		{
			json = new Hashtable<>();
			restApi.setJsonParameters(json);
		}
		
		if(json != null && !TextUtils.isEmpty(dealerId))
			json.put("DealerNo", dealerId);
	}
}
