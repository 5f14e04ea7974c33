/*
 * Queues and runs product downloads as a started service, driven by intents with start, pause,
 * pause-all and delete actions. Each added product becomes a single or package task kept in
 * allTasks. Up to three tasks run at once in runningTasks, each on its own thread, and the rest
 * wait in a queue. The tasks report finish and inner failure by local broadcast; the receiver uses
 * these to free a slot and pull the next queued task, or to retry a failed one on a timer.
 * Deletion pauses the task and clears its files and database rows on a background thread.
 */
package com.milador.musicplayalong.filedownload;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.milador.lib.receiver.MiladorBaseReceiver;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.DownloadingProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.file.FileDeleteHelper;
import com.milador.musicplayalong.db.DBManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

public class DownloadService extends Service {

    /**
     * Intent extras read by the action handlers: either a single product id and type, or a boolean
     * flag plus a parcelable list of SimpleDownloadProduct for batch starts.
     */
    public static final String EXTRO_DOWNLOAD_PRODUCT_ID = "gartetor_extra_download_product_id";
    public static final String EXTRO_DOWNLOAD_PRODUCT_TYPE = "gartetor_extra_download_product_type";
    public static final String EXTRO_DOWNLOAD_PRODUCT_LIST = "gartetor_extra_download_product_list";
    public static final String EXTRO_IS_DOWNLOAD_PRODUCT_LIST = "gartetor_extra_is_download_product_list";
    /**
     * Actions dispatched in onStartCommand; any other action is ignored.
     */
    public static final String ACTION_START = "gartetor_download_action_start";
    public static final String ACTION_PAUSE = "gartetor_download_action_pause";
    public static final String ACTION_PAUSE_ALL = "gartetor_download_action_pause_all";
    public static final String ACTION_DELETE = "gartetor_download_action_delete";

    /**
     * 最大下载任务数量
     */
    public static final int runThreadCount = 2;
    /**
     * 所有下载任务集合
     */
    private Map<String, IDownloadTask> allTasks = new HashMap<>();
    /**
     * 正在下载的任务集合
     */
    private Map<String, IDownloadTask> runningTasks = new HashMap<>();
    /**
     * 下载任务重试次数记录集合
     */
    private Map<String, Integer> retryRecords = new HashMap<>();
    /**
     * 等待下载任务队列
     */
    private LinkedBlockingQueue<IDownloadTask> mDownloadTaskBlockingQueue =
            new LinkedBlockingQueue<>();

    /**
     * Listens locally for the tasks' finish and inner-failure broadcasts. It is registered in
     * onCreate and unregistered in onDestroy, and it keeps its retry counts in retryRecords, keyed
     * by product id.
     */
    public MiladorBaseReceiver productDownloadFinishReceiver = new MiladorBaseReceiver() {
        @Override
        public boolean registerTo(Context context) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_FINISH");
            filter.addAction("com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_FAILURE_INNER");
            return localRegisterTo(context, filter);
        }

        @Override
        public void onReceive(Context context, @Nullable final Intent intent) {
            switch (intent.getAction()) {
                case "com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_FINISH":
                    String productIdFinish = intent.getStringExtra("extra_product_id");
                    // Removing the task before startNextQueuedTask lets that method's size check
                    // pass. Clearing the retry record means a later download of the same product
                    // counts its retries from zero.
                    runningTasks.remove(productIdFinish);
                    retryRecords.remove(productIdFinish);
                    // 下载任务完成后，启动去一下一个任务，确保始终有3个任务在队列中下载
                    startNextQueuedTask();
                    break;
                case "com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_FAILURE_INNER":
                    // 下载失败会自动重试3次
                    String productId = intent.getStringExtra("extra_product_id");
                    // Only a task still in runningTasks is retried, so a failure from a task
                    // already paused or deleted is ignored.
                    IDownloadTask task = runningTasks.get(productId);
                    if (task != null) {
                        task.pause();
                        retry(productId, task);
                    }
                    break;
            }
        }

        // Steps the count kept in retryRecords. No record schedules retry 1, a record of 1
        // schedules retry 2, a record of 2 schedules retry 3, and a record of 3 gives up. A
        // product is therefore attempted at most four times: the first try plus three retries.
        private void retry(final String productId, final IDownloadTask failedDownloadTask) {
            if (!retryRecords.containsKey(productId)) {
                retryTimes(productId, failedDownloadTask, 1);
            } else {
                int count = retryRecords.get(productId);
                switch (count) {
                    case 1:
                        retryTimes(productId, failedDownloadTask, 2);
                        break;
                    case 2:
                        retryTimes(productId, failedDownloadTask, 3);
                        break;
                    case 3:
                        // Giving up frees the slot, starts the next queued task, and only then
                        // reports the outward PRODUCT_DOWNLOAD_FAILURE action rather than the
                        // inner one the tasks send.
                        retryRecords.remove(productId);
                        runningTasks.remove(productId);
                        startNextQueuedTask();
                        // 重试三次都失败，通知下载失败
                        onDownloadFailure(productId, new Throwable("ProductID:" + productId + ":重试三次失败!!!"));
                        break;
                }
            }
        }

