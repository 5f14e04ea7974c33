/*
 * Downloads a package product by splitting it into its single items, running at most two single
 * downloads at a time and queuing the rest. download() loads the package detail, counts items
 * whose stored status is already 3, starts or queues the others, and reports progress or
 * completion. A local broadcast receiver, registered in the constructor, handles each single's
 * finish or failure. On finish it advances the shared count and starts the next queued task, and
 * once nothing is queued or running it marks the package finished. A single failure clears the
 * queue and pauses the whole package.
 */
package com.milador.musicplayalong.filedownload;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.Nullable;

import com.milador.lib.receiver.MiladorBaseReceiver;
import com.milador.musicplayalong.GartetorApplication;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.DownloadingProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.db.DBManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.orhanobut.logger.Logger;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/***
 * 对一个Pakage的下载任务
 */
public class PackageDownloadTask extends AbstractDownloadTask {

    private ProductV3 mProduct = null;  //Package里所有歌曲的信息
    /**
     * Shared by download() and the receiver; it is the numerator of every progress figure.
     */
    private int mDownloadedCount;       //记录下载了多少首歌曲
    private String mProductId = null;
    boolean hasStart = false;
    /**
     * Singles waiting for one of the two running slots, filled by download() and drained by the
     * finish handler.
     */
    private LinkedBlockingQueue<IDownloadTask> mPackageDownloadingBlockQueue = new LinkedBlockingQueue<>(); //等待的下载队列
    /**
     * Keyed by single product id, so the receiver can tell this package's broadcasts from those of
     * any other download.
     */
    private Map<String,IDownloadTask> mPackageRunningTasks = new LinkedHashMap<>();  //正在下载的
    /**
     * Handed on unchanged to every SingleDownloadTask.
     */
    private int mThreadCount;

    /**
     * Rows are keyed by product id string, so createOrUpdate replaces a package's earlier row.
     */
    RuntimeExceptionDao<DownloadingProductTable, String> mDownloadingProductDao;
    ProductHelper productHelper;




    public PackageDownloadTask(Context context, String productId, int threadCount) {
        mContext = context;
        mThreadCount = threadCount;
        mProductId = productId;

        GartetorDBHelper helper = GartetorDBHelper.getDatabaseHelper(mContext);
        mDownloadingProductDao = helper.getDownloadingProductDao();
        productHelper = ProductHelper.obtain(mContext);

        // Registering here, before download() can start any single, means the first finish
        // broadcast cannot arrive while nothing is listening.
        register(context);
    }

    private void register(Context context) {
        // The isRegistered check keeps a second call from registering the same receiver twice.
        if (!packageSingleDownloadFinishReceiver.isRegistered()) {
            packageSingleDownloadFinishReceiver.registerTo(context);
        }
    }

    private void unRegister() {
        if (packageSingleDownloadFinishReceiver.isRegistered()) {
            packageSingleDownloadFinishReceiver.unregisterFrom();
        }
    }

    @Override
    public String getProductId() {
        return mProductId;
    }

