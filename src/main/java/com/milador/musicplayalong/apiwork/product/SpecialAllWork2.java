/*
 * Fetches the whole featured page and refreshes local caches from it. On a successful response it
 * replaces the stored banners tagged "special" and writes the section list as JSON to shared
 * preferences. It then clears all stored sections and the "special" list cache and passes the
 * de-duplicated products to ProductHelper for caching. Finally it stores or clears the new-trial
 * activity and returns the response data. Failure returns null, and errors are ignored.
 */
package com.milador.musicplayalong.apiwork.product;

import android.content.Context;

import com.milador.lib.model.ModelExecutionHandler;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.ListProductCacheTable;
import com.milador.musicplayalong.common.appmodel.entity3.NewTrialActivity;
import com.milador.musicplayalong.common.appmodel.entity3.PackedSpecial;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.SpecialBanner;
import com.milador.musicplayalong.common.appmodel.entity3.SpecialSection;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 請求新的精選集API
 */
public class SpecialAllWork2
		implements
		ModelExecutionHandler<MiladorAPIExecutor, PackedData<PackedSpecial>, PackedSpecial> {

	@Override
	public void preExecute(Context appCtx, MiladorAPIExecutor api)
			throws Exception {
		api.setEntityType(new TypeToken<PackedData<PackedSpecial>>() {
		}.getType());
	}

	@Override
	public PackedSpecial onExecuted(Context appCtx, PackedData<PackedSpecial> src)
			throws Exception {
		if (src != null && src.isSuccessful()) {
			// The data is read without a null check, so a successful response is expected to carry
			// data.
			final List<SpecialBanner> bannerList = src.getData().getBannders();
			GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(appCtx);
			// Old banners are deleted only when new ones arrived; a null or empty list keeps the
			// previous banners.
			if (bannerList != null && !bannerList.isEmpty()) {
				final RuntimeExceptionDao<SpecialBanner, Long> bDao = dbHelper.getRuntimeExceptionDao(SpecialBanner.class);
				// 先將之前的banner資料刪掉
				DeleteBuilder<SpecialBanner, Long> builder = bDao.deleteBuilder();
				builder.where().eq("spec_banner_store_id", "special");
				builder.delete();

				// 儲存每一筆
				bDao.callBatchTasks(new Callable<List<SpecialBanner>>() {

					@Override
					public List<SpecialBanner> call() throws Exception {
						for (SpecialBanner banner : bannerList) {
							if (banner != null) {
								banner.setStoreId("special");
								bDao.create(banner);
							}

						}
						return bannerList;
					}
				});

			}

			final SharedPrefManager sp = SharedPrefManager.shared();
			// 列表資料
			List<SpecialSection> sections = src.getData().getSectionList();
			// As with banners, an empty section list leaves the cached JSON and tables untouched.
			if (sections != null && !sections.isEmpty()) {
				// 將快取資料放到本地端

				String cacheData = new GsonBuilder().create().toJson(sections,
						new TypeToken<List<SpecialSection>>() {
						}.getType());
				sp.setSpecialAllSectionCacheData(cacheData);

				// 刪除所有精選的區塊暫存資料
				RuntimeExceptionDao<SpecialSection, Integer> sectionDao = dbHelper.getRuntimeExceptionDao(SpecialSection.class);
				DeleteBuilder<SpecialSection, Integer> sectionDeleteBuilder = sectionDao.deleteBuilder();
				// No where clause is set, so every SpecialSection row is deleted, not just the
				// featured ones.
				sectionDeleteBuilder.delete();

				RuntimeExceptionDao<ListProductCacheTable, Integer> listProductCacheDao = dbHelper
						.getRuntimeExceptionDao(ListProductCacheTable.class);
				final DeleteBuilder<ListProductCacheTable, Integer> builder = listProductCacheDao.deleteBuilder();
				builder.where().eq("lpc_list_type", "special");
				builder.delete();

				// 去除重複的商品
				ArrayList<ProductV3> prodList = new ArrayList<>();
				HashSet<String> isExist = new HashSet<String>();
				int sectionCount = sections == null ? 0 : sections.size();
				for (int i = 0; i < sectionCount; i++) {
					SpecialSection section = sections.get(i);
					List<ProductV3> products = section.getProductList();
					int productCount = products == null ? 0 : products.size();
					for (int j = 0; j < productCount; j++) {
						ProductV3 prod = products.get(j);
						// HashSet.add is false for an id already seen, so the first occurrence
						// wins across sections, e.g. [A,B] and [B,C] give A,B,C.
						if (isExist.add(prod.getProductId())) {
							prodList.add(prod);
						}
					}
				}
				if (!prodList.isEmpty()) {
					ProductHelper.obtain(appCtx).syncCacheSpecialPageProduct(appCtx, prodList);
				}
			}

			NewTrialActivity newTrialActivity = src.getData().getNewTrialActivity();
			// A missing activity stores null, which clears any previous value.
			if (newTrialActivity != null) {
				sp.setNewTrialActivity(newTrialActivity);
			} else {
				sp.setNewTrialActivity(null);
			}
			return src.getData();
		}
		return null;
	}

	@Override
	public void handleError(Context appCtx, MusicPlayAlongAPIException ex) {
	}
}