        // Schedules the retry on the shared timer with a delay of (count - 1) * 5000 ms: retry 1
        // runs at once, retry 2 after 5000 ms, retry 3 after 10000 ms. The task stays in
        // runningTasks while it waits, so it keeps holding its slot.
        private void retryTimes(final String productId, final IDownloadTask failedDownloadTask, final int count) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Logger.t("retry").e("download_error--" + productId + "--第 [" + count + "] 次下载重试");
                    failedDownloadTask.download();
                }
            }, (count - 1) * 5 * 1000);
            retryRecords.put(productId, count);
        }
    };
    /**
     * Set up in onCreate; the delete thread uses it to write a product's downloading row back with
     * status 0.
     */
    RuntimeExceptionDao<DownloadingProductTable, String> downloadingProductDao;
    ProductHelper productHelper;
    UpdateBuilder<DownloadThreadInfo, String> downloadThreadInfoStringUpdateBuilder;
    /**
     * Created in onCreate; it runs the delayed retry tasks on its own background thread.
     */
    Timer timer;

    @Override
    public void onCreate() {
        super.onCreate();
        if (!productDownloadFinishReceiver.isRegistered()) {
            productDownloadFinishReceiver.registerTo(this);
        }
        productHelper = ProductHelper.obtain(this);
        downloadThreadInfoStringUpdateBuilder = GartetorDBHelper.getDatabaseHelper(this).getDownloadThreadInfoDao().updateBuilder();
        downloadingProductDao = GartetorDBHelper.getDatabaseHelper(this).getDownloadingProductDao();
        timer = new Timer();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound; returning null refuses any binding.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is skipped, because the system may pass null when it restarts the service.
        if (intent != null) {
            if (ACTION_START.equals(intent.getAction())) {
                actionStart(intent);
            } else if (ACTION_PAUSE.equals(intent.getAction())) {
                actionPause(intent);
            } else if (ACTION_DELETE.equals(intent.getAction())) {
                actionDelete(intent);
            } else if (ACTION_PAUSE_ALL.equals(intent.getAction())) {
                actionPauseAllForLogout();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void actionStart(Intent intent) {
        // With the list flag set, the list extra is used and the single id and type extras are
        // ignored; otherwise only the single extras are read.
        boolean isList = intent.getBooleanExtra(EXTRO_IS_DOWNLOAD_PRODUCT_LIST, false);
        if (isList) {
            ArrayList<SimpleDownloadProduct> productList = intent.getParcelableArrayListExtra(EXTRO_DOWNLOAD_PRODUCT_LIST);
            for (SimpleDownloadProduct download : productList) {
                String productId = download.getProductId();
                String productType = download.getProductType();
                addTask(productId, productType);
            }
        } else {
            String productId = intent.getStringExtra(EXTRO_DOWNLOAD_PRODUCT_ID);
            String productType = intent.getStringExtra(EXTRO_DOWNLOAD_PRODUCT_TYPE);
            addTask(productId, productType);
        }
    }

    /**
     * Drops the request when the id or type is missing. Type "1" builds a SingleDownloadTask; any
     * other type builds a PackageDownloadTask.
     */
    private void addTask(String productId, String productType) {
        if (productId == null || productType == null) {
            return;
        }
        IDownloadTask downloadTask;
        if (productType.equals("1")) {
            downloadTask = new SingleDownloadTask(this, productId, 2);
        } else {
            downloadTask = new PackageDownloadTask(this, productId, 2);
        }
        // allTasks always ends up holding the most recent task object for the id, even when the
        // request is then dropped as a duplicate. Pause and delete find queued tasks through this
        // map.
        allTasks.put(productId, downloadTask);
        // skip tasks that are already downloading or waiting
        if (runningTasks.containsKey(productId) || mDownloadTaskBlockingQueue.contains(downloadTask)) {
            return;
        }
        // runThreadCount + 1 gives a limit of three. With 0, 1 or 2 tasks running, the task starts
        // at once on a new thread; with 3 running, it goes to the queue.
        if (runningTasks.size() < runThreadCount + 1) {  // 最多同时下载3个任务
            runningTasks.put(productId, downloadTask);
            final IDownloadTask finalDownloadTask = downloadTask;
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    finalDownloadTask.download();
                }
            }.start();
        } else {
            // A queued task is also recorded as pending in the database, with a flag that tells
            // single from package. It is marked in the downloading list with status 1 and progress
            // 0.
            mDownloadTaskBlockingQueue.add(downloadTask);
            DBManager.Holder.getInstance().storeProductDownloadPendingInfoToDB(downloadTask.getProductId(), downloadTask instanceof SingleDownloadTask);
            productHelper.updateStatusAndProgressInDownloadingList(productId, 1, 0);
        }
    }

    /**
     * Logout path: the queue is emptied first, then each running task is paused and the running
     * map cleared. allTasks and retryRecords are not touched here.
     */
    private void actionPauseAllForLogout() {
        mDownloadTaskBlockingQueue.clear();
        if (runningTasks != null && runningTasks.size() > 0) {
            for (IDownloadTask task : runningTasks.values()) {
                task.pause();
            }
        }
        runningTasks.clear();
        //clear database matched downLoadingTask info when logout
        try {
            // Raw SQL removes every thread-progress row and every downloading-product row, then
            // resets both tables' sqlite_sequence counters so new generated ids start again from
            // 1. Any exception is printed and swallowed, and the in-memory state stays cleared.
            GartetorDBHelper.getDatabaseHelper(this).getDownloadThreadInfoDao().queryRaw("delete from " + DownloadThreadInfo.TABLE_NAME);
            GartetorDBHelper.getDatabaseHelper(this).getDownloadThreadInfoDao().queryRaw("update sqlite_sequence SET seq = 0 where name ='download_thread_info'");
            GartetorDBHelper.getDatabaseHelper(this).getDownloadingProductDao().queryRaw("delete from downloading_product");
            GartetorDBHelper.getDatabaseHelper(this).getDownloadingProductDao().queryRaw("update sqlite_sequence SET seq = 0 where name ='downloading_product'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pausing frees the running slot and also removes the product from the waiting queue, matched
     * through the task object stored in allTasks. The next queued task is then started to fill the
     * slot.
     */
    private void actionPause(Intent intent) {
        String productId = intent.getStringExtra(EXTRO_DOWNLOAD_PRODUCT_ID);
        IDownloadTask task = runningTasks.get(productId);
        if (task != null) {
            task.pause();
            runningTasks.remove(productId);
        }
        if (mDownloadTaskBlockingQueue.contains(allTasks.get(productId))) {
            mDownloadTaskBlockingQueue.remove(allTasks.get(productId));
        }
        // 暂停任务之后，启动下一个任务，确保始终有3个任务在同时下载
        startNextQueuedTask();
    }

    /**
     * The file and database work runs on a new thread, so the lock is held only while the task
     * lists are updated and that thread is started.
     */
    private synchronized void actionDelete(final Intent intent) {
        // Removing the task from runningTasks before startNextQueuedTask frees its slot for a
        // waiting task.
        final String productId = intent.getStringExtra(EXTRO_DOWNLOAD_PRODUCT_ID);
        final IDownloadTask task = runningTasks.remove(productId);
        if (task != null) {
            task.pause();
        }

        // A task that was only queued has nothing running, so success is broadcast at once. The
        // background thread below still does its cleanup and broadcasts its own result.
        if (mDownloadTaskBlockingQueue.contains(allTasks.get(productId))) {
            mDownloadTaskBlockingQueue.remove(allTasks.get(productId));
            onDeleteSuccess(productId);
        }
        startNextQueuedTask();
        new Thread() {
            @Override
            public void run() {
                super.run();
                // The type is read on the background thread. task is null when the product was not
                // running, so only a task that was running gets its own delete call.
                String productType = intent.getStringExtra(EXTRO_DOWNLOAD_PRODUCT_TYPE);
                if (task != null) {
                    task.delete();
                }

                boolean isDeleted = true;
                // Type "2" is a package. Its single ids come from the product detail's
                // comma-separated singleIds, so "a,b" gives [a, b]. If that lookup throws,
                // singleIds keeps its empty ArrayList and is filled from the singles of the stored
                // download entity; it stays empty when there is no such entity.
                if (productType.equals("2")) {
                    // step1: delete package
                    List<String> singleIds = new ArrayList<>();
                    try {
                        ProductV3 productV3 = productHelper.getDetailProduct(productId);
                        singleIds = Arrays.asList(productV3.getSingleIds().split(","));
                    } catch (Exception e) {
                        ProductV3 productV3FromDownloadEntityByProductId = DBManager.Holder.getInstance().getProductV3FromDownloadEntityByProductId(productId);
                        if (productV3FromDownloadEntityByProductId != null) {
                            for (ProductV3 temp : productV3FromDownloadEntityByProductId.getSingles()) {
                                singleIds.add(temp.getProductId());
                            }
                        }
                    }

                    // Each single with a directory on disk gets its row written back with status
                    // 0, its download record removed, and its directory deleted. The first
                    // directory that cannot be deleted broadcasts failure and ends the thread
                    // before the package row is written.
                    for (String singId : singleIds) {
                        File file = productHelper.getProductDirectory(singId, "1");
                        // step2 : delete singles
                        if (file.exists()) {
                            file.delete();
                            FileDeleteHelper fileDeleteHelper = FileDeleteHelper.obtain();
                            // database config
                            try {
                                DownloadingProductTable entity = new DownloadingProductTable();
                                entity.setProductId(singId);
                                entity.setProductType("1");
                                entity.setStatus(0);
                                entity.setModifyDate(System.currentTimeMillis());
                                downloadingProductDao.createOrUpdate(entity);
                                productHelper.updateSingleStatusAndProgress(productId, 0, 0);
                                DBManager.Holder.getInstance().deleteProductDownloadFromDBAndSharePreference(singId);
                            } catch (SQLException e) {
                                e.printStackTrace();
                                // delete fail
                                onDeleteFail(productId);
                            }
                            isDeleted = fileDeleteHelper.deleteDirectory(file);
                            if (!isDeleted) {
                                // delete fail
                                onDeleteFail(productId);
                                return;
                            }
                        }
                    }
                    // finally : update downloadingProductDao database
                    DownloadingProductTable packageEntity = new DownloadingProductTable();
                    // Once all singles are handled, the package's own row is reset to status 0 and
                    // its download record removed.
                    packageEntity.setProductId(productId);
                    packageEntity.setProductType("2");
                    packageEntity.setStatus(0);
                    packageEntity.setModifyDate(System.currentTimeMillis());
                    downloadingProductDao.createOrUpdate(packageEntity);
                    DBManager.Holder.getInstance().deleteProductDownloadFromDBAndSharePreference(productId);

                } else {
                    // delete single task directly
                    File file = productHelper.getProductDirectory(productId, "1");
                    // The single's directory is deleted only when it exists, and a missing
                    // directory counts as deleted. The row is reset to status 0 in both cases.
                    if (file.exists()) {
                        FileDeleteHelper fileDeleteHelper = FileDeleteHelper.obtain();
                        isDeleted = fileDeleteHelper.deleteDirectory(file);
                    }
                    //修改downloadingProductDao database
                    DownloadingProductTable entity = new DownloadingProductTable();
                    entity.setProductId(productId);
                    entity.setProductType("1");
                    entity.setStatus(0);
                    entity.setModifyDate(System.currentTimeMillis());
                    downloadingProductDao.createOrUpdate(entity);
                    DBManager.Holder.getInstance().deleteProductDownloadFromDBAndSharePreference(productId);
                }
                // isDeleted stays true unless deleteDirectory reported a failure, so this final
                // broadcast reflects whether the directories were removed.
                if (isDeleted) {
                    // delete success
                    onDeleteSuccess(productId);
                } else {
                    // delete fail
                    onDeleteFail(productId);
                }
            }
        }.start();

    }

    /**
     * Fills one free slot. With fewer than three tasks running, the head of the queue moves into
     * runningTasks and downloads on a new thread. On an empty queue, poll returns null and nothing
     * starts.
     */
    private void startNextQueuedTask() {
        if (runningTasks.size() < runThreadCount + 1) {
            final IDownloadTask downloadTask = mDownloadTaskBlockingQueue.poll();
            if (downloadTask != null) {
                runningTasks.put(downloadTask.getProductId(), downloadTask);
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        downloadTask.download();
                    }
                }.start();
            }
        }
    }

    /**
     * Delete results go out as local broadcasts carrying extra_product_id, the same extra the
     * download broadcasts use.
     */
    private void onDeleteSuccess(String productId) {
        Intent intent = new Intent("com.milador.musicplayalong.action.PRODUCT_DELETE_SUCCESS");
        intent.putExtra("extra_product_id", productId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void onDeleteFail(String productId) {
        Intent intent = new Intent("com.milador.musicplayalong.action.PRODUCT_DELETE_FAIL");
        intent.putExtra("extra_product_id", productId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sends the outward PRODUCT_DOWNLOAD_FAILURE action, which is separate from the _INNER action
     * the receiver listens for. In this class it is called only after the third retry has also
     * failed.
     */
    void onDownloadFailure(String productId, Throwable throwable) {
        Logger.t("download").e(throwable, productId);
        Intent intent = new Intent(
                "com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_FAILURE");
        intent.putExtra("extra_product_id", productId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops finish and failure broadcasts from reaching a destroyed service; all
        // three collections are then emptied.
        if (productDownloadFinishReceiver.isRegistered()) {
            productDownloadFinishReceiver.unregisterFrom();
        }
        mDownloadTaskBlockingQueue.clear();
        allTasks.clear();
        runningTasks.clear();
    }
}
