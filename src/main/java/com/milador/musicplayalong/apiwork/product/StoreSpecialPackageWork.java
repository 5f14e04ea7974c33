/*
 * Fetches a store's recommended package list through the base store work and records its order
 * locally under the fixed category special_package. The store's existing special_package rows are
 * deleted, and one row per package is created with a 1-based order. The returned packages are then
 * replaced by ProductHelper's base products for the same ids, while singles pass through
 * unchanged.
 */
package com.milador.musicplayalong.apiwork.product;

import android.content.Context;

import com.milador.lib.model.api.PackedData;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.CategoryProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.StoreProducts;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * 取得商家下所有的特別推薦的包補課程清單
 * 
 */
public class StoreSpecialPackageWork extends BaseStoreProductsWork {

  public StoreSpecialPackageWork(String storeId) {
    super(storeId);
  }

  @Override
  public StoreProducts onCalled(Context ctx, PackedData<StoreProducts> packed) throws Exception {
    StoreProducts sp = super.onCalled(ctx, packed);

    // A reply with no package list skips the database entirely and keeps the old rows.
    if (sp != null && sp.getPackages() != null) {
      List<ProductV3> packages = sp.getPackages();
      GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(ctx);
      RuntimeExceptionDao<CategoryProductTable, String> dao = dbHelper.getRuntimeExceptionDao(CategoryProductTable.class);
      DeleteBuilder<CategoryProductTable, String> db = dao.deleteBuilder();
      // Clears only this store's special_package rows before rewriting them.
      db.where().eq("category_id", "special_package").and().eq("store_id", this.getStoreId());
      db.delete();
      ArrayList<String> ids = new ArrayList<String>(packages.size());
      int count = packages.size();
      for (int i = 0; i < count; i++) {
        CategoryProductTable cpt = new CategoryProductTable();
        cpt.setProductId(packages.get(i).getProductId());
        cpt.setCategoryId("special_package");
        // The first package gets order 1, so three packages are stored as 1, 2, 3 in reply order.
        cpt.setOrder(i + 1);
        cpt.setStoreId(this.getStoreId());
        dao.create(cpt);
        ids.add(cpt.getProductId());
      }
      ProductHelper productHelper = ProductHelper.obtain(ctx);
      // The server objects are swapped for base products looked up by the collected ids.
      sp.setPackages(productHelper.getBaseProducts(ids));
    }
    return sp;
  }
}
