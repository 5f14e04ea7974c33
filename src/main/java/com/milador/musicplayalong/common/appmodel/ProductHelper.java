/*
 * Reads and writes the local ORMLite product cache and connects it to the server API. Server lists
 * of ProductV3 come in through the syncCache methods, which build tag JSON and insert or update
 * rows inside batch tasks. The read methods then build base, detail or player views by joining
 * scores, MP3s, score mappings, user interests and instrument icons. A separate download table
 * holds a numeric status and a progress value per product, and checkingProductsState combines that
 * table with ownership, received and price data to set each product's prod_status. Three DAO
 * fields are filled only by checkingProductsState and are shared with its two private helpers, so
 * those helpers must run after it sets them.
 */
package com.milador.musicplayalong.common.appmodel;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.utility.ErrorUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.api.ApiWorkerV3;
import com.milador.musicplayalong.apiwork.product.MusicFilesDownloadWork;
import com.milador.musicplayalong.apiwork.product.ProductDetailWork;
import com.milador.musicplayalong.common.appmodel.entity3.CategoryTag;
import com.milador.musicplayalong.common.appmodel.entity3.DownloadingProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.FavoriteProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.MusicFiles;
import com.milador.musicplayalong.common.appmodel.entity3.MusicMp3V3;
import com.milador.musicplayalong.common.appmodel.entity3.MusicScore;
import com.milador.musicplayalong.common.appmodel.entity3.MusicScoreMappingV3;
import com.milador.musicplayalong.common.appmodel.entity3.PlayerInstrumentTable;
import com.milador.musicplayalong.common.appmodel.entity3.PlaylistProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.ReceiveProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.UserInterest;
import com.milador.musicplayalong.common.appmodel.entity3.UserProductTable;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.milador.musicplayalong.service.TrialProductFilesDeleteService;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance wraps only a Context. Every method fetches its DAOs from GartetorDBHelper again,
 * except the three DAO fields, which checkingProductsState reassigns on every call before its
 * helpers read them.
 */
public class ProductHelper {
    /**
     * 此產品所屬的ReceiveProductTable
     */
    private RuntimeExceptionDao<ReceiveProductTable, String> receiveProdDao;
    /**
     * 使用者購買的產品列表Table
     */
    private RuntimeExceptionDao<UserProductTable, String> usrProdDao;
    /**
     * 產品資料表
     */
    private RuntimeExceptionDao<ProductV3, String> prodDao;
    // 現在的context
    private Context context;

    /**
     * The constructor is private so callers go through obtain. The stored context serves the DB
     * helper, directory and API calls that take no Context argument.
     */
    private ProductHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns a new helper on every call; no instance is cached or shared between callers.
     */
    public static final ProductHelper obtain(Context context) {
        return new ProductHelper(context);
    }

    /**
     * 更新ProductV3的下列資訊 : prod_cate_tag_json, prod_vip_product，不存在的產品則新建
     */
    public List<ProductV3> syncCacheSpecialPageProduct(Context context, final List<ProductV3> data) {
        // Null or empty input returns a new empty list rather than null, so callers can iterate
        // the result directly.
        if (data == null || data.isEmpty()) return new ArrayList<ProductV3>(0);
        GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
        final RuntimeExceptionDao<ProductV3, String> pDao = dbHelper.getProductDao();
        String tagJson;
        int size = data == null ? 0 : data.size();
        // Tag JSON is built before the batch starts and set on each product in place, so the same
        // objects are both written and returned. A null or empty tag list yields "[]", which is
        // not empty, so the category JSON is set to an empty array rather than left as it was.
        for (int i = 0; i < size; i++) {
            ProductV3 product = data.get(i);
            if (product == null || TextUtils.isEmpty(product.getProductId()))
                continue;
            tagJson = syncGenerateProductTagListJson(product.getTagList());
            if (!TextUtils.isEmpty(tagJson))
                product.setCategoryTagJson(tagJson);
        }
        // callBatchTasks runs the whole loop as one ORMLite batch. The callable returns the input
        // list, which becomes the method's result, and an exception thrown inside it reaches the
        // caller as the RuntimeException that RuntimeExceptionDao throws.
        return pDao.callBatchTasks(new Callable<List<ProductV3>>() {
            @Override
            public List<ProductV3> call() throws Exception {
                // One builder serves every row, so reset must clear the previous product's columns
                // and where clause before each update.
                UpdateBuilder<ProductV3, String> builder = pDao.updateBuilder();
                for (ProductV3 product : data) {
                    if (product == null || TextUtils.isEmpty(product.getProductId()))
                        continue;
                    // An existing row gets only the tag JSON and the VIP flag, so ownership,
                    // download status and other local columns stay as they are. An unknown ID is
                    // inserted with every field.
                    if (pDao.idExists(product.getProductId())) {
                        builder.reset();
                        builder.updateColumnValue("prod_cate_tag_json", product.getCategoryTagJson());
                        builder.updateColumnValue("prod_vip_product", product.getVipProduct());
                        builder.where().idEq(product.getProductId());
                        builder.update();
                    } else {
                        pDao.create(product);
                    }
                }
                return data;
            }
        });
    }

    /**
     * 更新ProductV3的下列資訊 : prod_cate_tag_json，不存在的產品則新建
     */
    public List<ProductV3> syncCacheListPageProduct(Context context, final List<ProductV3> data) {
        // Works like the special-page sync, except that an existing row only has
        // prod_cate_tag_json changed, so a list-page payload leaves the stored VIP flag unchanged.
        if (data == null || data.isEmpty()) return new ArrayList<ProductV3>(0);
        GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
        final RuntimeExceptionDao<ProductV3, String> pDao = dbHelper.getProductDao();
        String tagJson;
        int size = data == null ? 0 : data.size();
        for (int i = 0; i < size; i++) {
            ProductV3 product = data.get(i);
            if (product == null || TextUtils.isEmpty(product.getProductId()))
                continue;
            tagJson = syncGenerateProductTagListJson(product.getTagList());
            if (!TextUtils.isEmpty(tagJson))
                product.setCategoryTagJson(tagJson);
        }
        return pDao.callBatchTasks(new Callable<List<ProductV3>>() {
            @Override
            public List<ProductV3> call() throws Exception {
                for (ProductV3 product : data) {
                    if (product == null || TextUtils.isEmpty(product.getProductId()))
                        continue;
                    // A new builder is made for each product, so no column or where clause carries
                    // over from one iteration to the next.
                    UpdateBuilder<ProductV3, String> builder = pDao.updateBuilder();
                    if (pDao.idExists(product.getProductId())) {
                        builder.reset();
                        builder.updateColumnValue("prod_cate_tag_json", product.getCategoryTagJson());
                        builder.where().idEq(product.getProductId());
                        builder.update();
                    } else {
                        pDao.create(product);
                    }
                }
                return data;
            }
        });
    }

