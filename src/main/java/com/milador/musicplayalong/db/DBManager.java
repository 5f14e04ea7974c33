/*
 * Keeps the app's local ORMLite records of bought products and download progress, and rebuilds the
 * download records after a fresh install or an upgrade. One shared instance, reached through
 * Holder, owns the DB helper, the DownloadEntity DAO, a Gson and the shared-preference manager.
 * Each record keeps its product as JSON in a detail column, which reads decode back into ProductV3
 * or OwnProduct; list reads are cold Observables composed onto
 * RxUtils.switchIOAndMainThreadTransformer. InitDB drives the rebuild: on a version-code mismatch
 * it swaps the database file, then restoreData fetches products through AppModelManager, writes
 * status-3 rows for those found on disk and links singles to their albums. The installed version
 * code is stored once that chain ends, or sooner when nothing is left to restore.
 */
package com.milador.musicplayalong.db;

import android.content.Context;
import android.support.annotation.WorkerThread;

import com.milador.lib.model.api.PackedData;
import com.milador.musicplayalong.GartetorApplication;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.DownloadingProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.MusicFiles;
import com.milador.musicplayalong.common.appmodel.entity3.OwnProduct;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.entity.DownloadEntity;
import com.milador.musicplayalong.entity.UserProductEntity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DBManager {

    private GartetorDBHelper mGartetorDBHelper;
    /**
     * DAO for download rows, keyed by the product id string, as queryForId(productId) and
     * deleteById(productId) show; it is shared by the store, delete, getMusicFiles and restore
     * paths.
     */
    private RuntimeExceptionDao<DownloadEntity, String> mDownloadEntities;
    private Gson mGson;
    private SharedPrefManager mSharedPrefManager;

    /**
     * Everything is resolved through GartetorApplication.getApp(), so the application object must
     * exist before the first Holder.getInstance() call.
     */
    private DBManager() {
        mGson = new Gson();
        mGartetorDBHelper = GartetorDBHelper.getDatabaseHelper(GartetorApplication.getApp());
        mSharedPrefManager = SharedPrefManager.shared(GartetorApplication.getApp());
        mDownloadEntities = mGartetorDBHelper.getDownloadEntityDao();
    }

    /**
     * The JVM's class-initialization rules create sManager exactly once, on the first use of
     * Holder, not when DBManager itself loads.
     */
    public static class Holder {
        private static final DBManager sManager = new DBManager();

        public static DBManager getInstance() {
            return sManager;
        }
    }

    /**
     * Each step runs only if the one before it returned true. Nothing in this method stores the
     * version code when a step fails, so the next call sees the same mismatch and tries again.
     */
    @WorkerThread
    public void InitDB(Context context) {
        if (isNewInstallOrUpdateApp()) {
            if (DBFileUtils.deleteDBFromAppDBDir(context)) {
                // The stored code passed on is still the old one, so restoreData can tell a first
                // install (-1) from an upgrade (any other stale code).
                if (DBFileUtils.copyDBFromAssetToAppDBDir(context)) {
                    //当app没安装的时候获取本地版本号为-1
                    restoreData(mSharedPrefManager.getAppVersionCode());
                }
            }
        }
    }

    /**
     * 是否是新安装或升级后的app
     *
     * @return
     */
    public boolean isNewInstallOrUpdateApp() {
        int code = GartetorUtils.getAppVersionCode(GartetorApplication.getApp());
        int localCode = mSharedPrefManager.getAppVersionCode();
        // Example: stored 12 and installed 13 gives true, stored -1 gives true, and stored 13 with
        // installed 13 gives false.
        if (localCode == -1 || code != localCode) {
            return true;
        }

        return false;
    }

    /**
     * Get latest buy date for my own product
     * @return return Buy Date
     */
    public String getLatestBuyDateForMyOwnProduct() {
        // Stays "" when the user has no rows or when the query throws.
        String lastUpdate = "";

        RuntimeExceptionDao<UserProductEntity, String> userProductEntities = mGartetorDBHelper.getUserProductEntityDao();

        try {
            // Sorting buy_time descending puts the most recent purchase of the current user first.
            // The whole list is loaded, and only row 0 is read.
            List<UserProductEntity> entities = userProductEntities.queryBuilder().orderBy("buy_time", false).where()
                    .eq("user_id", mSharedPrefManager.getUserId()).query();

            if (entities != null && entities.size() != 0) {
                lastUpdate = entities.get(0).getBuyDate();
            }
        } catch (Exception e) {
            // 查询失败时返回空字符串
        }

        return lastUpdate;
    }

    /**
     * 从用户购买的产品表中获取产品
     * @param productId progductId
     * @return progduct information
     */
    public OwnProduct getUserOwnProductByIdFromUserProductEntityTable(String productId) {
        Type productType = new TypeToken<OwnProduct>() {
        }.getType();

        RuntimeExceptionDao<UserProductEntity, String> userProductEntities = mGartetorDBHelper.getUserProductEntityDao();

        // Precondition: a row for productId must exist, because the result of queryForId is
        // dereferenced without a check.
        UserProductEntity entity = userProductEntities.queryForId(productId);
        String ownProductStr = entity.getDetail();

        // detail holds the OwnProduct JSON written for this purchase, and it is decoded here into
        // a new object.
        return mGson.fromJson(ownProductStr, productType);
    }

    /**
     * 获取购买的产品
     * @return
     */
    public Observable<List<UserProductEntity>> getMyOwnProductList() {
        // The query runs only when the returned Observable is subscribed, not when this method
        // returns, and it reads the user id at that moment.
        final RuntimeExceptionDao<UserProductEntity, String> userProductEntities = mGartetorDBHelper.getUserProductEntityDao();

        return Observable.create(new Observable.OnSubscribe<List<UserProductEntity>>() {
            @Override
            public void call(Subscriber<? super List<UserProductEntity>> subscriber) {
                List<UserProductEntity> entities = null;

                try {
                    // distinct() drops duplicate rows from the current user's purchases before
                    // they are emitted as one list.
                    entities = userProductEntities.queryBuilder().distinct().where()
                            .eq("user_id", mSharedPrefManager.getUserId()).query();
                } catch (SQLException e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }

                subscriber.onNext(entities);
            }
        }).compose(RxUtils.switchIOAndMainThreadTransformer());
    }

    /**
     * 获取购买的单曲
     * @return
     */
    public Observable<List<UserProductEntity>> getMyOwnSingleProductList() {
        final RuntimeExceptionDao<UserProductEntity, String> userProductEntities = mGartetorDBHelper.getUserProductEntityDao();

        return Observable.create(new Observable.OnSubscribe<List<UserProductEntity>>() {
            @Override
            public void call(Subscriber<? super List<UserProductEntity>> subscriber) {
                try {
                    // product_type "1" selects singles here and "2" selects albums in the next
                    // method, the same codes the download table and addAlbumIdForSingle use.
                    subscriber.onNext(userProductEntities.queryBuilder().where()
                            .eq("product_type", "1").and()
                            .eq("user_id", mSharedPrefManager.getUserId())
                            .query());
                } catch (SQLException e) {
                    subscriber.onError(e);
                    e.printStackTrace();
                }
            }
        }).compose(RxUtils.switchIOAndMainThreadTransformer());
    }

    /**
     * 获取购买的专辑
     * @return
     */
    public Observable<List<UserProductEntity>> getMyOwnPackageProductList() {
        final RuntimeExceptionDao<UserProductEntity, String> userProductEntities = mGartetorDBHelper.getUserProductEntityDao();

        return Observable.create(new Observable.OnSubscribe<List<UserProductEntity>>() {
            @Override
            public void call(Subscriber<? super List<UserProductEntity>> subscriber) {
                try {
                    subscriber.onNext(userProductEntities.queryBuilder().where()
                            .eq("product_type", "2").and()
                            .eq("user_id", mSharedPrefManager.getUserId())
                            .query());
                } catch (SQLException e) {
                    subscriber.onError(e);
                    e.printStackTrace();
                }
            }
        }).compose(RxUtils.switchIOAndMainThreadTransformer());
    }

    /**
     * 获取下载过的produce
     @return ProductV3 prduce information
     */
    public Observable<List<ProductV3>> getMyDownloadProductList() {
        // Emits the current user's rows with status 3, the value storeProductDownloadedInfoToDB
        // writes, as one list of ProductV3.
        final RuntimeExceptionDao<DownloadEntity, String> downloadEntities = mGartetorDBHelper.getDownloadEntityDao();

        return Observable.create(new Observable.OnSubscribe<List<DownloadEntity>>() {
            @Override
            public void call(Subscriber<? super List<DownloadEntity>> subscriber) {
                try {
                    List<DownloadEntity> entities = downloadEntities.queryBuilder().where()
                            .eq("status", 3).and()
                            .eq("user_id", SharedPrefManager.shared(GartetorApplication.getApp()).getUserId())
                            .query();

                    //SortBySinglePackageAlbumNameOrderAsc
                    Collections.sort(entities, (DownloadEntity lhs, DownloadEntity rhs) -> {
                        int result = lhs.getAlbumId().compareTo(rhs.getAlbumId());
                        if (result != 0)
                            return result;

                        Gson gson = new Gson();
                        Type productType = new TypeToken<ProductV3>() {
                        }.getType();
                        // Both sides are decoded again on every comparison; the decoded products
                        // are not cached between calls.
                        ProductV3 lProduct = gson.fromJson(lhs.getDetail(), productType);
                        ProductV3 rProduct = gson.fromJson(rhs.getDetail(), productType);
                        return lProduct.getTitle().compareTo(rProduct.getTitle());
                    });

                    subscriber.onNext(entities);
                } catch (SQLException e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        }).compose(new RxUtils.ListTransformer<DownloadEntity, ProductV3>() {
            @Override
            protected Observable<ProductV3> transform(DownloadEntity downloadEntity) {
                String productStr = downloadEntity.getDetail();
                Type productType = new TypeToken<ProductV3>() {
                }.getType();
                return Observable.just((ProductV3) mGson.fromJson(productStr, productType))
                        .filter(new Func1<ProductV3, Boolean>() {
                            @Override
                            public Boolean call(ProductV3 productV3) {
                                // The row's product_type and album_id columns are copied over the
                                // JSON values, because addAlbumIdForSingle updates only the
                                // album_id column and leaves the stored JSON unchanged.
                                if (productV3 != null) {
                                    productV3.setProductType(downloadEntity.getProductType());
                                    productV3.setStatus(ProductV3.PRODUCT_STATUS_IN_DEVICE);
                                    productV3.setAlbumId(downloadEntity.getAlbumId());
                                }
                                // Rows whose detail decodes to null are dropped from the list
                                // instead of being emitted as null.
                                return productV3 != null;
                            }
                        });

            }
        }).compose(RxUtils.switchIOAndMainThreadTransformer());
    }

    /**
     * 获取下载过的单一的产品
     *
     * @return
     */
    public Observable<List<ProductV3>> getMyDownloadSingleProductList() {
        final RuntimeExceptionDao<DownloadEntity, String> downloadEntities = mGartetorDBHelper.getDownloadEntityDao();

        return Observable.create(new Observable.OnSubscribe<List<DownloadEntity>>() {
            @Override
            public void call(Subscriber<? super List<DownloadEntity>> subscriber) {
                try {
                    // The filter uses product type and status only. The user column is not part of
                    // this query, and the rows are not sorted.
                    subscriber.onNext(downloadEntities.queryBuilder().where()
                            .eq("product_type", "1").and()
                            .eq("status", 3)
                            .query());
                } catch (SQLException e) {
                    subscriber.onError(e);
                    e.printStackTrace();
                }
            }
        }).compose(new RxUtils.ListTransformer<DownloadEntity, ProductV3>() {
            @Override
            protected Observable<ProductV3> transform(DownloadEntity downloadEntity) {
                String productStr = downloadEntity.getDetail();
                Type productType = new TypeToken<ProductV3>() {
                }.getType();
                // The decoded item is used directly, so every matching row is expected to hold
                // product JSON.
                ProductV3 item = mGson.fromJson(productStr, productType);

                item.setProductType(downloadEntity.getProductType());

                return Observable.just(item);
            }
        }).compose(RxUtils.switchIOAndMainThreadTransformer());
    }

    /**
     * 获取下载过的专辑
     *
     * @return
     */
    public Observable<List<ProductV3>> getMyDownloadPackageProductList() {
        final RuntimeExceptionDao<DownloadEntity, String> downloadEntities = mGartetorDBHelper.getDownloadEntityDao();

        return Observable.create(new Observable.OnSubscribe<List<DownloadEntity>>() {
            @Override
            public void call(Subscriber<? super List<DownloadEntity>> subscriber) {
                try {
                    subscriber.onNext(downloadEntities.queryBuilder().where()
                            .eq("product_type", "2").and()
                            .eq("status", 3)
                            .query());
                } catch (SQLException e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        }).compose(new RxUtils.ListTransformer<DownloadEntity, ProductV3>() {
            @Override
            protected Observable<ProductV3> transform(DownloadEntity downloadEntity) {
                String productStr = downloadEntity.getDetail();
                Type productType = new TypeToken<ProductV3>() {
                }.getType();
                ProductV3 item = mGson.fromJson(productStr, productType);

                item.setProductType(downloadEntity.getProductType());

                return Observable.just(item);
            }
        }).compose(RxUtils.switchIOAndMainThreadTransformer());
    }

    public ProductV3 getProductV3FromDownloadEntityByProductId(String productId) {
        RuntimeExceptionDao<DownloadEntity, String> downloadEntities = mGartetorDBHelper.getDownloadEntityDao();

        try {
            // get(0) takes the first row for this id. When there are no rows it throws, and that
            // exception, like any other, is caught below and turns into a null result.
            DownloadEntity entity = downloadEntities.queryBuilder().where().eq("product_id", productId).query().get(0);

            Type productType = new TypeToken<ProductV3>() {
            }.getType();

            return mGson.fromJson(entity.getDetail(), productType);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**********            store the downloading information to DownloadEntity           **********/
    public synchronized void storeProductDownloadPendingInfoToDB(String productId, boolean isSingle) {
        storeProductDownloadInfoToDB(productId, 1,
                isSingle ? "1" : "2",
                "", "");
    }

    /**
     * Status 2. The whole product is serialized into detail, and the product's own type is stored.
     * A null product is ignored.
     */
    public synchronized void storeProductDownloadingInfoToDB(ProductV3 productV3, String albumId) {
        if (productV3 == null) {
            return;
        }

        Type productType = new TypeToken<ProductV3>() {
        }.getType();
        String Detail = mGson.toJson(productV3, productType);
        storeProductDownloadInfoToDB(productV3.getProductId(), 2,
                productV3.getProductType(),
                Detail, albumId);
    }

    /**
     * Status 3, which every downloaded-list query selects. restoreSinglesToDB also uses it, with
     * album id "".
     */
    public synchronized void storeProductDownloadedInfoToDB(ProductV3 productV3, String albumId) {
        if (productV3 == null) {
            return;
        }

        Type productType = new TypeToken<ProductV3>() {
        }.getType();
        String Detail = mGson.toJson(productV3, productType);
        storeProductDownloadInfoToDB(productV3.getProductId(), 3,
                productV3.getProductType(),
                Detail, albumId);
    }

    /**
     * Status 4, with the same JSON snapshot as the other store methods.
     */
    public synchronized void storeProductDownloadFailedInfoToDB(ProductV3 productV3, String albumId) {
        if (productV3 == null) {
            return;
        }

        Type productType = new TypeToken<ProductV3>() {
        }.getType();
        String Detail = mGson.toJson(productV3, productType);
        storeProductDownloadInfoToDB(productV3.getProductId(), 4,
                productV3.getProductType(),
                Detail, albumId);
    }

    /**
     * Status 5, with the same JSON snapshot as the other store methods.
     */
    public synchronized void storeProductDownloadPauseInfoToDB(ProductV3 productV3, String albumId) {
        if (productV3 == null) {
            return;
        }

        Type productType = new TypeToken<ProductV3>() {
        }.getType();
        String Detail = mGson.toJson(productV3, productType);
        storeProductDownloadInfoToDB(productV3.getProductId(), 5,
                productV3.getProductType(),
                Detail, albumId);
    }
    /************************************************************************************************/

    /**
     * Returns the ids in productIds whose singles have been downloaded, sorted by title
     */
    public Observable<List<String>> filterDownloadedProductIdList(List<String> productIds) {
        final List<String> singleIds = productIds;
        final RuntimeExceptionDao<DownloadEntity, String> downloadEntities = mGartetorDBHelper.getDownloadEntityDao();

        return Observable.create(new Observable.OnSubscribe<List<DownloadEntity>>() {
            @Override
            public void call(Subscriber<? super List<DownloadEntity>> subscriber) {
                try {
                    // Keeps only the current user's downloaded singles (status 3, type "1") whose
                    // id is in productIds. Ids with no such row are dropped.
                    List<DownloadEntity> entities = downloadEntities.queryBuilder().where()
                            .eq("status", 3).and()
                            .eq("user_id", SharedPrefManager.shared(GartetorApplication.getApp()).getUserId()).and()
                            .eq("product_type", "1").and()
                            .in("product_id", singleIds).query();

                    // Sorts by title only, decoded from JSON, with no album grouping. The ids are
                    // then emitted in that order.
                    Collections.sort(entities, (DownloadEntity lhs, DownloadEntity rhs) -> {
                        Gson gson = new Gson();
                        Type productType = new TypeToken<ProductV3>() {
                        }.getType();
                        ProductV3 lProduct = gson.fromJson(lhs.getDetail(), productType);
                        ProductV3 rProduct = gson.fromJson(rhs.getDetail(), productType);
                        return lProduct.getTitle().compareTo(rProduct.getTitle());
                    });

                    subscriber.onNext(entities);
                } catch (SQLException e) {
                    subscriber.onError(e);
                    e.printStackTrace();
                }
            }
        }).compose(new RxUtils.ListTransformer<DownloadEntity, String>() {
            @Override
            protected Observable<String> transform(DownloadEntity downloadEntity) {
                return Observable.just(downloadEntity.getProductId());
            }
        }).compose(RxUtils.switchIOAndMainThreadTransformer());
    }

    /**
     * delete products which are downloaded
     */
    public synchronized void deleteProductDownloadFromDBAndSharePreference(String productId) {
        // Removes the row first and then the id from the preference list. The list is written back
        // only if it held the id, and remove(Object) removes only the first copy.
        mDownloadEntities.deleteById(productId);
        List<String> downloadedProductIdList = mSharedPrefManager.getUserDownloadedProductIdList();
        if (downloadedProductIdList.contains(productId)) {
            downloadedProductIdList.remove(productId);
            mSharedPrefManager.setUserDownloadedProductIdList(downloadedProductIdList);
        }
    }

    public MusicFiles getMusicFiles(String productId) {
        // Precondition: a download row with a non-null detail must exist, because entity and prod
        // are dereferenced without checks.
        DownloadEntity entity = mDownloadEntities.queryForId(productId);
        Type productType = new TypeToken<ProductV3>() {
        }.getType();
        ProductV3 prod = mGson.fromJson(entity.getDetail(), productType);
        return prod.getMusicFiles();
    }

    /**********             store the download information of a product            **********/
    private synchronized void storeProductDownloadInfoToDB(String productId, int status, String productType, String detail, String albumId) {
        DownloadEntity downloadEntity = new DownloadEntity();
        downloadEntity.setProductId(productId);
        downloadEntity.setStatus(status);
        downloadEntity.setProductType(productType);
        downloadEntity.setDetail(detail);
        downloadEntity.setAlbumId(albumId);
        // The user id is read when the row is written, so rows belong to whoever is signed in at
        // that moment.
        downloadEntity.setUserId(SharedPrefManager.shared(GartetorApplication.getApp()).getUserId());
        downloadEntity.setCreateTime(System.currentTimeMillis() + "");
        downloadEntity.setUpdateTime(System.currentTimeMillis() + "");

        mDownloadEntities.createOrUpdate(downloadEntity);
    }

    /**
     * 恢复老数据
     */
    @WorkerThread
    private void restoreData(int localVersion) {
        // The source is chosen by the old version code: -1 reads the ids from the old
        // DownloadingProductTable, and any other code reads them from the preference list.
        Observable<PackedData<List<ProductV3>>> packedDataObservable = null;
        //当app没安装的时候获取本地版本号为-1
        if (localVersion == -1) {
            packedDataObservable = getItemDownLoadsObservableByDB();
        } else {
            packedDataObservable = getItemDownLoadsObservableBySharePreference();
        }

        // null means the preference path had no ids. It has already stored the version code, so
        // restore ends here.
        if (packedDataObservable != null) {
            // addAlbumIdForSingle subscribes to this same cold Observable again. The source query
            // and the asyncFetchItemDownloadList call therefore run a second time. Both sources
            // observe on Schedulers.io(), so onNext runs on an IO thread.
            final Observable<PackedData<List<ProductV3>>> finalPackedDataObservable = packedDataObservable;
            packedDataObservable.subscribe(new RxUtils.SimpleSubscriber<PackedData<List<ProductV3>>>() {
                @Override
                public void onNext(PackedData<List<ProductV3>> listPackedData) {
                    //第一步恢复单曲的下载信息到数据库
                    restoreSinglesToDB(listPackedData);
                    //第二步恢复单曲所在专辑的相关信息
                    addAlbumIdForSingle(finalPackedDataObservable);
                }

                @Override
                public void onError(Throwable e) {
                    Logger.t("restore_data").e("恢复数据失败" + e.getMessage());
                    super.onError(e);
                }
            });
        }
    }

    /**
     * 添加albumId
     *
     * @param finalPackedDataObservable
     */
    private void addAlbumIdForSingle(Observable<PackedData<List<ProductV3>>> finalPackedDataObservable) {
        // Keeps the album products (type "2") from the fetched list and maps them to their ids. It
        // then fetches those albums with asyncFetchMyProduct and writes each album's id into the
        // album_id of its single rows.
        finalPackedDataObservable
                .map(new Func1<PackedData<List<ProductV3>>, List<ProductV3>>() {
                    @Override
                    public List<ProductV3> call(PackedData<List<ProductV3>> packedData) {
                        //把ProductType，是专辑的过滤出来，然后找出它所对应的单曲ID
                        List<ProductV3> products = new ArrayList<>();
                        for (ProductV3 productV3 : packedData.getData()) {
                            if (productV3.getProductType().equals("2")) {
                                products.add(productV3);
                            }
                        }
                        return products;
                    }
                })
                .compose(new RxUtils.ListTransformer<ProductV3, String>() {
                    @Override
                    protected Observable<String> transform(ProductV3 productV3) {
                        return Observable.just(productV3.getProductId());
                    }
                })
                .filter(new Func1<List<String>, Boolean>() {
                    @Override
                    public Boolean call(List<String> strings) {
                        // With no albums, no later step would store the version code, so it is
                        // stored here and the chain stops.
                        if (strings == null || strings.size() == 0) {
                            //当下载信息为null或者size=0的时候，需要更新版本号
                            mSharedPrefManager.setAppVersionCode
                                    (GartetorUtils.getAppVersionCode(GartetorApplication.getApp()));
                        }
                        return strings != null && strings.size() > 0;
                    }
                })
                .flatMap(new Func1<List<String>, Observable<PackedData<List<ProductV3>>>>() {
                    @Override
                    public Observable<PackedData<List<ProductV3>>> call(List<String> strings) {
                        return AppModelManager.shared().asyncFetchMyProduct(strings);
                    }
                }).subscribe(new RxUtils.SimpleSubscriber<PackedData<List<ProductV3>>>() {
            @Override
            public void onNext(PackedData<List<ProductV3>> packedData) {
                // restoreSinglesToDB receives the whole response once, before this loop. The ids
                // saved in step one are kept and the ids it stores are added to them.
                List<String> savedIds = mSharedPrefManager.getUserDownloadedProductIdList();
                //第一步恢复单曲的下载信息到数据库
                restoreSinglesToDB(packedData);
                // restoreSinglesToDB has just overwritten the preference list. Its new ids are
                // appended to the list saved before the call, skipping duplicates. Example: saved
                // [s1, s2] and new [a1, s2] give [s1, s2, a1].
                for (String id : mSharedPrefManager.getUserDownloadedProductIdList()) {
                    if (!savedIds.contains(id)) {
                        savedIds.add(id);
                    }
                }
                mSharedPrefManager.setUserDownloadedProductIdList(savedIds);
                for (ProductV3 packageProduct : packedData.getData()) {


                    ArrayList<String> singleIds = new ArrayList<>();

                    try {
                        //优先从SingleIds中取出单曲ID
                        String[] ids = packageProduct.getSingleIds().split(",");
                        singleIds = new ArrayList<>(Arrays.asList(ids));
                    } catch (Exception e) {
                        //如果不存在SingleIds，需要从Singles中把SingleId取出
                        for (ProductV3 singleProductV3 : packageProduct.getSingles()) {
                            singleIds.add(singleProductV3.getProductId());
                        }
                    }

                    if (singleIds.size() == 0) {
                        // return leaves the whole onNext, not just this album, so albums later in
                        // the list are not processed.
                        return;
                    }

                    //去数据库把单曲对应所属的Album修改成当前ProductId
                    for (String singleId : singleIds
                            ) {
                        // A new UpdateBuilder is made for each single, so each update carries only
                        // its own where clause. A failed update is logged, and the loop moves on
                        // to the next single.
                        UpdateBuilder<DownloadEntity, String> downloadEntityStringUpdateBuilder
                                = GartetorDBHelper.getDatabaseHelper(GartetorApplication.getApp()).getDownloadEntityDao().updateBuilder();

                        try {
                            downloadEntityStringUpdateBuilder.updateColumnValue("album_id", packageProduct.getProductId())
                                    .where().eq("product_id", singleId);
                            downloadEntityStringUpdateBuilder.update();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }

                    //更新本地的版本号，标记这一次的数据库恢复是成功的
                    mSharedPrefManager.setAppVersionCode
                            (GartetorUtils.getAppVersionCode(GartetorApplication.getApp()));
                    Logger.t("restore_data").i("恢复数据成功！");
                }
            }

            @Override
            public void onError(Throwable e) {
                // The version code is not stored on this path, unless an earlier album already
                // stored it, so the next InitDB repeats the whole restore.
                super.onError(e);
                Logger.t("restore_data").e("恢复数据失败！");
                e.printStackTrace();
                //把是否恢复数据成功置为false
                mSharedPrefManager.setIsRestoreDataSuccess
                        (false);
            }
        });
    }

    /**
     * 从数据库恢复单曲的下载信息，之前的老数据都是放在数据库中
     */
    private Observable<PackedData<List<ProductV3>>> getItemDownLoadsObservableByDB() {
        // Reads old-table rows with dl_status 3 and maps them to product ids. It then fetches
        // their product data from AppModelManager, and subscribeOn(Schedulers.io()) moves the
        // query onto an IO thread.
        return Observable.create(new Observable.OnSubscribe<List<DownloadingProductTable>>() {
            @Override
            public void call(Subscriber<? super List<

                    DownloadingProductTable> > subscriber) {

                try {
                    List<

                                DownloadingProductTable > arrayList = GartetorDBHelper.getDatabaseHelper(GartetorApplication.getApp())

                            .getDownloadingProductDao()

                            .queryBuilder()

                            .where()

                            .eq("dl_status", 3 )



                            .query();

                    subscriber.onNext(arrayList);

                    Logger.t("restore_data").i("获取旧数据库中的下载信息：", arrayList.toString());
                } catch (SQLException e) {
                    subscriber.onError(e) ;

                    Logger.t("restore_data").i("获取旧数据库中的下载信息出错：", e.getErrorCode());
                }
            }
        }).filter(new Func1<List<
                DownloadingProductTable>, Boolean>() {
            @Override
            public Boolean call(List<DownloadingProductTable> downloadingProductTables) {

                // With no old downloads, the version code is stored and the filter ends the chain,
                // so restoreData's subscriber never gets onNext.
                if (downloadingProductTables == null || downloadingProductTables.size() == 0) {
                    //当下载信息为null或者size=0的时候，需要更新版本号
                    mSharedPrefManager.setAppVersionCode(GartetorUtils.getAppVersionCode(GartetorApplication.getApp()));
                }
                return downloadingProductTables != null && downloadingProductTables.size() > 0;
            }
        })
                .compose(new RxUtils.ListTransformer<DownloadingProductTable, String>() {
                    @Override
                    protected Observable<String> transform(DownloadingProductTable downloadingProductTable) {
                        return Observable.just(downloadingProductTable.getProductId());
                    }
                })
                .flatMap(new Func1<List<String>, Observable<PackedData<List<ProductV3>>>>() {
                    @Override
                    public Observable<PackedData<List<ProductV3>>> call(List<String> productIds) {

                        Logger.t("restore_data").i("得到旧数据库中的productId list：", productIds.toString());

                        return AppModelManager.shared().asyncFetchItemDownloadList(productIds);
                    }
                })
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io());
    }

    /**
     * 在SharePreference中获取单曲的产品ID
     */
    private Observable<PackedData<List<ProductV3>>> getItemDownLoadsObservableBySharePreference() {

        List<String> DownloadedProductIdListFromSharePreference = SharedPrefManager.shared(GartetorApplication.getApp())
                .getUserDownloadedProductIdList
                                        (     );

        // With no stored ids, the version code is stored and null is returned, which tells
        // restoreData to do nothing.
        if (DownloadedProductIdListFromSharePreference == null || DownloadedProductIdListFromSharePreference.size() == 0){
            mSharedPrefManager.setAppVersionCode(
                    GartetorUtils.getAppVersionCode(GartetorApplication.getApp()));
            return null;
        }

        // The id list is wrapped so the fetch runs only on subscription, and on Schedulers.io().
        return Observable.just(DownloadedProductIdListFromSharePreference).flatMap(new Func1<List<String>, Observable<PackedData<List<ProductV3>>>>() {
            @Override
            public Observable<PackedData<List<ProductV3>>> call(List<String> productIds) {
                Logger.t("restore_data").i("得到sharePreference中的productId list：", productIds.toString());
                return AppModelManager.shared()
                        .asyncFetchItemDownloadList(productIds)
                        ;
            }
        })
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io());
    }

    /**
     * 恢复单曲的下载信息到数据库
     */
    private void restoreSinglesToDB(PackedData<List<ProductV3>> packedData) {
        // Writes a status-3 row, with album id "", for each product that passes
        // isProductExistInStorage, all inside one callBatchTasks call. It then replaces the
        // preference list with exactly those ids, which is why the album step merges its results.
        // If the batch throws, the list is not written.
        final List<ProductV3> products = packedData.getData();
        final List<String> downloadedProductId = new ArrayList<>();
        //批量存储下载的单曲信息到数据库
        try {
            mDownloadEntities.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (ProductV3 productV3 : products
                            ) {
                        if (!isProductExistInStorage(productV3)) {
                            continue;
                        }

                        storeProductDownloadedInfoToDB(productV3, "");
                        downloadedProductId.add(productV3.getProductId());
                    }
                    return null;
                }
            });
            mSharedPrefManager.setUserDownloadedProductIdList(downloadedProductId);
        } catch (Exception e) {
            Logger.t("restore_data").e("恢复下载的单曲数据失败！");
            e.printStackTrace();
        }
    }

    /**
     * 判断产品是否存在文件系统中
     */
    private boolean isProductExistInStorage(ProductV3 productV3) {
        // Albums (type "2") count as present without a file check. A single needs the path
        // <productDir>/<productId> to exist, so a single with no file gets no row and does not
        // enter the id list.
        if (productV3.getProductType().equals("2"))
            return true;

        String productPath = GartetorUtils.getProductDir(GartetorApplication.getApp()) + File.separator + productV3.getProductId();
        if (new File(productPath).exists())
            return true;
        else
            return false;
    }
}
