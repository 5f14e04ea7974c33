/*
 * Base for requests that fetch a store's products, both singles and packages, and sync them into
 * the local model. A work is built around either a StoreCategory or a bare store id. The StoreID
 * request parameter is taken from the category's store id, then the plain store id, then the
 * currently selected music store, and a store id found through that last fallback is kept in the
 * work. Both result callbacks, onExecuted and onCalled, go through processData, which merges
 * singles and packages, syncs user products, batch-updates product counts and checks product
 * states. StoreCategoryBuilder creates the StoreCategory values and derives a product category id
 * when none is given.
 */
package com.milador.musicplayalong.apiwork.product;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.ModelExecutionHandler;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.milador.musicplayalong.common.appmodel.AppModelHelper;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.MusicStore;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.StoreProducts;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public abstract class BaseStoreProductsWork implements ApiWorkV3<StoreProducts>,
        ModelExecutionHandler<MiladorAPIExecutor, PackedData<StoreProducts>, StoreProducts> {

    /**
     * Each constructor sets only one of storeCategory and storeId; the other stays null until the
     * selected-store fallback fills in storeId.
     */
    private StoreCategory storeCategory;
    private String storeId;

    /**
     * Only stored and returned in this class; neither request builder reads it.
     */
    private String productType;

    protected BaseStoreProductsWork(StoreCategory category) {
        this.storeCategory = category;
    }

    protected BaseStoreProductsWork(String storeId) {
        this.storeId = storeId;
    }

    public StoreCategory getStoreCategory() {
        return storeCategory;
    }

    /**
     * When a category is present, its store id is returned even if it is null or empty, and the
     * plain storeId is not consulted.
     */
    public String getStoreId() {
        if (storeCategory != null) {
            return storeCategory.getStoreId();
        }

        return storeId;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    @Override
    public void preExecute(Context context, MiladorAPIExecutor api) throws Exception {
        Type entityType = new TypeToken<PackedData<StoreProducts>>() {}.getType();
        api.setEntityType(entityType);

        Map<String, Object> params = new Hashtable<String, Object>();
        if (storeCategory != null && !TextUtils.isEmpty(storeCategory.getStoreId())) {
            params.put("StoreID", storeCategory.getStoreId());
        } else if (!TextUtils.isEmpty(storeId)) {
            params.put("StoreID", storeId);
        } else {
            // The fallback store id is written into storeId and into the category, so later
            // getStoreId calls and later executions of this work reuse it without looking up the
            // selected store again.
            MusicStore store = AppModelHelper.appModelHelper(context).getSelectedMusicStore();
            if (store != null) {
                storeId = store.getId();
                if (getStoreCategory() != null) {
                    getStoreCategory().setStoreId(store.getId());
                }
                params.put("StoreID", store.getId());
            }
        }

        // If no store id is found, params stay empty and the request is sent without StoreID.
        api.setJsonParameters(params);
    }

    @Override
    public StoreProducts onExecuted(Context context, PackedData<StoreProducts> res)
            throws Exception {
        return processData(context, res);
    }

    @Override
    public void beforeCallApi(Context context, RestAPIConfig api, Map<String, Object> params)
            throws Exception {
        Type entityType = new TypeToken<PackedData<StoreProducts>>() {}.getType();
        api.setEntityType(entityType);

        // StoreID comes from the category's store id first, then the constructor's store id, then
        // the currently selected music store.
        if (storeCategory != null && !TextUtils.isEmpty(storeCategory.getStoreId())) {
            params.put("StoreID", storeCategory.getStoreId());
        } else if (!TextUtils.isEmpty(storeId)) {
            params.put("StoreID", storeId);
        } else {
            // Unlike preExecute, this fallback sets only storeId and not the category's store id,
            // so with a category present getStoreId still returns the category's value.
            MusicStore store = AppModelHelper.appModelHelper(context).getSelectedMusicStore();
            if (store != null) {
                storeId = store.getId();
                params.put("StoreID", store.getId());
            }
        }

    }

    /**
     * Shared by onExecuted and onCalled. It returns null when the response or its data is missing,
     * and otherwise returns the response data itself rather than the merged list.
     */
    private StoreProducts processData(Context context, PackedData<StoreProducts> res)
            throws Exception {
        if (res != null && res.getData() != null) {
            // Singles come before packages in the merged list, and either part may be missing.
            ArrayList<ProductV3> allProducts = new ArrayList<ProductV3>();
            if (res.getData().getSingles() != null) {
                allProducts.addAll(res.getData().getSingles());
            }
            if (res.getData().getPackages() != null) {
                allProducts.addAll(res.getData().getPackages());
            }
            ProductHelper helper = ProductHelper.obtain(context);
            helper.syncFeatchUserProductsIfNeed(allProducts);
            // callBatchTasks runs the ProductCountsUpdator as one ORMLite batch on the product
            // DAO, instead of as separate writes.
            GartetorDBHelper.getDatabaseHelper(context)
                    .getProductDao()
                    .callBatchTasks(new ProductCountsUpdator(context, allProducts));

            // The merged products' ids are used to reload their base records from the helper, and
            // the states of those records are then checked.
            ArrayList<String> productIds = new ArrayList<String>(allProducts.size());
            for (ProductV3 entity : allProducts) {
                productIds.add(entity.getProductId());
            }
            helper.checkingProductsState(helper.getBaseProducts(productIds));

            return res.getData();
        } else {
            return null;
        }
    }

    @Override
    public StoreProducts onCalled(Context context, PackedData<StoreProducts> res)
            throws Exception {
        return processData(context, res);
    }

    @Override
    public void handleError(Context context, MusicPlayAlongAPIException ex) {
    }

    /**
     * The constructor is private, so instances come only from StoreCategoryBuilder.build. The
     * setters stay public so that preExecute can fill in the store id later.
     */
    public static final class StoreCategory {
        private String storeId;
        private String productCategoryId;
        private String testCategoryId;
        private String testLevelId;

        private StoreCategory(){};
        
        public String getStoreId() {
            return storeId;
        }
        public void setStoreId(String storeId) {
            this.storeId = storeId;
        }
        public String getProductCategoryId() {
            return productCategoryId;
        }
        public void setProductCategoryId(String productCategoryId) {
            this.productCategoryId = productCategoryId;
        }
        public String getTestCategoryId() {
            return testCategoryId;
        }
        public void setTestCategoryId(String testCategoryId) {
            this.testCategoryId = testCategoryId;
        }
        public String getTestLevelId() {
            return testLevelId;
        }
        public void setTestLevelId(String testLevelId) {
            this.testLevelId = testLevelId;
        }
    }

    public static final class StoreCategoryBuilder {
        private String storeId;
        private String productCategoryId;
        private String testCategoryId;
        private String testLevelId;

        public StoreCategoryBuilder(String storeId) {
            this.storeId = storeId;
        }

        public StoreCategoryBuilder setTestCategoryId(String id) {
            this.testCategoryId = id;
            return this;
        }

        public StoreCategoryBuilder setTestLevelId(String id) {
            this.testLevelId = id;
            return this;
        }

        public StoreCategoryBuilder setProductCategoryId(String id) {
            this.productCategoryId = id;
            return this;
        }

        /**
         * An explicit product category id wins. Otherwise, when both the test category and the
         * test level are set, the id becomes testCategoryId_testLevelId, e.g. "7" and "2" give
         * "7_2"; if either one is missing, the id stays null.
         */
        public StoreCategory build() {
            // The values are copied into locals first, because the fields are cleared below before
            // the category is returned.
            final String storeId = this.storeId;
            final String testCategoryId = this.testCategoryId;
            final String testLevelId = this.testLevelId;
            final String productCategoryId = this.productCategoryId;

            StoreCategory category = new StoreCategory();
            category.setStoreId(storeId);
            category.setTestCategoryId(testCategoryId);
            category.setTestLevelId(testLevelId);
            if (!TextUtils.isEmpty(productCategoryId)) {
                category.setProductCategoryId(productCategoryId);
            } else {
                if (!TextUtils.isEmpty(testCategoryId)
                        && !TextUtils.isEmpty(testLevelId)) {
                    category.setProductCategoryId(testCategoryId
                            + "_" + testLevelId);
                }
            }

            // reset the builder for reuse
            this.storeId = null;
            this.testCategoryId = null;
            this.testLevelId = null;
            this.productCategoryId = null;
            
            return category;
        }
    }
}
