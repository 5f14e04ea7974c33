/*
 * Claims a gift by id. beforeCallApi declares the response type and sends GiftID. When data comes
 * back, onCalled forces sync task 1 and refreshes part of the user's products before returning the
 * gifts. A null response or null data returns null and triggers no refresh.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.app.datasync.MiladorDataSyncHelper;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.UserGifts;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

public class ReceiveGiftWork implements ApiWorkV3<UserGifts> {
	private String giftId;
	
	public ReceiveGiftWork() {}
	
	public ReceiveGiftWork(String giftId) {
		this.giftId = giftId;
	}

	@Override
	public void beforeCallApi(Context context, RestAPIConfig config, Map<String, Object> params) throws Exception {
		config.setEntityType(new TypeToken<PackedData<UserGifts>>() {}.getType());
		// With the no-argument constructor, giftId is null and is put as the GiftID value
		// unchanged.
		params.put("GiftID", giftId);
	}

	@Override
	public UserGifts onCalled(Context context, PackedData<UserGifts> result) throws Exception {
		if (result != null && result.getData() != null) {
			// Refreshes run only after a response with data, so a failed claim leaves local state
			// alone.
			MiladorDataSyncHelper.getInstance().forceStartingSyncTask(context, 1);
			AppModelManager.shared().updatePartOfUserProducts();
			return result.getData();
		}
		return null;
	}
}
