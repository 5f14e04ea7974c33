/*
 * Downloads the user's products with the stored token and expands each package's single ids into
 * bare ProductV3 entries for ProductHelper to fetch and check. When any product needs
 * redownloading, it also stores a local notification and raises the unread count. Only an
 * exception from the API call gives ID_SYNC_FAILURE; a null list or a later failure still returns
 * task id 2.
 */
package com.milador.musicplayalong.datasynchronizer;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.apiwork.usr.UserProductsWork;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorNotification;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.ArrayList;
import java.util.List;

/**
 * 取得用戶產品列表V3
 */
public class UserProductSynchronizer extends SimpleRemoteDataSynchronizer {
    public UserProductSynchronizer() {
        this(2);
    }

    private UserProductSynchronizer(int taskId) {
        super(taskId);
    }

    @Override
    public int doSyncData(Context context) {
        SharedPrefManager manager = SharedPrefManager.shared();
        String tokenId = manager.getTokenId();
        MiladorAPIExecutor executor = ExecutorUtils.apiExecutor(context.getApplicationContext(), R.string.api_usr_get_my_products);
        List<ProductV3> gartetorProductList = null;
        UserProductsWork userProductsWork = new UserProductsWork();
        executor.setToken(tokenId).setExecutionHandler(userProductsWork);

        try {
            gartetorProductList = (List<ProductV3>) executor.execute();
        } catch (Exception e) {
            e.printStackTrace();
            return ID_SYNC_FAILURE;
        }

        if (gartetorProductList != null) {
            List<ProductV3> singleProductList = new ArrayList<>();
            List<String> checkingList = new ArrayList<>();

	        for(ProductV3 gartetorProduct : gartetorProductList)
	        {
		        // Only packages with a non-empty single-id string are expanded; single products in
		        // the list are not added themselves.
		        if(gartetorProduct.isPackage() && !TextUtils.isEmpty(gartetorProduct.getSingleIds()))
		        {
			        String[] singleIds = gartetorProduct.getSingleIdsArray();

			        for(String productId : singleIds)
			        {
				        // checkingList drops ids already seen in any package, so two packages that
				        // both list the same id produce one entry. The check uses the id before it
				        // is trimmed.
				        if(productId != null && !checkingList.contains(productId))
				        {
					        ProductV3 singleProduct = new ProductV3();
					        singleProduct.setProductId(productId.trim());
					        singleProductList.add(singleProduct);
					        checkingList.add(productId);
				        }
			        }
		        }
	        }

            if (!singleProductList.isEmpty()) {
                ProductHelper productHelper = ProductHelper.obtain(context);

                try {
                    // A failed fetch is only printed; checkingProductsState still runs on the same
                    // list afterwards.
                    productHelper.syncFeatchUserProductsIfNeed(singleProductList);
                } catch (MusicPlayAlongAPIException e) {
                    e.printStackTrace();
                }

                productHelper.checkingProductsState(singleProductList);
            }

            if (gartetorProductList != null && !gartetorProductList.isEmpty()) {
                boolean needToRedown = false;
                int totalProductNeedUpdate = 0;

                // The loop stops at the first product that needs redownloading, so
                // totalProductNeedUpdate is 1 whenever the notification is created.
                for (ProductV3 gartetorProduct : gartetorProductList) {
                    if (gartetorProduct.isNeedToRedownload()) {
                        needToRedown = true;
                        totalProductNeedUpdate++;
                        break;
                    }
                }

                // createOrUpdate on the String-keyed notification DAO replaces a stored
                // notification with the same key. The unread count goes up by 1 on every run that
                // finds a product to redownload.
                if (needToRedown) {
                    GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
                    RuntimeExceptionDao<GartetorNotification, String> gartetorNotificationDao = dbHelper.getNotificationDao();

                    // 創建新的產品下架/改版的Notification
                    gartetorNotificationDao.createOrUpdate(GartetorUtils.obtainProductNeedUpdateNotification(context,
                            totalProductNeedUpdate));

                    // 更新未讀訊息數量
                    manager.setUnreadMessageCount(manager.getUnreadMessageCount() + 1);
                }
            }
        }
        return getTaskId();
    }
}
