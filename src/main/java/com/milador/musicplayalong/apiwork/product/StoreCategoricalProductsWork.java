/*
 * Loads a store's products for one category, optionally narrowed by exam and level, and keeps a
 * local ordering table for that category. preExecute adds the category filters to the JSON
 * parameters prepared by the base work. onExecuted writes the returned products into
 * category_product rows in reply order. It then discards the server lists and reloads the list for
 * the current product type through GetStoreProductWork on the local data executor. The reloaded
 * list goes into packages for the package type and into singles otherwise.
 */
package com.milador.musicplayalong.apiwork.product;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.CategoryProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.StoreProducts;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 封裝學科檢定程度： StoreCategoricalProductsWork.java
 * 
 */
public class StoreCategoricalProductsWork extends BaseStoreProductsWork {


  public StoreCategoricalProductsWork(StoreCategory storeCategory) {
    super(storeCategory);
  }

  @Override
  public void preExecute(Context context, MiladorAPIExecutor executor) throws Exception {
    super.preExecute(context, executor);
    Map<String, Object> m = executor.getJsonParameters();
    if (m != null && getStoreCategory() != null) {
      // A real exam id is sent as ExamID, the value test sends an empty ExamID, and an empty id
      // sends no ExamID.
      if (!TextUtils.isEmpty(getStoreCategory().getTestCategoryId()) && !"test".equals(getStoreCategory().getTestCategoryId())) {
        m.put("ExamID", getStoreCategory().getTestCategoryId());
      } else if ("test".equals(getStoreCategory().getTestCategoryId())) {
        // test 類別送出空的 ExamID
        m.put("ExamID", "");
      }
      if (!TextUtils.isEmpty(getStoreCategory().getTestLevelId())) {
        m.put("LevelID", getStoreCategory().getTestLevelId());
      }
      if (!TextUtils.isEmpty(getStoreCategory().getProductCategoryId())) {
        m.put("CategoryID", getStoreCategory().getProductCategoryId());
      }
    }
    // The map is written back even when it is null or unchanged.
    executor.setJsonParameters(m);
  }

  @Override
  public StoreProducts onExecuted(Context context, PackedData<StoreProducts> executedValue) throws Exception {
    StoreProducts data = super.onExecuted(context, executedValue);
    // Local rows are rewritten only when the reply has at least one list and a category is set.
    if (data != null && (data.getPackages() != null || data.getSingles() != null) && getStoreCategory() != null) {
      String cateId = getStoreCategory().getProductCategoryId();
      // 同步資料到CategoryProduct
      List<ProductV3> all = new ArrayList<ProductV3>();
      if (data.getSingles() != null) {
        all.addAll(data.getSingles());
      }
      if (data.getPackages() != null) {
        all.addAll(data.getPackages());
      }
      GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
      RuntimeExceptionDao<CategoryProductTable, String> dao = dbHelper.getRuntimeExceptionDao(CategoryProductTable.class);
      DeleteBuilder<CategoryProductTable, String> db = dao.deleteBuilder();
      // Clears only this category's rows for this store, so other categories and stores keep their
      // order.
      db.where().eq("category_id", cateId).and().eq("store_id", getStoreCategory().getStoreId());
      db.delete();
      int count = all.size();
      // Orders start at 1 with singles first. For example, 2 singles and 1 package give orders 1,
      // 2, 3.
      for (int i = 0; i < count; i++) {
        CategoryProductTable cpt = new CategoryProductTable();
        cpt.setProductId(all.get(i).getProductId());
        cpt.setCategoryId(cateId);
        cpt.setOrder(i + 1);
        cpt.setStoreId(getStoreCategory().getStoreId());
        dao.create(cpt);
      }
      // 由本地資料重新載入此類別的商品清單
      data.setPackages(null);
      data.setSingles(null);
      GetStoreProductWork work = new GetStoreProductWork(getStoreCategory());
      work.setProductType(getProductType());
      LocalDataExecutor executor = ExecutorUtils.dataExecutor(context.getApplicationContext());
      executor.setExecutionHandler(work);
      // execute returns the reloaded list directly, and it is cast to a product list.
      List<ProductV3> list = (List<ProductV3>) executor.execute();
      if (list != null) {
        if (ProductV3.TYPE_PACKAGE.equals(getProductType())) {
          data.setPackages(list);
        } else {
          data.setSingles(list);
        }
      }
    }
    return data;
  }
}