    @Override
    public void download() {
        // A failed local lookup falls back to fetching the product from the server
        try {
            mProduct = productHelper.getDetailProduct(mProductId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            //Store in database
            if (mProduct == null || mProduct.getSingleIds() == null) {
                mProduct = AppModelManager.shared().syncFetchProduct(mProductId);
                if(mProduct == null)
                    throw new Exception("Get Package Item detail fail");
                productHelper.createOrUpdateProductV3Table(mProduct);
                DBManager.Holder.getInstance().storeProductDownloadingInfoToDB(mProduct,"");
            }

            //读取Package下所有的歌曲
            List<ProductV3> list = AppModelManager.shared().syncFetchItemDownloadList(mProduct);
            productHelper.checkingProductsState(list);

            // Iterating from the end means the last items in the list take the two running slots
            // first.
            for (int i = list.size() - 1; i >= 0; i--) {
                ProductV3 product = list.get(i);
                DownloadingProductTable productTable = mDownloadingProductDao.queryForId(product.getProductId());

                // Status 3, the value this class writes when a package completes, counts as
                // already downloaded, so such singles are neither started nor queued.
                if((productTable != null) && (productTable.getStatus() == 3)) {
                    mDownloadedCount ++;
                }else {
                    SingleDownloadTask downloadTask = new SingleDownloadTask(mContext, product, mThreadCount, getProductId());

                    // With five undownloaded items, indices 4 and 3 start at once and 2, 1, 0 are
                    // queued and recorded in the database against this package's id.
                    if (mPackageRunningTasks.size() < 2) {
                        mPackageRunningTasks.put(product.getProductId(), downloadTask);
                        downloadTask.download();
                        onDownloadStart(mProductId);
                    } else {
                        mPackageDownloadingBlockQueue.put(downloadTask);
                        DBManager.Holder.getInstance().storeProductDownloadingInfoToDB(product,getProductId());
                    }
                }
            }

            DBManager.Holder.getInstance().storeProductDownloadingInfoToDB(mProduct,"");

            // When nothing is downloaded yet, no progress is reported here; each started single
            // has already triggered onDownloadStart.
            if(mDownloadedCount > 0) {
                // If every single was already stored, the package is finished immediately and its
                // own row is written with status 3 and type "2".
                if(mDownloadedCount == mProduct.getSinglesSize()) {
                    onDownloadFinished(mProductId);
                    productHelper.updateStatusInDownloadingList(mProductId, 3);
                    DownloadingProductTable table = new DownloadingProductTable();
                    table.setProductId(mProductId);
                    table.setProductType("2");
                    table.setStatus(3);
                    table.setModifyDate(System.currentTimeMillis());
                    mDownloadingProductDao.createOrUpdate(table);
                } else {
                    // Multiplying by 1.0 keeps the division in floating point before truncation,
                    // e.g. 3 of 8 downloaded gives 300/8 = 37.5, reported as 37.
                    int progress = (int)((mDownloadedCount * 1.0 * 100) / mProduct.getSingles().size());
                    if(progress == 100) {
                        onDownloadFinished(mProductId);
                        DBManager.Holder.getInstance().storeProductDownloadedInfoToDB(mProduct,"");
                    }else
                        onDownloading(mProductId, progress);
                }
            }

        }catch (Exception e) {
            // Unregistering first stops any single that did start from updating this failed
            // package through later broadcasts.
            unRegister();
            Logger.e(e.getMessage());
            onDownloadFailure(mProductId, e);
            DBManager.Holder.getInstance().storeProductDownloadFailedInfoToDB(mProduct,"");
        }
    }

    @Override
    public void pause() {
        // A snapshot is iterated because the map can change while tasks are paused, for example
        // from the failure handler.
        for (IDownloadTask downloadTask : new ArrayList<>(mPackageRunningTasks.values())) {
            if (downloadTask != null) {
                downloadTask.pause();
            }
        }

        // Queued tasks never started, so they are dropped rather than paused; a later download()
        // rebuilds the queue from stored statuses.
        mPackageDownloadingBlockQueue.clear();
        unRegister();
        try {
            if(mProduct != null) {
                DBManager.Holder.getInstance().storeProductDownloadPauseInfoToDB(mProduct, "");
            }
            productHelper.updateSingleStatusAndProgress(mProductId, ProductV3.PRODUCT_STATUS_DOWNLOAD_PAUSE, -1);
            productHelper.updateStatusAndProgressInDownloadingList(mProductId, 7, -1);
        } catch (SQLException e) {
            // A database failure is reported, but onDownloadPause below still fires.
            onDownloadFailure(mProductId, e);
            Logger.t("download_error").e(e, "将歌曲暂停的状态同步到数据库失败" + mProductId);
        }
        onDownloadPause(mProductId);
    }

    @Override
    public void delete() {
        // Only the receiver is detached; running singles are not stopped, and their broadcasts no
        // longer update this package.
        unRegister();
    }

    /**
     * Only the finish and failure actions are added to the filter, so onReceive is driven by those
     * two broadcasts.
     */
    public MiladorBaseReceiver packageSingleDownloadFinishReceiver = new MiladorBaseReceiver() {
        @Override
        public boolean registerTo(Context context) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_FINISH");
            filter.addAction("com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_FAILURE");
            return super.localRegisterTo(context, filter);
        }

        @Override
        public void onReceive(Context context, @Nullable Intent intent) {
            // The extra holds the single's id, not the package's, and is matched against the
            // running map keys.
            String productId = intent.getStringExtra("extra_product_id");
            switch (intent.getAction()) {
                case "com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_FINISH":
                    if (mPackageRunningTasks.containsKey(productId)) {
                        // Progress here divides by the singles list size, e.g. the fifth finish
                        // out of 8 gives 500/8 = 62.
                        int productCount = mProduct.getSingles().size();

                        mDownloadedCount ++;
                        int progress = (int)((mDownloadedCount * 1.0 * 100) / productCount);

                        try {
                            onDownloading(mProductId, progress);
                            DownloadingProductTable table = new DownloadingProductTable();
                            table.setProductId(mProductId);
                            table.setProgress(progress);
                            table.setProductType(mProduct.getProductType());
                            // Status 2 marks the package row as still downloading while singles
                            // remain.
                            table.setStatus(2);
                            table.setModifyDate(System.currentTimeMillis());
                            mDownloadingProductDao.createOrUpdate(table);
                            productHelper.updateSingleStatusAndProgress(mProductId, ProductV3.PRODUCT_STATUS_DOWNLOADING, 100);   //Product下载值置为100%
                        } catch (SQLException e) {
                            e.printStackTrace();
                            onDownloadFailure(mProduct.getProductId(), e);
                        }

                        // Removing the finished single frees a slot before the queue is checked.
                        mPackageRunningTasks.remove(productId);
                        if (mPackageRunningTasks.size() < 2) {
                            if (mPackageDownloadingBlockQueue.size() > 0) {
                                // poll cannot return null here because the queue size was checked
                                // just above.
                                final IDownloadTask downloadTask = mPackageDownloadingBlockQueue.poll();
                                // Stored under the single's id so its own finish or failure
                                // broadcast is recognised.
                                mPackageRunningTasks.put(downloadTask.getProductId(), downloadTask);
                                // The next download runs on a new thread so that onReceive returns
                                // without waiting for it.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        super.run();
                                        downloadTask.download();
                                    }
                                }.start();
                            } else if (mPackageRunningTasks.isEmpty()) {
                                // With the queue empty and no single still running, the package is
                                // marked finished, its id is
                                // appended to the stored downloaded-id list, and the receiver
                                // stops listening.
                                try {
                                    mProduct.setStatus(ProductV3.PRODUCT_STATUS_IN_DEVICE);
                                    productHelper.updateSingleStatusAndProgress(mProductId, ProductV3.PRODUCT_STATUS_IN_DEVICE, 100);
                                    productHelper.updateStatusInDownloadingList(mProductId, 3);
                                    onDownloadFinished(getProductId());
                                    DBManager.Holder.getInstance().storeProductDownloadedInfoToDB(mProduct, "");
                                    // The stored id list is read, extended and written back as
                                    // JSON; the id is appended without checking whether it is
                                    // already present.
                                    List<String> pIdList = SharedPrefManager.shared(GartetorApplication.getApp()).getUserDownloadedProductIdList();
                                    pIdList.add(getProductId());
                                    Type type = new TypeToken<List<String>>(){}.getType();
                                    String pIdListJson = new Gson().toJson(pIdList, type);
                                    SharedPrefManager.shared(GartetorApplication.getApp()).setUserDownloadedProductIdListJson(pIdListJson);
                                    // Called from inside the receiver, so no further broadcast
                                    // reaches this package task.
                                    unregisterFrom();
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                    onDownloadFailure(mProduct.getProductId(), e);
                                }
                            }
                        }
                    }
                    break;

                case "com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_FAILURE":
                    if (mPackageRunningTasks.containsKey(productId)) {
                        // One failed single fails the whole package: the failed single and the queue
                        // are dropped before pausing, and the running map is emptied afterwards.
                        mPackageRunningTasks.remove(productId);
                        mPackageDownloadingBlockQueue.clear();
                        onDownloadFailure(mProductId, new Exception("Package 下载失败"));
                        // pause() also pauses the other running single and unregisters the
                        // receiver, so later broadcasts for this package are ignored.
                        pause();
                        // Cleared only after pause(), which needs the remaining entries to know
                        // which tasks to pause.
                        mPackageRunningTasks.clear();
                    }
                    break;

                case "com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_START":
                    // hasStart keeps the package-level start record and callback to a single write
                    // however many singles report a start.
                    if (mPackageRunningTasks.containsKey(productId) && !hasStart) {
                        hasStart = true;
                        DownloadingProductTable table = new DownloadingProductTable();
                        table.setProductId(mProductId);
                        table.setProductType(mProduct.getProductType());
                        table.setStatus(2);
                        table.setModifyDate(System.currentTimeMillis());
                        mDownloadingProductDao.createOrUpdate(table);
                        onDownloadStart(getProductId());
                    }
            }
        }
    };
}
