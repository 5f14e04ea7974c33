/*
 * Background job that asks the server, at a configurable API path, whether a credit order is
 * established, and returns a status string.
 */
package com.milador.musicplayalong.commons.appmodel;

import android.content.Context;
import android.text.TextUtils;

import com.milador.musicplayalong.common.appmodel.background.BaseModelWorker;
import com.milador.musicplayalong.credits.api.CreditAPI;

public class CreditOrderEstablishStatusCheckWorker extends BaseModelWorker<String>{
	private String orderNumber;
	private String productId;
	private String apiPath;
	
	public CreditOrderEstablishStatusCheckWorker(Context appCtx) {
		super(appCtx);
	}
	
	public void setApiPath(String path){
		apiPath = path;
	}
	
	public void setOrderNumber(String o){
		orderNumber = o;
	}
	
	public void setProductId(String p){
		productId = p;
	}

	/**
	 * The result is never empty. With no order number it returns STATUS_ORDER_ESTABLISH_FAIL,
	 * which is "0", at once and sends no request. Otherwise it sleeps 2000 ms, queries the server,
	 * and turns a null or empty answer into "0".
	 */
	@Override
	public Object call() throws Exception {
		String rs = CreditTransaction.OrderEstablishStatusCheckListener.STATUS_ORDER_ESTABLISH_FAIL;
		if(TextUtils.isEmpty(orderNumber) == false){
			Thread.sleep(2000);
			
			CreditAPI api = new CreditAPI(context.getApplicationContext());
			rs = api.isOrderEstablished(apiPath,getTokenId(), orderNumber, productId);
			if(TextUtils.isEmpty(rs)){
				rs = CreditTransaction.OrderEstablishStatusCheckListener.STATUS_ORDER_ESTABLISH_FAIL;
			}
		}
		
		return rs;
	}

}
