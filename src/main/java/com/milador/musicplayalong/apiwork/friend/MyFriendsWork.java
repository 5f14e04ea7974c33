/*
 * Requests the user's friend list, optionally tied to a product. beforeCallApi sets the expected
 * PackedData<List<GartetorUser>> type. It adds ProductID only when setProductId was given
 * non-empty text. onCalled returns the payload from any non-null reply.
 */
package com.milador.musicplayalong.apiwork.friend;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class MyFriendsWork implements ApiWorkV3<List<GartetorUser>>
{
	private String productId;
	
	@Override
	public void beforeCallApi(Context context, RestAPIConfig restConfig, Map<String, Object> jsonParams) throws Exception
	{
		// The anonymous TypeToken keeps List<GartetorUser> for Gson.
		Type entityType = new TypeToken<PackedData<List<GartetorUser>>>(){}.getType();
		restConfig.setEntityType(entityType);
		
		// A null or empty product id leaves the ProductID parameter out of the request entirely.
		if(!TextUtils.isEmpty(productId))
			jsonParams.put("ProductID", productId);
	}
	
	@Override
	public List<GartetorUser> onCalled(Context context, PackedData<List<GartetorUser>> data) throws Exception
	{
		// The isSuccessful flag is not checked here, so a failed reply still returns whatever its
		// data field holds.
		return data == null ? null : data.getData();
	}
	
	public void setProductId(String productId)
	{
		this.productId = productId;
	}
}