    /**
     * Turns each non-null tag into an object with Name, Color, BgColor and BorderColor keys. A tag
     * whose put throws JSONException is left out. The result is never null: two tags give a
     * two-element array, and null gives "[]".
     */
    private String syncGenerateProductTagListJson(List<CategoryTag> tags) {
        JSONArray json = new JSONArray();
        int length = tags == null ? 0 : tags.size();
        for (int i = 0; i < length; i++) {
            CategoryTag tag = tags.get(i);
            if (tag == null) continue;
            JSONObject object = new JSONObject();
            try {
                object.put("Name", tag.getName());
                object.put("Color", tag.getHexColor());
                object.put("BgColor", tag.getBgColor());
                object.put("BorderColor", tag.getBorderColor());
                json.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json.toString();
    }

    /**
     * 更新<b>最後一次取得user包含購買產品的Date</b><br><br>
     * <p/>
     * 更新/写入Product資料表的下列資訊 :<br>
     * 產品資料 prod_type,prod_cover,prod_share_url,prod_title,prod_sub_title,<br>
     * 使用者持有 prod_users = 1,<br>
     * 購買資料 prod_purchase_date, prod_single_ids<br>
     * 訂閱資料 prod_usr_subscribed = 1, prod_subscribe_expire<br><br>
     * <p/>
     * <b>以下資訊只能寫入新建ProductV3，程式會過濾</b>：<br>
     * 產品資料 prod_artist_hdr, prod_package_hdr, prod_artist, prod_vip_product<br>
     * Solo&Acc icon,
     */
    public List<ProductV3> syncCacheSimpleProductDetail(Context context, final List<ProductV3> data) {
        // Null or empty input gives an empty list, and neither the preference nor any table is
        // touched.
        if (data == null || data.isEmpty()) return new ArrayList<ProductV3>(0);
        final GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
        final RuntimeExceptionDao<ProductV3, String> pDao = dbHelper.getProductDao();
        return pDao.callBatchTasks(new Callable<List<ProductV3>>() {
            @Override
            public List<ProductV3> call() throws Exception {
                // The latest purchase time starts from the stored preference and is raised by any
                // newer purchase date in the batch. It is written back once, after the loop.
                SharedPrefManager manager = SharedPrefManager.shared();
                Date lastPurchasedDate = new Date(manager.getLastUserProductDataTime());
                RuntimeExceptionDao<PlayerInstrumentTable, String> piDao = dbHelper.getPlayerInstrumentDao();
                UpdateBuilder<ProductV3, String> builder = pDao.updateBuilder();
                for (ProductV3 product : data) {
                    if (product == null || TextUtils.isEmpty(product.getProductId()))
                        continue;
                    // Existing and new rows both feed the latest-purchase maximum; they differ
                    // only in what gets written.
                    if (pDao.idExists(product.getProductId())) {
                        //已經存在的資料只需要更新部分資訊
                        if (!TextUtils.isEmpty(product.getPurchaseDate())) {
                            // Example: a stored time T and products bought at T-1 and T+5 leave
                            // T+5 as the value saved after the loop.
                            long datetimeMillis = GartetorUtils.dateConvertToDateTimeLong(ProductHelper.this.context, product.getPurchaseDate());
                            Date pDate = new Date(datetimeMillis);
                            if (lastPurchasedDate == null || pDate.compareTo(lastPurchasedDate) > 0)
                                lastPurchasedDate = pDate;
                        }
                        // An existing row receives only the partial column set, so the cached
                        // artist, package header and VIP data survive.
                        executeUpdateSimpleProductDetail(builder, product);
                    } else {
                        //新建資料
                        if (!TextUtils.isEmpty(product.getPurchaseDate())) {
                            long datetimeMillis = GartetorUtils.dateConvertToDateTimeLong(ProductHelper.this.context, product.getPurchaseDate());
                            Date pDate = new Date(datetimeMillis);
                            if (lastPurchasedDate == null || pDate.compareTo(lastPurchasedDate) > 0)
                                lastPurchasedDate = pDate;
                        }
                        // For a single without stored icons, the solo icon URI comes from the
                        // PlayerInstrumentTable row of the first solo instrument ID, and the
                        // accompaniment icon from the row of the accompaniment ID. A missing row
                        // leaves that icon empty.
                        if (product.isSingle()) {
                            if (TextUtils.isEmpty(product.getSoloIcon()) && !TextUtils.isEmpty(product.getItemSolo())) {
                                PlayerInstrumentTable plt = piDao.queryForId(product.getItemSoloArray()[0]);
                                if (plt != null)
                                    product.setSoloIcon(plt.getFileUriString());
                            }
                            if (TextUtils.isEmpty(product.getAccIcon()) && !TextUtils.isEmpty(product.getItemAcc())) {
                                PlayerInstrumentTable plt = piDao.queryForId(product.getItemAcc());
                                if (plt != null)
                                    product.setAccIcon(plt.getFileUriString());
                            }
                        }
                        // Existence is checked again before the insert; if the ID is present by
                        // now, the same partial update used for existing rows is applied instead
                        // of create.
                        if (!pDao.idExists(product.getProductId()))
                            pDao.create(product);
                        else {
                            executeUpdateSimpleProductDetail(builder, product);
                        }
                    }
                }
                // Only a positive time is saved, so when the preference is zero and no product has
                // a purchase date, nothing is written.
                if (lastPurchasedDate != null && lastPurchasedDate.getTime() > 0)
                    manager.setLastUserProductDataTime(lastPurchasedDate.getTime());
                return data;
            }
        });
    }

    /*
     * 更新/写入Product資料表的下列資訊 :<br> 產品資料
     * prod_type,prod_cover,prod_share_url,prod_title,prod_sub_title,<br>
     * 使用者持有 prod_users = 1,<br>
     * 購買資料 prod_purchase_date, prod_single_ids<br>
     * 訂閱資料 prod_usr_subscribed = 1, prod_subscribe_expire<br><br>
     */
    private void executeUpdateSimpleProductDetail(UpdateBuilder<ProductV3, String> builder, ProductV3 product) throws Exception {
        // Clears the columns and where clause left by the previous product, since callers pass one
        // shared builder for a whole batch.
        builder.reset();
        // Type, cover, share URL, title and subtitle are always overwritten; the three text fields
        // pass through GartetorUtils.getEscapedString before they are stored.
        builder.updateColumnValue("prod_type", product.getProductType());
        builder.updateColumnValue("prod_cover", product.getCover());
        builder.updateColumnValue("prod_share_url", GartetorUtils.getEscapedString(product.getShareUrl()));
        builder.updateColumnValue("prod_title", GartetorUtils.getEscapedString(product.getTitle()));
        builder.updateColumnValue("prod_sub_title", GartetorUtils.getEscapedString(product.getSubTitle()));
        // The users and subscribed columns are written only when the value is "1". A payload with
        // any other value leaves the stored column as it was, so a partial response does not clear
        // local ownership or subscription.
        if ("1".equals(product.getUsers())) {
            builder.updateColumnValue("prod_users", product.getUsers());
        }
        if (!TextUtils.isEmpty(product.getPurchaseDate())) {
            builder.updateColumnValue("prod_purchase_date", product.getPurchaseDate());
        }
        // Single IDs are written only for packages, matching how getDetailProduct and
        // getPackagesBySingle read that column only for packages.
        if (product.isPackage() && !TextUtils.isEmpty(product.getSingleIds())) {
            builder.updateColumnValue("prod_single_ids", product.getSingleIds());
        }
        if ("1".equals(product.getUserSubscribed())) {
            builder.updateColumnValue("prod_usr_subscribed", product.getUserSubscribed());
        }
        if (!TextUtils.isEmpty(product.getSubscribeExpireDate())) {
            builder.updateColumnValue("prod_subscribe_expire", product.getSubscribeExpireDate());
        }
        // The price label is written on every call, even when the incoming value is empty.
        builder.updateColumnValue("prod_price_lab", product.getPriceLabel());
        builder.where().idEq(product.getProductId());
        builder.update();
    }

    /**
     * 更新/写入Product資料表的下列資訊 : 所有ProductV3欄位
     */
    public List<ProductV3> syncCacheFullProductDetail(Context context, final List<ProductV3> data) {
        // Null or empty input returns an empty list without opening a batch.
        if (data == null || data.isEmpty()) return new ArrayList<ProductV3>(0);
        final GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
        final RuntimeExceptionDao<ProductV3, String> pDao = dbHelper.getProductDao();
        String tagJson;
        int size = data == null ? 0 : data.size();
        for (int i = 0; i < size; i++) {
            ProductV3 product = data.get(i);
            if (product == null || TextUtils.isEmpty(product.getProductId()))
                continue;
            tagJson = syncGenerateProductTagListJson(product.getTagList());
            if (!TextUtils.isEmpty(tagJson))
                product.setCategoryTagJson(tagJson);
        }
        // Unlike the simple sync, this path writes every mapped field of the incoming objects and
        // does not touch the purchase-time preference.
        return pDao.callBatchTasks(new Callable<List<ProductV3>>() {
            @Override
            public List<ProductV3> call() throws Exception {
                RuntimeExceptionDao<PlayerInstrumentTable, String> piDao = dbHelper.getPlayerInstrumentDao();
                for (ProductV3 product : data) {
                    if (product == null || TextUtils.isEmpty(product.getProductId()))
                        continue;
                    // pDao.update writes every mapped field, so whatever the incoming object holds
                    // replaces the whole stored row, including local columns.
                    if (pDao.idExists(product.getProductId())) {
                        pDao.update(product);
                    } else {
                        if (product.isSingle()) {
                            if (TextUtils.isEmpty(product.getSoloIcon()) && !TextUtils.isEmpty(product.getItemSolo())) {
                                PlayerInstrumentTable plt = piDao.queryForId(product.getItemSoloArray()[0]);
                                if (plt != null)
                                    product.setSoloIcon(plt.getFileUriString());
                            }
                            if (TextUtils.isEmpty(product.getAccIcon()) && !TextUtils.isEmpty(product.getItemAcc())) {
                                PlayerInstrumentTable plt = piDao.queryForId(product.getItemAcc());
                                if (plt != null)
                                    product.setAccIcon(plt.getFileUriString());
                            }
                        }
                        // Existence is checked again before the insert; if the ID is present by
                        // now, the whole object is written with update instead of create.
                        if (!pDao.idExists(product.getProductId()))
                            pDao.create(product);
                        else {
                            pDao.update(product);
                        }
                    }
                }
                return data;
            }
        });
    }

    /*
     * 取得商品檔案暫存目錄
     */
    public File getProductDirectory(String productID, String productType) {
        // Packages and other product types resolve to different base folders through
        // GartetorUtils. The File is only described here and not created, unlike the trial
        // directory.
        File file;
        if (ProductV3.TYPE_PACKAGE.equals(productType)) {
            file = new File(GartetorUtils.getPackageDir(context, productID));
        } else {
            file = new File(GartetorUtils.getProductDir(context, productID));
        }
        return file;
    }

    /*
     * 取得免費試奏商品暫存目錄
     */
    public File getTrialProductDirectory(String productID) {
        File tmpfile;
        String productDir = GartetorUtils.getProductDir(context);
        // Trial files live in a trial subfolder of the product directory, named by product ID, for
        // example <productDir>/trial/<id>. The folder is created on first request.
        tmpfile = new File(productDir + File.separator + "trial" + File.separator + productID);
        if (!tmpfile.exists()) tmpfile.mkdirs();
        return tmpfile;
    }

    /**
     * 這個只能讀單個商品
     * 這個只能讀到基本商品資料
     */
    public ProductV3 getBaseProduct(String productID) {
        // Returns null for an empty ID or when no row has that ID.
        ProductV3 product = null;
        if (!TextUtils.isEmpty(productID)) {
            GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
            RuntimeExceptionDao<ProductV3, String> productDao = dbHelper.getProductDao();
            product = productDao.queryForId(productID);
            if (product != null) {
                // The solo icon is set only on the returned object and not saved back, so each
                // read repeats the instrument lookup while the column stays empty.
                if (product.isSingle() && TextUtils.isEmpty(product.getSoloIcon()) &&
                        !TextUtils.isEmpty(product.getItemSolo())) {
                    String[] soloIDs = product.getItemSoloArray();
                    RuntimeExceptionDao<PlayerInstrumentTable, String> playerDao = dbHelper.getPlayerInstrumentDao();
                    PlayerInstrumentTable table = playerDao.queryForId(soloIDs[0]);
                    if (table != null)
                        product.setSoloIcon(table.getFileUriString());
                }
                //搜尋產品的使用者興趣設定
                if (!TextUtils.isEmpty(product.getCategoryIds())) {
                    // The product's category IDs select matching UserInterest rows by interest_id.
                    // A SQLException is printed and leaves the interests unset, but the product is
                    // still returned.
                    RuntimeExceptionDao<UserInterest, String> interestDao = dbHelper.getUserInterestDao();
                    QueryBuilder<UserInterest, String> builder = interestDao.queryBuilder();
                    try {
                        builder.where().in("interest_id", new ArrayList<String>(product.getCategoryIdsList()));
                        product.setUserInterests(builder.query());
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return product;
    }

    /*
     * 檢查產品的favorite標記
     */
    public boolean checkIsFavorite(String productID) {
        // Loads every favorite product ID into memory and then tests membership, so the cost grows
        // with the size of the favorites table.
        ArrayList<String> favList = new ArrayList<String>();
        GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
        RuntimeExceptionDao<FavoriteProductTable, String> fDao = dbHelper.getfavoriteProductDao();
        Iterator<FavoriteProductTable> it = fDao.iterator();
        while (it.hasNext()) {
            favList.add(it.next().getProductId());
        }
        return favList.contains(productID);
    }

    /*
     * 取得僅含基本設定資料的產品列表(不include樂譜與歌曲資訊)
     */
    public List<ProductV3> getBaseProducts(ArrayList<String> productIDs) {
        // The overloads pass null to mean any product type and 0 to mean no row limit.
        return getBaseProducts(productIDs, null, 0);
    }

    public List<ProductV3> getBaseProducts(ArrayList<String> productIDs, String productType) {
        return getBaseProducts(productIDs, productType, 0);
    }

    public List<ProductV3> getBaseProducts(ArrayList<String> productIDs, int limit) {
        return getBaseProducts(productIDs, null, limit);
    }

    /**
     * 回傳基本產品資料
     *
     * @param productType 如果不指定就是null
     * @param productIDs  產品ID
     * @param limit       如果不指定就是0
     */
    public List<ProductV3> getBaseProducts(ArrayList<String> productIDs, String productType, int limit) {
        // Returns null, not an empty list, for null or empty IDs and on a SQL error; an empty
        // query result is returned as it is.
        if (productIDs == null || productIDs.isEmpty()) return null;
        GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
        RuntimeExceptionDao<ProductV3, String> productDao = dbHelper.getProductDao();
        QueryBuilder<ProductV3, String> builder = productDao.queryBuilder();
        List<ProductV3> products = null;
        try {
            //只要ProductId限制的資料
            Where<ProductV3, String> where = builder.where();
            where.in("prod_id", productIDs);
            // The type filter and the limit are added only when given, so the query always filters
            // by ID and optionally by type.
            if (!TextUtils.isEmpty(productType)) {
                where.and().eq("prod_type", productType);
            }
            if (limit > 0) {
                builder.limit((long) limit);
            }
            PreparedQuery<ProductV3> query = builder.prepare();
            products = productDao.query(query);

        } catch (SQLException e1) {
            e1.printStackTrace();
            return null;
        }
        // Each returned product gets its user interests by a separate query; a failure on one
        // product leaves only that product's interests unset.
        if (products != null) {
            RuntimeExceptionDao<UserInterest, String> interestDao = dbHelper.getUserInterestDao();
            for (ProductV3 product : products) {
                if (product == null) continue;
                if (!TextUtils.isEmpty(product.getCategoryIds())) {
                    QueryBuilder<UserInterest, String> builder1 = interestDao.queryBuilder();
                    try {
                        builder1.where().in("interest_id", new ArrayList<String>(product.getCategoryIdsList()));
                        product.setUserInterests(builder1.query());
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return products;
    }

    /**
     * 讀單個商品的完整資料
     */
    public ProductV3 getDetailProduct(String productID) {
        // Looks up both DAOs once and delegates; getDetailProducts reuses the same DAOs across
        // many IDs.
        GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
        RuntimeExceptionDao<ProductV3, String> productDao = dbHelper.getProductDao();
        RuntimeExceptionDao<MusicScore, String> scoreDao = dbHelper.getMusicScoreDao();
        return getDetailProduct(productID, productDao, scoreDao);
    }

    private ProductV3 getDetailProduct
            (String productID, RuntimeExceptionDao<ProductV3, String> productDao, RuntimeExceptionDao<MusicScore, String> scoreDao) {
        // Starts from the base product, with its icon and interests, and returns null when the
        // product is unknown or a DAO is missing.
        ProductV3 product = getBaseProduct(productID);
        if (product == null || productDao == null || scoreDao == null) return null;
        List<ProductV3> singles = null;
        List<MusicScore> musicScores = null;
        // For a package, its singles are loaded by the IDs it stores and sorted by title,
        // ascending. Each single gets all of its score rows, preview or not. Any SQLException sets
        // the whole singles list to null.
        if (product.isPackage()) {
            QueryBuilder<ProductV3, String> builder = productDao.queryBuilder();
            try {
                builder.where().in("prod_id", product.getSingleIdsList());
                builder.orderBy("prod_title", true);
                singles = builder.query();
                if (singles != null && !singles.isEmpty()) {
                    QueryBuilder<MusicScore, String> scoreBuilder;
                    for (ProductV3 single : singles) {
                        if (single == null) continue;
                        scoreBuilder = scoreDao.queryBuilder();
                        Where<MusicScore, String> scoreWhere = scoreBuilder.where();
                        scoreWhere.eq("score_product_id", single.getProductId());
                        PreparedQuery<MusicScore> query = scoreBuilder.prepare();
                        List<MusicScore> scoreList = scoreDao.query(query);
                        single.setMusicScores(scoreList);
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
                singles = null;
            }
            product.setSingles(singles);
        }
        // The product's own scores are limited to preview rows. clearMusicInfo never deletes
        // those, so detail views still have scores after the downloaded files are cleared.
        if (scoreDao != null) {
            QueryBuilder<MusicScore, String> scoreBuilder = scoreDao.queryBuilder();
            try {
                Where<MusicScore, String> scoreWhere = scoreBuilder.where();
                scoreWhere.eq("score_product_id", product.getProductId()).and().eq("score_preview", true);
                PreparedQuery<MusicScore> query = scoreBuilder.prepare();
                musicScores = scoreDao.query(query);
            } catch (SQLException e) {
                e.printStackTrace();
                musicScores = null;
            }
            product.setMusicScores(musicScores);
        }
        return product;
    }

    /**
     * 需要未購(or沒有在訂閱名單的)商品的preview 使用
     */
    public List<ProductV3> getDetailProducts(ArrayList<String> productIDs) {
        // IDs that resolve to null are skipped, so the result can be shorter than the input while
        // keeping the input order.
        List<ProductV3> products = new ArrayList<ProductV3>();
        ProductV3 product;
        GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
        RuntimeExceptionDao<ProductV3, String> productDao = dbHelper.getProductDao();
        RuntimeExceptionDao<MusicScore, String> scoreDao = dbHelper.getMusicScoreDao();
        for (String productID : productIDs) {
            product = getDetailProduct(productID, productDao, scoreDao);
            if (product != null)
                products.add(product);
        }
        return products;

    }

    /**
     * Player使用的產品
     * 全產品資訊,包含MusicScores,MusicMP3s,ScoreMappings
     */
    public ProductV3 getPlayerProduct(String productID) {
        // Player data hangs off the MusicFiles row whose ID is the product ID. When that row is
        // absent, the base product is returned without music files.
        ProductV3 product = getBaseProduct(productID);
        if (product != null) {
            GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
            RuntimeExceptionDao<MusicFiles, String> fileDao = dbHelper.getMusicFilesDao();
            MusicFiles musicFiles = fileDao.queryForId(productID);
            if (musicFiles != null) {
                RuntimeExceptionDao<MusicScoreMappingV3, String> mappingDao
                        = dbHelper.getRuntimeExceptionDao(MusicScoreMappingV3.class);
                RuntimeExceptionDao<MusicScore, String> scoreDao
                        = dbHelper.getRuntimeExceptionDao(MusicScore.class);
                RuntimeExceptionDao<MusicMp3V3, String> musicDao
                        = dbHelper.getRuntimeExceptionDao(MusicMp3V3.class);

                // 取出產品的樂譜
                QueryBuilder<MusicScore, String> scoreBuilder = scoreDao.queryBuilder();
                try {
                    Where<MusicScore, String> scoreWhere = scoreBuilder.where();
                    scoreWhere.eq("score_product_id", productID);
                    scoreWhere.and().eq("score_preview", false);
                    List<MusicScore> musicScores = scoreWhere.query();
                    if (musicScores != null)
                        musicFiles.setMusicScore(musicScores);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // 歌曲對應樂譜資訊
                List<MusicScoreMappingV3> scoreMappings = mappingDao.queryForEq(
                        "smapping_product_id", productID);
                if (scoreMappings != null)
                    musicFiles.setScoreMapping(scoreMappings);
                List<MusicMp3V3> musics = musicDao.queryForEq("mm3_product_id", productID);
                if (musics != null)
                    musicFiles.setMusicMP3(musics);
                product.setMusicFiles(musicFiles);
            }
        }
        return product;
    }

    /*
     * 設定單個商品在下載清單的狀態
     */
    public void updateStatusInDownloadingList(String productID, int status) {
        // Does nothing when the product has no download row; otherwise it stores the new status
        // and stamps the modify date with the current time.
        GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
        RuntimeExceptionDao<DownloadingProductTable, String> downloadingDao = dbHelper.getDownloadingProductDao();
        DownloadingProductTable productTable = downloadingDao.queryForId(productID);
        if (productTable != null) {
            //封存表格資料
            productTable.setStatus(status);
            productTable.setModifyDate(System.currentTimeMillis());
            downloadingDao.update(productTable);
        }
    }

    /**
     * 用一個方法修改狀態與進度<br>
     * progress大於0時才會更新進度
     */
    public void updateStatusAndProgressInDownloadingList(String productID, int status, int progress) {
        // A progress of 0 or less keeps the stored progress. For example, (id, 2, 0) changes only
        // the status and the modify date.
        GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
        RuntimeExceptionDao<DownloadingProductTable, String> downloadingDao = dbHelper.getDownloadingProductDao();
        DownloadingProductTable productTable = downloadingDao.queryForId(productID);
        if (productTable != null) {
            //封存表格資料
            productTable.setStatus(status);
            if (progress > 0)
                productTable.setProgress(progress);
            productTable.setModifyDate(System.currentTimeMillis());
            downloadingDao.update(productTable);
        }
    }

    /*
     * 取得單個商品的下載進度
     */
    public int getProductDownloadProgress(String productID) {
        GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
        RuntimeExceptionDao<DownloadingProductTable, String> downloadingDao = dbHelper.getDownloadingProductDao();
        DownloadingProductTable productTable = downloadingDao.queryForId(productID);
        // A product with no download row reports progress 0.
        return productTable != null ? productTable.getProgress() : 0;
    }

    /*
     * 取得product在下載清單的狀態(0=不在清單中)
     */
    public int getProductDownloadStatus(String productID) {
        GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
        RuntimeExceptionDao<DownloadingProductTable, String> downloadingDao = dbHelper.getDownloadingProductDao();
        DownloadingProductTable productTable = null;
        QueryBuilder<DownloadingProductTable, String> builder = downloadingDao.queryBuilder();
        try {
            // Only the ID and status columns are selected, so the returned object has its other
            // fields at defaults and only its status is read. An absent row and a SQL error both
            // give 0.
            builder.selectColumns("dl_product_id", "dl_status");
            Where<DownloadingProductTable, String> where = builder.where();
            where.eq("dl_product_id", productID);
            productTable = builder.queryForFirst();
            if (productTable != null)
                return productTable.getStatus();
        } catch (SQLException e) {
            e.printStackTrace();
            productTable = null;
        }
        return 0;
    }

    /*
     * 判定產品是否已下載完成
     */
    public boolean isProductDownloaded(String productID) {
        // Only download-list status 3 counts as downloaded.
        return getProductDownloadStatus(productID) == 3;
    }

    /**
     * 判定產品是否下載中
     */
    public boolean isProductDownloading(String productID) {
        int downloadStatus = getProductDownloadStatus(productID);
        // Statuses 1, 2 and 5 count as downloading. For example, 5 gives true, while 3, 7 and 0
        // (no row) give false.
        return (downloadStatus > 0 && downloadStatus <= 2) || downloadStatus == 5;
    }

    /**
     * 判定產品是否下載暫停中
     */
    public boolean isProductDownloadingPause(String productID) {
        int downloadStatus = getProductDownloadStatus(productID);
        // Only download-list status 7 counts as paused; it is outside the downloading set, so the
        // two checks never both return true.
        return downloadStatus == 7;
    }

    /**
     * 取得包含此單曲的套裝
     */
    public List<ProductV3> getPackagesBySingle(String singleID) {
        // An empty ID returns null without querying.
        if (TextUtils.isEmpty(singleID))
            return null;
        GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
        RuntimeExceptionDao<ProductV3, String> prodDao = dbHelper.getProductDao();
        QueryBuilder<ProductV3, String> builder = prodDao.queryBuilder();
        List<ProductV3> products = null;
        try {
            // Matches packages whose stored single-ID text contains the given single ID.
            Where<ProductV3, String> where = builder.where();
            where.eq("prod_type", ProductV3.TYPE_PACKAGE).and().like("prod_single_ids", "%" + singleID + "%");
            PreparedQuery<ProductV3> query = builder.prepare();
            products = prodDao.query(query);
        } catch (SQLException e) {
            e.printStackTrace();
            products = null;
        }
        if (products == null || products.isEmpty())
            return null;
        else {
            List<ProductV3> list = new ArrayList<ProductV3>();
            for (ProductV3 pd : products) {
                // Packages with status 5 or 0 are dropped. A status 4 package stays only if the
                // user can access it: when its subscribed flag is "1" it must be within its
                // subscription, otherwise it must be owned.
                if (pd.getStatus() == 5 || pd.getStatus() == 0)
                    continue;
                if (pd.getStatus() == 4
                        && (!TextUtils.isEmpty(pd.getUserSubscribed()) && "1".equals(pd.getUserSubscribed()) ?
                        !pd.isInSubscription(context.getApplicationContext()) : !pd.isOwn()))
                    continue;
                list.add(pd);
            }
            return list;
        }
    }

    /**
     * 取得單曲相關的下載中套裝
     */
    public List<ProductV3> getDownloadingPackagesBySingle(String singleID) {
        // An empty ID returns null without querying.
        if (TextUtils.isEmpty(singleID))
            return null;
        GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
        RuntimeExceptionDao<ProductV3, String> prodDao = dbHelper.getProductDao();
        QueryBuilder<ProductV3, String> builder = prodDao.queryBuilder();
        try {
            // Selects rows whose prod_status equals the downloading constant and whose single-ID
            // text contains the ID; the product type is not filtered. A SQL error returns null.
            Where<ProductV3, String> where = builder.where();
            where.eq("prod_status", ProductV3.PRODUCT_STATUS_DOWNLOADING).and().like("prod_single_ids", "%" + singleID + "%");
            PreparedQuery<ProductV3> query = builder.prepare();
            return prodDao.query(query);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 取得包含此單曲的playlist id
     */
    public List<String> getPlaylistIdsBySingle(String singleID) {
        List<String> results = null;
        if (TextUtils.isEmpty(singleID))
            return null;
        GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
        RuntimeExceptionDao<PlaylistProductTable, String> plpDao = dbHelper.getPlaylistProductDao();
        QueryBuilder<PlaylistProductTable, String> builder = plpDao.queryBuilder();
        List<PlaylistProductTable> datas = null;
        try {
            Where<PlaylistProductTable, String> where = builder.where();
            where.eq("plp_product_id", singleID);
            // Grouping by playlist ID collapses repeated rows of the same single within one
            // playlist, so each playlist ID appears once.
            builder.groupBy("plp_playlist_id");
            datas = builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            datas = null;
        }
        // Returns null, not an empty list, when the single is in no playlist or the query fails.
        if (datas == null || datas.isEmpty())
            return null;
        else {
            results = new ArrayList<String>();
            for (PlaylistProductTable table : datas) {
                if (table == null)
                    continue;
                results.add(table.getPlaylistId());
            }
        }
        return results;
    }

    /*
     * 取得下載product的網址檔案
     */
    public MusicFiles syncPrepareMusicFiles(String productID, String force) throws Exception {

        // Builds a download-product API call with the stored token and runs it by calling call()
        // directly. Errors from the call propagate to the caller.
        ApiWorkerV3.Builder<MusicFiles> builder = new ApiWorkerV3.Builder<MusicFiles>(context.getApplicationContext());
        SharedPrefManager manager = SharedPrefManager.shared();
        MusicFilesDownloadWork musicFileDownloadWork = new MusicFilesDownloadWork(productID, force);
        builder.setApiId(R.string.api_download_product).setApiWork(musicFileDownloadWork).setTokenId(manager.getTokenId());
        return builder.build().call();
    }

    /**
     * Only singles are sized: a package, or a single without a zip URL, gives 0. The size is the
     * Content-Length reported by a connection to the zip URL; URL and I/O errors are printed and
     * leave the total as it was.
     */
    public long syncGetDownloadFilesTotalSize(ProductV3 product, MusicFiles musicFiles) {
        long totalSize = 0;
        URL url;
        if (product != null) {
            // 只計算單曲的zip檔大小
            if (product.isSingle()) {
                if (musicFiles != null && !TextUtils.isEmpty(musicFiles.getZip())) {
                    try {
                        url = new URL(musicFiles.getZip());
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        totalSize += connection.getContentLength();
                        connection.disconnect();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return totalSize;
    }

    /*
     * 儲存Product完整資料至Product table用
     */
    public void createOrUpdateProductV3Table(ProductV3 pdt) {
        GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
        RuntimeExceptionDao<ProductV3, String> prodDao = dbHelper.getProductDao();
        // createOrUpdate inserts the row, or overwrites it by ID, writing every mapped field.
        prodDao.createOrUpdate(pdt);
    }

    /*
     * 清除產品資訊
     */
    public void clearMusicInfo(String productID) {
        // Deletes, in order, the score mappings, the MP3s, the non-preview scores and then the
        // MusicFiles row. Each delete's SQLException is printed and the next step still runs.
        // Preview scores are kept for getDetailProduct.
        GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
        //清MusicScoreMappingV3
        RuntimeExceptionDao<MusicScoreMappingV3, String> mappingDao = dbHelper.getRuntimeExceptionDao(MusicScoreMappingV3.class);
        DeleteBuilder<MusicScoreMappingV3, String> dMapDao = mappingDao.deleteBuilder();
        try {
            dMapDao.where().eq("smapping_product_id", productID);
            dMapDao.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        //清MusicMP3V3
        RuntimeExceptionDao<MusicMp3V3, String> mp3Dao = dbHelper.getRuntimeExceptionDao(MusicMp3V3.class);
        DeleteBuilder<MusicMp3V3, String> dMp3Dao = mp3Dao.deleteBuilder();
        try {
            dMp3Dao.where().eq("mm3_product_id", productID);
            dMp3Dao.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        //清MusicScore
        RuntimeExceptionDao<MusicScore, String> scoreDao = dbHelper.getMusicScoreDao();
        DeleteBuilder<MusicScore, String> dScoreDao = scoreDao.deleteBuilder();
        try {
            dScoreDao.where().eq("score_product_id", productID).and().eq("score_preview", false);
            dScoreDao.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        //清MusicFiles主檔
        RuntimeExceptionDao<MusicFiles, String> musicFilesDao = dbHelper.getMusicFilesDao();
        musicFilesDao.deleteById(productID);
    }

    /**
     * 儲存musicInfo(mp3/score/files)至資料庫
     */
    public void saveMusicInfo(ProductV3 product, MusicFiles musicFiles) {
        // Both arguments must be non-null or nothing is written; the product argument is only
        // checked, never read.
        if (product != null && musicFiles != null) {
            GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
            //儲存MusicFiles主檔
            RuntimeExceptionDao<MusicFiles, String> musicFilesDao = dbHelper.getMusicFilesDao();
            // Scores and MP3s are written only when the MusicFiles insert reports a positive row
            // count.
            int result = musicFilesDao.create(musicFiles);

            if (result > 0) {
                //儲存MusicScore
                if (musicFiles.getMusicScore() != null) {
                    RuntimeExceptionDao<MusicScore, String> scoreDao = dbHelper.getMusicScoreDao();
                    for (MusicScore score : musicFiles.getMusicScore()) {
                        if (score != null) {
                            // Scores are forced to non-preview so that getPlayerProduct reads them
                            // and clearMusicInfo removes them.
                            score.setPreview(false);
                            scoreDao.create(score);
                        }
                    }
                }
                //儲存MusicMP3V3
                if (musicFiles.getMusicMP3() != null) {
                    RuntimeExceptionDao<MusicMp3V3, String> mp3Dao = dbHelper.getRuntimeExceptionDao(MusicMp3V3.class);
                    for (MusicMp3V3 mp3 : musicFiles.getMusicMP3()) {
                        if (mp3 != null)
                            mp3Dao.create(mp3);
                    }
                }

            }
        }
    }

    /**
     * 更新單曲的狀態，progress大於0時一併更新進度
     */
    public void updateSingleStatusAndProgress(String productID, int status, int progress) throws SQLException {
        // Reads the whole row, changes progress only when it is positive and status always, then
        // writes the whole row back. Unknown IDs are ignored.
        GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
        RuntimeExceptionDao<ProductV3, String> productV3Dao = dbHelper.getProductDao();
        ProductV3 product = productV3Dao.queryForId(productID);
        if (product != null) {
            if (progress > 0)
                product.setProgress(progress);
            product.setStatus(status);
            productV3Dao.update(product);
        }
    }

    /**
     * 更新單曲的狀態(prod_status)
     */
    public void updateSingleStatus(String productID, int status) throws SQLException {
        GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
        RuntimeExceptionDao<ProductV3, String> productV3Dao = dbHelper.getProductDao();
        // A column update changes only prod_status and leaves every other column alone; an unknown
        // ID updates zero rows.
        UpdateBuilder<ProductV3, String> createUpdatePD = productV3Dao.updateBuilder();
        createUpdatePD.updateColumnValue("prod_status", status);
        createUpdatePD.where().idEq(productID);
        createUpdatePD.update();
    }

    /**
     * 產品狀態檢查
     *
     * @return 傳回被更動狀態(prod_status)的products
     */
    public List<ProductV3> checkingProductsState(List<ProductV3> products) {
        // Null input gives null. Otherwise the result lists only the products whose stored row was
        // actually updated.
        if (products == null)
            return null;
        List<ProductV3> src = products, others = new ArrayList<ProductV3>();
        List<ProductV3> storedProducts = new ArrayList<ProductV3>();
        ProductV3 returnProduct;
        UpdateBuilder<ProductV3, String> builder;
        GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
        // These assignments must happen before onCheckingSinglesState and onCheckingPackagesState
        // run, since both helpers read the fields.
        receiveProdDao = dbHelper.getRuntimeExceptionDao(ReceiveProductTable.class);
        prodDao = dbHelper.getProductDao();
        usrProdDao = dbHelper.getUserProductDao();
        // Looks up each incoming product in the product table and collects the rows that exist
        // into storedProducts.
        for (ProductV3 p : src) {
            if (p == null || TextUtils.isEmpty(p.getProductId()))
                continue;
            //搜尋資料庫中的產品
            ProductV3 findSource = prodDao.queryForId(p.getProductId());
            if (findSource != null)
                storedProducts.add(findSource);
        }

        if (src == null) return new ArrayList<ProductV3>(0);
        builder = prodDao.updateBuilder();
        for (ProductV3 product : src) {
            if (product == null) continue;
            // A single's status is worked out again from the download table, the received list,
            // ownership and price. Then its status and favorite flag are written, with
            // prod_downloaded_singles reset to 0. Products missing from the table are skipped, and
            // a failing check skips only that product.
            if (product.isSingle()) {
                returnProduct = null;
                try {
                    returnProduct = onCheckingSinglesState(product);
                } catch (Exception e) {
                    e.printStackTrace();
                    returnProduct = null;
                }
                if (returnProduct == null)
                    continue;
                // builder.update returns the number of rows changed; only a positive count adds
                // the product to the result.
                if (prodDao.idExists(returnProduct.getProductId())) {
                    builder.reset();
                    try {
                        builder.updateColumnValue("prod_status", returnProduct.getStatus());
                        builder.updateColumnValue("prod_favoriated", returnProduct.isFavorited());
                        builder.updateColumnValue("prod_downloaded_singles", 0);
                        builder.where().idEq(returnProduct.getProductId());
                        if (builder.update() > 0) {
                            others.add(returnProduct);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            } else if (product.isPackage()) {
                returnProduct = null;
                try {
                    returnProduct = onCheckingPackagesState(product);
                } catch (Exception e) {
                    e.printStackTrace();
                    returnProduct = null;
                }
                if (returnProduct == null)
                    continue;
                if (prodDao.idExists(returnProduct.getProductId())) {
                    builder.reset();
                    try {
                        builder.updateColumnValue("prod_status", returnProduct.getStatus());
                        builder.updateColumnValue("prod_favoriated", returnProduct.isFavorited());
                        builder.updateColumnValue("prod_downloaded_singles", returnProduct.getDownloadedSinglesCount());
                        builder.where().idEq(returnProduct.getProductId());
                        if (builder.update() > 0) {
                            others.add(returnProduct);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return others;
    }

    /**
     * 是否持有、在使用者的產品列表中或已訂閱
     */
    private boolean isOwnOrInMyProductList(ProductV3 pd) {
        // True if the product reports ownership, has a row in the user product table, or has the
        // subscribed flag "1". The table test is skipped while usrProdDao is unset.
        return (pd.isOwn() || (usrProdDao != null && usrProdDao.idExists(pd.getProductId()))
                || TextUtils.equals(pd.getUserSubscribed(), "1"));
    }

    /**
     * part of checkingProductsState()
     */
    private ProductV3 onCheckingSinglesState(ProductV3 pd) {
        // A row in the user product table sets users to "1" before the status is chosen, so the
        // isOwn test below can see it.
        if (pd != null) {
            if (usrProdDao != null && usrProdDao.idExists(pd.getProductId()))
                pd.setUsers("1");
            // The first matching rule sets the status. Paused gives 3; downloading gives 2;
            // downloaded gives 4 and clears the downloading size and position; a received row
            // gives 7; ownership gives 1; a zero price gives 5; anything else gives 0. Example: an
            // owned free single with no download row becomes 1, not 5.
            if (isProductDownloadingPause(pd.getProductId()))
                pd.setStatus(3);
            else if (isProductDownloading(pd.getProductId()))
                pd.setStatus(2);
            else if (isProductDownloaded(pd.getProductId())) {
                pd.setDownloadingSize(0d);
                pd.setDownloadingPosition(-1d);
                pd.setStatus(4);
            } else if (receiveProdDao.idExists(pd.getProductId())) {
                pd.setStatus(7);
            } else if (pd.isOwn()) {
                pd.setStatus(1);
            } else if (pd.getPrice() == 0) {
                pd.setStatus(5);
            } else {
                pd.setStatus(0);
            }
        }
        return pd;
    }

    /**
     * part of checkingProductsState()
     */
    private ProductV3 onCheckingPackagesState(ProductV3 pd) {
        // These count the contained singles by download state; they are used only for packages
        // whose status ends up as 1 or 2.
        int downloadedSingleCount = 0, downloadingSingleCount = 0;
        if (pd != null) {
            // A received package returns 7 at once, skipping the ownership and download checks.
            if (receiveProdDao.idExists(pd.getProductId())) {
                pd.setStatus(7);
                return pd;
            } else if (usrProdDao != null && usrProdDao.idExists(pd.getProductId()))
                pd.setUsers("1");

            // 未訂閱也未持有的訂閱套裝維持原狀態
            if (pd.getStatus() == 4 &&
                    !TextUtils.equals(pd.getUserSubscribed(), "1") &&
                    !pd.isInSubscription(context.getApplicationContext()) &&
                    !pd.isOwn()) {
                return pd;
            }
            // Ownership sets 1 first; the download checks below may still replace it.
            if (pd.isOwn()) {
                pd.setStatus(1);
            }
            // When the package is neither downloading nor downloaded and has no download row, the
            // status falls back to 1 if owned, else 0. A download row with another status, such as
            // 7, keeps the status set by the earlier steps. A downloading or downloaded package is
            // set to 2 and refined below.
            if (!isProductDownloading(pd.getProductId()) && !isProductDownloaded(pd.getProductId())) {
                if (getProductDownloadStatus(pd.getProductId()) == 0) {
                    //etc: not download case
                    if (pd.isOwn()) {
                        pd.setStatus(1);
                    } else {
                        pd.setStatus(0);
                    }
                }
            } else {
                pd.setStatus(2);
            }
            // Statuses 0 and 5 are decided from price alone: a free package gives 5 and a priced
            // one gives 0.
            if (pd.getStatus() == 0 || pd.getStatus() == 5) {
                if (pd.getPrice() == 0) {
                    pd.setStatus(5);
                } else {
                    pd.setStatus(0);
                }
            } else if (pd.getStatus() == 1 || pd.getStatus() == 2) {
                // For status 1 or 2, each contained single's download-list status is counted; a
                // single that is downloaded is not also counted as downloading.
                String[] singles = pd.getSingleIdsArray();
                if (singles != null) {
                    for (String id : singles) {
                        if (isProductDownloaded(id))
                            downloadedSingleCount++;
                        else if (isProductDownloading(id))
                            downloadingSingleCount++;
                    }
                }
                pd.setDownloadedSinglesCount(downloadedSingleCount);
                // Example with 3 singles. Status 2 with none downloaded or downloading sets the
                // download row to 6 and falls back to 1 or 0. Three downloaded and none
                // downloading gives 4. One downloaded and none downloading gives 2 only if the
                // package's download-list status is 1; otherwise the row is set to 6 and the
                // status stays.
                if (pd.getStatus() == 2
                        && downloadingSingleCount == 0 && downloadedSingleCount == 0
                        && pd.getSinglesSize() != 0) {
                    //套裝下載中但沒有單曲在下載或已下載
                    updateStatusInDownloadingList(pd.getProductId(), 6);
                    if (pd.isOwn()) {
                        pd.setStatus(1);
                    } else {
                        pd.setStatus(0);
                    }
                } else if (downloadingSingleCount == 0
                        && pd.getSinglesSize() == downloadedSingleCount) {
                    pd.setStatus(4);
                } else if (downloadingSingleCount == 0
                        && pd.getSinglesSize() > downloadedSingleCount) {
                    if (getProductDownloadStatus(pd.getProductId()) == 1) {
                        pd.setStatus(2);
                    } else {
                        updateStatusInDownloadingList(pd.getProductId(), 6);
                    }
                } else if (isProductDownloading(pd.getProductId()) && downloadingSingleCount > 0) {
                    // Singles still downloading while the package itself is downloading keep 2. A
                    // package that is not downloading but has downloading singles keeps its
                    // earlier status.
                    pd.setStatus(2);
                }
            }
        }
        return pd;
    }

    /*
     * 取得試奏用的下載product網址檔案
     */
    public MusicFiles syncPrepareMusicFilesForTrial(String productId, String force) throws Exception {
        // Same request as syncPrepareMusicFiles, but the work is flagged for trial before the call
        // is built.
        ApiWorkerV3.Builder<MusicFiles> builder = new ApiWorkerV3.Builder<MusicFiles>(context.getApplicationContext());
        SharedPrefManager manager = SharedPrefManager.shared();
        MusicFilesDownloadWork musicFileWorker = new MusicFilesDownloadWork(productId, force);
        musicFileWorker.setForTrial(true);
        builder.setApiId(R.string.api_download_product).setApiWork(musicFileWorker).setTokenId(manager.getTokenId());
        return builder.build().call();
    }

    /*
     * 刪除試奏用檔案
     */
    public void deleteProductTrialFiles(Context context, String productId) {
        // Deletion is handed to TrialProductFilesDeleteService through an explicit intent that
        // carries the product ID, and this call returns without waiting for it. It uses the
        // context passed in, not the stored one.
        Intent intent = new Intent("com.milador.musicplayalong.action.TRIAL_PRODUCT_DELETE");
        intent.setClass(context.getApplicationContext(), TrialProductFilesDeleteService.class);
        intent.putExtra("extra_product_id", productId);
        context.startService(intent);
    }

    /**
     * 取得尚沒有被存在資料庫中的產品資料
     * 另一個版本
     *
     * @param productIds product id array
     */
    public List<ProductV3> syncFeatchUserProductsIfNeed(String[] productIds) throws MusicPlayAlongAPIException {
        // Returns null for null input, or when every non-empty ID already has a product row;
        // otherwise only the missing IDs are requested.
        if (productIds == null) return null;
        List<String> needs;
        if (productIds != null) {
            RuntimeExceptionDao<ProductV3, String> productDao;
            GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context.getApplicationContext());
            productDao = dbHelper.getProductDao();
            needs = new ArrayList<String>();
            for (String productId : productIds) {
                if (TextUtils.isEmpty(productId)) continue;
                if (!productDao.idExists(productId))
                    needs.add(productId);
            }
            // The input array is replaced by the IDs still missing, so the length test below
            // decides whether any API call is made.
            productIds = new String[needs.size()];
            needs.toArray(productIds);
        }
        if (productIds != null && productIds.length > 0) {
            MiladorAPIExecutor executor = null;
            // The product-detail API is asked for the missing IDs, and its result is returned. Any
            // failure is printed and converted to MusicPlayAlongAPIException.
            executor = ExecutorUtils.apiExecutor(context, R.string.api_product_detail);
            executor.setExecutionHandler(new ProductDetailWork(productIds));
            try {
                return (List<ProductV3>) executor.execute();
            } catch (Exception e) {
                e.printStackTrace();
                throw ErrorUtils.convertToApiException(e);
            }
        }
        return null;
    }

    /**
     * 取得單曲譜目前狀態
     */
    public int getProductStatus(ProductV3 product) {
        // A download row with status 3 gives 4, and any other download row gives 5. Without a row,
        // ownership or an active subscription gives 5, else 0. Example: an owned product with no
        // download row returns 5.
        int status = 0;
        GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context.getApplicationContext());
        RuntimeExceptionDao<DownloadingProductTable, String> dao = dbHelper.getDownloadingProductDao();
        DownloadingProductTable dbTable = dao.queryForId(product.getProductId());
        if (dbTable != null) {
            // 在下載清單中的產品
            if (dbTable.getStatus() == 3) {
                status = 4;
            } else {
                status = 5;
            }
        } else {
            boolean isOwn = product.isOwn();
            boolean isSubscribe = product.isInSubscription(context.getApplicationContext());
            if (isOwn || isSubscribe) {
                status = 5;
            }
        }
        return status;
    }

    /**
     * 取得使用者擁有的product資料
     * 另一個版本
     */
    public List<ProductV3> syncFeatchUserProductsIfNeed(List<ProductV3> originals) throws MusicPlayAlongAPIException {
        // Returns null for null input, or when no ID needs fetching.
        if (originals != null) {
            String[] rawIds = new String[originals.size()];
            for (int i = 0; i < rawIds.length; i++)
                rawIds[i] = originals.get(i).getProductId();
            List<ProductV3> pds = getBaseProducts(new ArrayList<String>(Arrays.asList(rawIds)));
            List<String> needs = new ArrayList<String>(), shouldModifies = new ArrayList<String>();
            // If nothing is cached, every input ID is requested.
            if (pds == null || pds.isEmpty())
                needs.addAll(Arrays.asList(rawIds));
            else {
                int length;
                // Missing IDs are searched only when the cached count differs from the input
                // count. The inner loop adds an ID when it reaches the last cached row without a
                // match: with inputs A, B, C and cached A, C, B fails at index 0 and again at
                // index 1, which is length - 1, so B is requested.
                if (pds.size() != originals.size()) {
                    for (ProductV3 original : originals) {
                        if (original == null)
                            continue;
                        length = pds.size();
                        for (int i = 0; i < length; i++) {
                            ProductV3 db = pds.get(i);
                            if (db != null && TextUtils.equals(original.getProductId(), db.getProductId()))
                                break;
                            if (i == length - 1)
                                needs.add(original.getProductId());
                        }
                    }
                }
                // A cached product is fetched again when the live modify date is newer. If it is
                // not newer, it is fetched when the cached row lacks a trace ID or a users value.
                // Rows where either date is empty are left alone.
                for (ProductV3 original : originals) {
                    if (original == null)
                        continue;
                    for (ProductV3 db : pds) {
                        if (db == null)
                            continue;
                        if (TextUtils.equals(original.getProductId(), db.getProductId())) {
                            if (!TextUtils.isEmpty(original.getModifyDate())
                                    && !TextUtils.isEmpty(db.getModifyDate())) {
                                Date od = new Date(GartetorUtils.dateConvertToDateTimeLong(context, original.getModifyDate())),
                                        dbd = new Date(GartetorUtils.dateConvertToDateTimeLong(context, db.getModifyDate()));
                                if (od.compareTo(dbd) > 0) {
                                    //資料庫內商品的修改時間比live的舊
                                    shouldModifies.add(original.getProductId());
                                } else {
                                    if (TextUtils.isEmpty(db.getProductId4Trace())
                                            || TextUtils.isEmpty(db.getUsers())) {
                                        //異常產品
                                        shouldModifies.add(original.getProductId());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Missing IDs come first, then stale ones. The two lists cannot share an ID, since
            // stale IDs are taken only from cached rows.
            List<String> totals = new ArrayList<String>();
            totals.addAll(needs);
            totals.addAll(shouldModifies);
            rawIds = new String[totals.size()];
            totals.toArray(rawIds);
            if (rawIds != null && rawIds.length > 0) {
                MiladorAPIExecutor executor;
                executor = ExecutorUtils.apiExecutor(context, R.string.api_product_detail);
                executor.setExecutionHandler(new ProductDetailWork(rawIds));
                // The product-detail API is asked for every collected ID, and any failure is
                // converted to MusicPlayAlongAPIException.
                try {
                    return (List<ProductV3>) executor.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                    throw ErrorUtils.convertToApiException(e);
                }
            }
        }
        return null;
    }

}
