/*
 * Fetches a store's special-zone content (banners, single products and packaged products) and
 * mirrors it into the local database. beforeCallApi sends the store id. onCalled replaces the
 * store's banner rows, refreshes each product list through ProductHelper, swaps the server objects
 * for locally cached detail objects, and then rewrites the special_product ordering rows. An empty
 * store id skips the ordering writes but still returns the refreshed lists. If a non-empty list
 * cannot be matched one to one with cached products, the whole result is dropped as null.
 */
package com.milador.musicplayalong.apiwork.product;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.PackedSpecial;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.SpecialBanner;
import com.milador.musicplayalong.common.appmodel.entity3.SpecialProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.UserInterest;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 取得所有的付費專區產品
 * 
 */
public class SpecialAllWork implements ApiWorkV3<PackedSpecial> {

  /**
   * Store whose banner and ordering rows are replaced; it is also sent as StoreID.
   */
  private String storeId;

  public SpecialAllWork(String storeId) {
    this.storeId = storeId;
  }

  @Override
  public void beforeCallApi(Context context, RestAPIConfig cfg, Map<String, Object> params) throws Exception {

    Type retType = new TypeToken<PackedData<PackedSpecial>>() {
    }.getType();
    cfg.setEntityType(retType);
    params.put("StoreID", storeId);
  }

  @Override
  public PackedSpecial onCalled(Context ctx, PackedData<PackedSpecial> packed) throws Exception {
    GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(ctx);
    RuntimeExceptionDao<SpecialProductTable, String> sptDao = dbHelper.getRuntimeExceptionDao(SpecialProductTable.class);
    PackedSpecial ret = null;
    // ret is assigned inside the condition, so a null envelope or null data returns null without
    // writing to the database.
    if ((packed != null) && ((ret = packed.getData()) != null)) {
      // Banners are written before the product checks, so they stay saved even if a later size
      // mismatch returns null.
      this.onBanner(ctx, ret.getBannders());
      Map<String, ProductV3> singlesSet = this.onProduct(ctx, ret.getSingles());
      if (ret.getSingles() != null && !ret.getSingles().isEmpty()) {
        // Each product id must map to exactly one cached product. For example, 3 singles with only
        // 2 found locally, or 3 singles where two share an id, give a map of size 2, and the whole
        // result becomes null.
        if (singlesSet == null || singlesSet.size() != ret.getSingles().size())
          return null;
        List<ProductV3> newSingles = new ArrayList<ProductV3>();
        // Rebuilds the list in server order, replacing each entry with its cached detail object.
        for (ProductV3 p : ret.getSingles()) {
          newSingles.add(singlesSet.get(p.getProductId()));
        }
        ret.setSingles(newSingles);
      }
      Map<String, ProductV3> packagedsSet = this.onProduct(ctx, ret.getPackageds());
      if (ret.getPackageds() != null && !ret.getPackageds().isEmpty()) {
        if (packagedsSet == null || packagedsSet.size() != ret.getPackageds().size())
          return null;
        List<ProductV3> newPackageds = new ArrayList<ProductV3>();
        for (ProductV3 p : ret.getPackageds()) {
          newPackageds.add(packagedsSet.get(p.getProductId()));
        }
        ret.setPackageds(newPackageds);
      }
      // 儲存排序對應
      if (!TextUtils.isEmpty(storeId)) {
        // 先清除專區/排序關聯
        StringBuffer buf = new StringBuffer();
        // This store's old ordering rows are deleted first so that only the rows created below
        // describe its order.
        buf.append("delete from ").append("special_product").append(" where ").append("spec_store_id").append(" = ? ");
        sptDao.executeRaw(buf.toString(), storeId);
        // 合併所有包補和單課程到一個列表
        ArrayList<ProductV3> allProducts = new ArrayList<ProductV3>();
        if (ret.getSingles() != null) {
          allProducts.addAll(ret.getSingles());
        }
        if (ret.getPackageds() != null) {
          allProducts.addAll(ret.getPackageds());
        }
        // 儲存新資料
        int count = allProducts.size();
        // Orders are 1-based and run through singles, then packageds. For example, 2 singles and 3
        // packageds get orders 1, 2 and 3, 4, 5.
        for (int i = 0; i < count; i++) {
          SpecialProductTable sp = new SpecialProductTable();
          sp.setStoreId(storeId);
          sp.setOrder(i + 1);
          sp.setProductId(allProducts.get(i).getProductId());
          sptDao.create(sp);
        }
        ProductHelper productHelper = ProductHelper.obtain(ctx.getApplicationContext());
        productHelper.checkingProductsState(allProducts);
      }
    }

    return ret;
  }

