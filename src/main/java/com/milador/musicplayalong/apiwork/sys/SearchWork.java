/*
 * Builds a keyword search request and unwraps its reply. preExecute sets the response type to
 * PackedData of SearchResultV3, attaches the stored login token when present and sends the keyword
 * under "Keyword". onExecuted returns the packed data.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.ModelExecutionHandler;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.entity3.SearchResultV3;
import com.google.gson.reflect.TypeToken;

import java.util.Hashtable;
import java.util.Map;

public class SearchWork implements ModelExecutionHandler<MiladorAPIExecutor, PackedData<SearchResultV3>, SearchResultV3> {
	private String keyword;
	
	public SearchWork(String keyword) {
		this.keyword = keyword;
	}

	@Override
	public void preExecute(Context context, MiladorAPIExecutor executor) throws Exception {
		executor.setEntityType(new TypeToken<PackedData<SearchResultV3>>() { }.getType());
		// When shared() returns null, SharedPrefManager is initialised with the application
		// context before the token is read.
		SharedPrefManager spm = SharedPrefManager.shared();
		if (spm == null) {
			SharedPrefManager.init(context.getApplicationContext());
			spm = SharedPrefManager.shared();
		}
		String token = spm.getTokenId();
		if (spm != null && !TextUtils.isEmpty(token)) {
			executor.setToken(token);
		}
		
		Map<String, Object> map = new Hashtable<String, Object>();
		map.put("Keyword", keyword);
		executor.setJsonParameters(map);
	}

	@Override
	public void handleError(Context context, MusicPlayAlongAPIException result) {
	}

	@Override
	public SearchResultV3 onExecuted(Context context, PackedData<SearchResultV3> result)
			throws Exception {
		// isSuccessful is not checked here; the data of any non-null reply is returned as it is.
		if(result != null){
			return result.getData();
		}else{
			return null;
		}
	}
}
