/*
 * Requests a credit order parsed as AllPayBuyCredit. Apart from declaring that reply type, the
 * token and all parameters come from BasePaymentWork.
 */
package com.milador.musicplayalong.apiwork.payment;

import android.content.Context;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.PackedData;
import com.milador.musicplayalong.common.appmodel.entity.AllPayBuyCredit;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class AllPaymentWork extends BasePaymentWork
{
	public AllPaymentWork()
	{
		
	}
	
	@Override
	public void preExecute(Context context, MiladorAPIExecutor restApi) throws Exception
	{
		Type type = new TypeToken<PackedData<AllPayBuyCredit>>() {}.getType();
		restApi.setEntityType(type);
		
		super.preExecute(context, restApi);
	}
}
