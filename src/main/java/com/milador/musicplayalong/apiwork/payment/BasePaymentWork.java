/*
 * Shared request setup and reply handling for the credit-order purchase calls. Callers fill the
 * protected fields through setters. preExecute turns those fields, the stored token and the last
 * known location into JSON parameters. onExecuted either returns the order or turns a failed reply
 * into a GartetorApiFailureExceptionV3 with a looked-up, word-substituted message. Subclasses set
 * their own reply type before calling preExecute here.
 */
package com.milador.musicplayalong.apiwork.payment;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.manager.MiladorAPIExecutionHandler;
import com.milador.lib.utility.ErrorUtils;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.api.GartetorApiFailureExceptionV3;
import com.milador.musicplayalong.common.appmodel.entity.CreditOrder;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class BasePaymentWork implements MiladorAPIExecutionHandler<PackedData<? extends CreditOrder>, CreditOrder>
{
	protected String productId;
	protected String iapId;
	protected String userVIPId;
	protected String targetId;
	
	@Override
	public void handleError(Context appContext, MusicPlayAlongAPIException apiException)
	{

	}

	public void setIapId(String iapId)
	{
		this.iapId = iapId;
	}

	public void setProductId(String productId)
	{
		this.productId = productId;
	}

	public void setUserVIPId(String userVIPId)
	{
		this.userVIPId = userVIPId;
	}

	public void setTargetId(String targetId)
	{
		this.targetId = targetId;
	}

	@Override
	public CreditOrder onExecuted(Context appContext, PackedData<? extends CreditOrder> data) throws Exception
	{
		// Success returns the order, a failed response throws GartetorApiFailureExceptionV3, and a
		// null response returns null.
		if(data != null && data.isSuccessful())
			return data.getData();
		else if(data != null)
		{
			GartetorApiFailureExceptionV3 exception = new GartetorApiFailureExceptionV3();
			
			// A non-empty status is parsed as an integer error code, and non-numeric text throws
			// NumberFormatException out of this method.
			if (!TextUtils.isEmpty(data.getStatus()))
			exception.setErrorCode(Integer.parseInt(data.getStatus()));
			
			try
			{
				// If the message lookup throws SQLException, the exception built above, carrying
				// only the code, is kept and still thrown.
				exception = (GartetorApiFailureExceptionV3) ErrorUtils.getErrorMessage(appContext, exception);
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
			
			if (data.getErrorMessageReplacement() != null && !data.getErrorMessageReplacement().isEmpty())
			{
				try
				{
					exception.setFormatedMessage(ErrorUtils.replaceErrorMessageWords(exception.getFormatedMessage(), data.getErrorMessageReplacement()));
				}
				catch (SQLException e)
				{
					e.printStackTrace();
					// Unlike the lookup above, a failure while substituting words aborts with
					// MusicPlayAlongAPIException instead of the API failure exception.
					throw new MusicPlayAlongAPIException(e);
				}
			}
			
			exception.setExtra(data.getApiException());
			throw exception;
		}
		else
			return null;
	}

	@Override
	public void preExecute(Context appContext, MiladorAPIExecutor restApi) throws Exception
	{
		SharedPrefManager sharedPrefManager = SharedPrefManager.shared();
		String tokenId = sharedPrefManager.getTokenId();
		
		if(!TextUtils.isEmpty(tokenId))
			restApi.setToken(tokenId);
		
		//-- Setup params
		Map<String, Object > params = new HashMap<String, Object>();
		
		// Only one item key is sent, chosen by priority: iapId as IAPType, else productId, else
		// userVIPId as SubNo. With productId "12" and a targetId set it goes as ProductID; without
		// a targetId it goes as ProductIDs.
		if(!TextUtils.isEmpty(iapId))
			params.put("IAPType", iapId);
		else if(!TextUtils.isEmpty(productId))
		{
			if(!TextUtils.isEmpty(targetId))
				params.put("ProductID", productId);
			else
				params.put("ProductIDs", productId);
		}
		else if(!TextUtils.isEmpty(userVIPId))
			params.put("SubNo", userVIPId);
		
		// FriendNo is added whenever targetId is set, whichever item key was chosen above.
		if(!TextUtils.isEmpty(targetId))
			params.put("FriendNo", targetId);
		
		String latitude = sharedPrefManager.getLastLatitude();
		String longitude = sharedPrefManager.getLastLongitude();
		// Both coordinates must be non-empty: latitude "25.0" and longitude "121.5" give LatLng
		// "25.0,121.5".
		if(!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude))
			params.put("LatLng", (latitude + "," + longitude));

		restApi.setJsonParameters(params);
	}
}
