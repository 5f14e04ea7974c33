/*
 * Builds the request that updates the user's profile on the server and stores the user the server
 * sends back. preExecute sets the response type to PackedData<GartetorUser> and, when a user was
 * given, sends the fields from getParams as JSON. onExecuted hands the returned user to
 * UpdateUserData through a local data executor and returns that result. With the no-argument
 * constructor, no JSON parameters are set.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.lib.model.manager.MiladorAPIExecutionHandler;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class UpdateUserWork implements
		MiladorAPIExecutionHandler<PackedData<GartetorUser>, GartetorUser> {

	private GartetorUser user = null;

	public UpdateUserWork() {
		super();
	}

	public UpdateUserWork(GartetorUser user) {
		super();
		this.user = user;
	}

	@Override
	public void preExecute(Context context, MiladorAPIExecutor executor)
			throws Exception {
		// The anonymous TypeToken subclass keeps the nested generic type that erasure would drop,
		// so the parser can build a PackedData holding a GartetorUser.
		Type returnType = new TypeToken<PackedData<GartetorUser>>() {
		}.getType();
		executor.setEntityType(returnType);

		GartetorUser user = this.user;
		if (null == user)
			return;

		executor.setJsonParameters(this.getParams(user));
	}

	public Map<String, Object> getParams(GartetorUser user) {

		Map<String, Object> params = new HashMap<String, Object>();

		params.put("Name", user.getNickName());
		params.put("Gender", user.getGender());
		params.put("BirthDay", user.getBirthday());
		params.put("InsForMember", user.getInstrumentId());
		params.put("Motto", user.getMotto());
		params.put("ReceiveNewsletter", user.getSubscribedNewsNews());
		
		// The NewsletterEmail key is added only for subscribed users; otherwise it is absent from
		// the map rather than set to null.
		if (user.subscribedNews()) {
			params.put("NewsletterEmail", user.getBackupEmail1());
		}
		params.put("PrivacyFriend", user.getFriendPrivacy());
		params.put("PrivacyFavorite", user.getFavoritePrivacy());
		params.put("PrivacyMission", user.getMissionPrivacy());
		params.put("PrivacyFriendCheck", user.getFriendCheckPrivacy());
		return params;
	}

	@Override
	public GartetorUser onExecuted(Context context, PackedData<GartetorUser> packedData) throws Exception {
		// A missing envelope or missing data returns null, and nothing is written locally.
		if (null != packedData
				&& null != (packedData.getData())) {
			GartetorUser src = packedData.getData();
			LocalDataExecutor executor = ExecutorUtils
					.dataExecutor(context);
			// UpdateUserData returns the same instance it is given, so the cast matches the value
			// that execute passes back.
			return (GartetorUser) executor.setExecutionHandler(
					new UpdateUserData(src)).execute();
		}

		return null;
	}

	@Override
	public void handleError(Context context, MusicPlayAlongAPIException e) {

	}

}
