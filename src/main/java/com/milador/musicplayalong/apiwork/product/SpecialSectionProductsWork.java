/*
 * Requests one page of products in a single featured section and caches them. preExecute sends the
 * section id as "OperateNo", adding page number and size only when they are positive; without a
 * section id no parameters are set. onExecuted caches the de-duplicated products through
 * ProductHelper. It returns a ResultPage holding the section name, requested page number, total
 * count and the server's product list.
 */
package com.milador.musicplayalong.apiwork.product;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.ModelExecutionHandler;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.ResultPage;
import com.milador.musicplayalong.common.appmodel.entity3.SpecialSection;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * 請求專輯精選的單一區塊內容
 */
public class SpecialSectionProductsWork
		implements
		ModelExecutionHandler<MiladorAPIExecutor, PackedData<SpecialSection>, ResultPage<List<ProductV3>>> {
	/**
	 * Set only by the String constructor; the int constructor leaves it null, so preExecute sends
	 * no parameters.
	 */
	private String sectionId;
	
	/**
	 * Zero or less means the page number is not sent; the value is also copied into the returned
	 * page.
	 */
	private int pageNumber;
	private int pageSize;

	public SpecialSectionProductsWork(String sectionId) {
		super();
		this.sectionId = sectionId;
	}
	
	public SpecialSectionProductsWork(int pageNumber) {
		super();
		this.pageNumber = pageNumber;
	}

	public SpecialSectionProductsWork() {
		super();
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	

	@Override
	public void preExecute(Context appCtx, MiladorAPIExecutor api)
			throws Exception {
		api.setEntityType(new TypeToken<PackedData<SpecialSection>>() {
		}.getType());
		if (!TextUtils.isEmpty(sectionId)) {
			Map<String, Object> params = new Hashtable<String, Object>();
			params.put("OperateNo", sectionId);
			if(pageNumber>0){
				params.put("PageNum", String.valueOf(pageNumber));
			}
			if(pageSize>0){
				params.put("PageSize", String.valueOf(pageSize));
			}
			api.setJsonParameters(params);
		}
	}

	@Override
	public ResultPage<List<ProductV3>> onExecuted(Context appCtx,
			PackedData<SpecialSection> src) throws Exception {
		if (src != null && src.isSuccessful()) {
			List<ProductV3> prods = src.getData().getProductList();
			if(prods!=null && !prods.isEmpty()){
				
				GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(appCtx);
				dbHelper.getProductDao();
				
				ArrayList<ProductV3> prodList = new ArrayList<>();
				HashSet<String> isExist = new HashSet<String>();
				int productCount = prods == null ? 0 : prods.size();
				for (int j = 0; j < productCount; j++) {
					ProductV3 prod = prods.get(j);
					// Drops repeated ids within this page, keeping the first occurrence.
					if (isExist.add(prod.getProductId())) {
						prodList.add(prod);
					}
				}
				
				if(!prodList.isEmpty()){
					ProductHelper.obtain(appCtx).syncCacheListPageProduct(appCtx, prodList);
				}
			}
			
			ResultPage<List<ProductV3>> page = new ResultPage<List<ProductV3>>();

			SpecialSection sectionData = src.getData();
			page.setTitle(sectionData.getSectionName());
			// The page number comes from this object, not from the response.
			page.setPageNumber(pageNumber);
			page.setDataTotal(sectionData.getProductTotalCount());
			// The page holds the server's list, including any duplicates; the de-duplicated list
			// goes only to the cache.
			page.setData(sectionData.getProductList());

			return page;
		}
		return null;
	}

	@Override
	public void handleError(Context appCtx, MusicPlayAlongAPIException ex) {
	}
}