  /**
   * Replaces a store's banner rows only when there is at least one banner and a store id; a null
   * or empty list leaves the old banners in place. Null entries are skipped, and each saved banner
   * is stamped with the store id.
   */
  private void onBanner(Context context, List<SpecialBanner> banners) {
    GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
    RuntimeExceptionDao<SpecialBanner, Integer> dao = dbHelper.getRuntimeExceptionDao(SpecialBanner.class);
    if (banners != null && !banners.isEmpty() && !TextUtils.isEmpty(storeId)) {
      // 清除舊資料
      StringBuffer buf = new StringBuffer();
      buf.append("delete from ").append("special_banner").append(" where ").append("spec_banner_store_id").append(" = ? ");
      dao.executeRaw(buf.toString(), storeId);
      // 儲存新資料
      for (SpecialBanner sb : banners) {
        if (sb == null)
          continue;
        sb.setStoreId(storeId);
        dao.create(sb);
      }
    }
  }

  /**
   * Returns null for a null or empty list. Otherwise it asks ProductHelper to sync the products
   * and updates counts in one batch task. It then loads cached detail products by id into a
   * LinkedHashMap keyed by product id, attaching user interests to each one.
   */
  private Map<String, ProductV3> onProduct(Context context, List<ProductV3> products) {
    if (products == null || products.isEmpty())
      return null;
    ProductHelper productHelper = ProductHelper.obtain(context);
    try {
      // A failed sync is only printed, and the method goes on with whatever is cached.
      productHelper.syncFeatchUserProductsIfNeed(products);
    } catch (Exception e) {
      e.printStackTrace();
    }

    GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
    RuntimeExceptionDao<ProductV3, String> dao = dbHelper.getProductDao();
    dao.callBatchTasks(new ProductCountsUpdator(context, products));
    ArrayList<String> ids = new ArrayList<String>();
    for (ProductV3 p : products) {
      if (p == null)
        continue;
      ids.add(p.getProductId());
    }
    // Null entries were skipped when collecting ids, so the map can come out smaller than the
    // input list.
    List<ProductV3> cachedData = productHelper.getDetailProducts(ids);
    Map<String, ProductV3> ret = new LinkedHashMap<String, ProductV3>();
    for (ProductV3 p : cachedData) {
      if (p == null)
        continue;
      // 關聯類別
      updateUserInterestList(p, dbHelper);
      ret.put(p.getProductId(), p);
    }
    return ret;
  }

  /**
   * Sets on the product the UserInterest rows whose interest_id is one of its category ids. A
   * product with empty category ids, or a failed query, keeps its interests as they were.
   */
  private ProductV3 updateUserInterestList(ProductV3 product, GartetorDBHelper dbHelper) {
    if (!TextUtils.isEmpty(product.getCategoryIds())) {
      RuntimeExceptionDao<UserInterest, String> uDao = dbHelper.getUserInterestDao();
      QueryBuilder<UserInterest, String> uqb = uDao.queryBuilder();
      try {
        uqb.where().in("interest_id", new ArrayList<String>(product.getCategoryIdsList()));
        product.setUserInterests(uqb.query());
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }
    return product;
  }

}
