/*
 * Requests one page of the user's transaction orders and turns the packed reply into a ResultPage.
 * The page must be set before execution. preExecute declares the response type, sends the page
 * number and attaches the stored token. onExecuted copies the total count and order list and
 * stamps the page number that was requested.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.model.ModelExecutionHandler;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.entity3.ResultPage;
import com.milador.musicplayalong.common.appmodel.entity3.TransOrder;
import com.milador.musicplayalong.common.appmodel.entity3.TransOrderHistory;
import com.google.gson.reflect.TypeToken;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class TransOrderHistoryWork implements ModelExecutionHandler<MiladorAPIExecutor, PackedData<TransOrderHistory>, ResultPage<List<TransOrder>>> {
	private int pageSize;
	private int page;

	public void setPage(int page) {
		this.page = page;
	}
	// here have not setting page size
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	@Override
	public void preExecute(Context context, MiladorAPIExecutor paramExecutor) throws Exception {
		paramExecutor.setEntityType(new TypeToken<PackedData<TransOrderHistory>>(){}.getType());
		paramExecutor.setJsonParameters((Map) getParams(page));
		SharedPrefManager mSharedPrefManager = SharedPrefManager.shared();
		// The token is attached only when the shared preference manager exists; otherwise the
		// request goes without one.
		if (mSharedPrefManager != null) {
			String token = mSharedPrefManager.getTokenId();
			paramExecutor.setToken(token);
		}
	}
	/**
	 * PageNum is included only for page > 0, so the default page 0 sends an empty map.
	 */
	public Map<String, String> getParams(int page){
		Map<String, String> params = new Hashtable<String, String>();
		if(page > 0){
			params.put("PageNum", String.valueOf(page));
		}
		return params;
	}

	@Override
	public ResultPage<List<TransOrder>> onExecuted(Context context,PackedData<TransOrderHistory> result) throws Exception {
		// A null or unsuccessful reply yields null rather than an exception.
		if(result != null && result.isSuccessful()) {
			TransOrderHistory transOrderHistory = result.getData();
			ResultPage<List<TransOrder>> resultPage = new ResultPage<List<TransOrder>>();
			resultPage.setDataTotal(transOrderHistory.getTotalCount());
			resultPage.setData(transOrderHistory.getOrderList());
			// The page number comes from the field, not from the response.
			resultPage.setPageNumber(page);
			return resultPage;
		}
		return null;
	}

	@Override
	public void handleError(Context context, MusicPlayAlongAPIException error) {

	}
}
