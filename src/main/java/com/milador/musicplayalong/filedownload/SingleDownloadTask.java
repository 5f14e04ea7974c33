/*
 * Downloads one product's zip archive in parallel byte ranges, then unpacks it, encrypts it and
 * records the product as on the device. download() loads and saves the product data, then either
 * reuses the range records stored for this product or asks the server for the file size and splits
 * it into mThreadCount new records. Each range runs as a DownloadThread on a shared cached pool
 * and writes into the same file at its own offset. A finishing thread calls
 * checkAllThreadFinished, which runs afterDownloaded when every range reports done. pause() sets a
 * flag that each thread checks after every write; the thread then stores its byte count, so a
 * later download() resumes from it.
 */
package com.milador.musicplayalong.filedownload;

import android.content.Context;
import android.util.Log;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.GartetorApplication;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.apiwork.product.ProductPreDownloadDataWork;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.DownloadingProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.db.DBManager;
import com.milador.musicplayalong.player.EncryptUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Response;

public class SingleDownloadTask extends AbstractDownloadTask {

    //记录当前产品所有的下载线程
    private List<DownloadThreadInfo> mDownloadThreadInfos;

    /**
     * Stays null after the id-only constructor until download() fetches the product.
     */
    private ProductV3 mProduct = null;
    private String mProductId = null;
    /**
     * Left empty by the id-only constructor; passed to every DBManager store call.
     */
    private String mAlbumId = "";
    /**
     * Set from the Content-Length header only on a fresh download, not when saved ranges are
     * reused.
     */
    private long mContentLength = 0;

    //暂停标识
    private boolean mIsPause = false;


    //配置下载线程数量
    private int mThreadCount;
    //下载线程缓存线程池
    private static ExecutorService sExecutorService = Executors.newCachedThreadPool();
    /**
     * Filled by download() before any thread starts and scanned under the task lock by
     * checkAllThreadFinished.
     */
    private List<DownloadThread> mDownloadThreadList = new ArrayList<>();

    //下载线程数据库
    private RuntimeExceptionDao<DownloadThreadInfo, String> mDownloadThreadInfoDao;
    private RuntimeExceptionDao<DownloadingProductTable, String> mDownloadingProductDao;


    //本地数据库处理
    private ProductHelper mProductHelper;

    /**
     * Prefers the loaded product's id and falls back to the constructor id, so callbacks fired
     * before the product is fetched still carry an id.
     */
    @Override
    public String getProductId() {
        String productId;
        if (mProduct != null) {
            productId = mProduct.getProductId();
        } else {
            productId = this.mProductId;
        }
        return productId;
    }

    /**
     * Builds a task from an id only; download() then fetches the product data.
     */
    public SingleDownloadTask(Context context, String productId, int threadCount) {
        this.mContext = context;
        this.mThreadCount = threadCount;
        this.mProductId = productId;
        this.mDownloadThreadInfoDao = GartetorDBHelper.getDatabaseHelper(mContext).getDownloadThreadInfoDao();
        this.mDownloadingProductDao = GartetorDBHelper.getDatabaseHelper(mContext).getDownloadingProductDao();
        mProductHelper = ProductHelper.obtain(mContext);
    }

    /**
     * Builds a task from a product already held; download() still fetches it again if its music
     * file data is null.
     */
    public SingleDownloadTask(Context context, ProductV3 product, int threadCount, String albumId) {
        this.mContext = context;
        this.mThreadCount = threadCount;
        this.mProduct = product;
        this.mDownloadThreadInfoDao = GartetorDBHelper.getDatabaseHelper(mContext).getDownloadThreadInfoDao();
        this.mDownloadingProductDao = GartetorDBHelper.getDatabaseHelper(mContext).getDownloadingProductDao();
        this.mProductHelper = ProductHelper.obtain(mContext);
        this.mAlbumId = albumId;
    }

    @Override
    public void download() {
        try {
            // A product with no music file data is replaced by the result of syncFetchItemDownload
            // for the stored id.
            if (mProduct == null || mProduct.getMusicFiles() == null) {
                mProduct = AppModelManager.shared().syncFetchItemDownload(mProductId);
            }
            //更新专辑信息
            mProductHelper.createOrUpdateProductV3Table(mProduct);
            //清除之前的音频信息
            mProductHelper.clearMusicInfo(getProductId());
            //保存音频信息
            mProductHelper.saveMusicInfo(mProduct, mProduct.getMusicFiles());

            //缓存下载用户文件基本信息
            PackedData<ProductV3> itemDownload = new PackedData<>();
            // The product is packed with status "0" and handed to
            // ProductPreDownloadDataWork.onExecuted for this product id.
            itemDownload.setStatus("0");
            itemDownload.setData(mProduct);
            new ProductPreDownloadDataWork(getProductId()).onExecuted(mContext, itemDownload);

            //1.查询数据库中是否有下载信息
            mDownloadThreadInfos = mDownloadThreadInfoDao.queryForEq("product_id", getProductId());
            //如果数据库中不存在下载信息
            if ((mDownloadThreadInfos == null) || (mDownloadThreadInfos.size() == 0)) {
                // No saved ranges, so the whole archive is requested once just to read its size.
                String zipUrl = mProduct.getMusicFiles().getZip();
                Response response = DownloadHttpManager.Holder.getInstance().syncRequest(zipUrl);
                if (response.isSuccessful()) {
                    // A missing or non-numeric header throws NumberFormatException, which the
                    // outer catch reports through onDownloadFailure.
                    this.mContentLength = Integer.valueOf(response.header("Content-Length"));
                    // Integer division; a thread count of zero throws ArithmeticException, also
                    // reported as a failure. Example: 1000 bytes over 3 threads gives blocks of
                    // 333.
                    long blockSize = mContentLength / mThreadCount;
                    //生成文件存储路径
                    String path = getFilePath(mProduct);

                    for (int i = 0; i < mThreadCount; i++) {
                        // Ids run from 1, so the last range is the one whose id equals
                        // mThreadCount.
                        int threadId = i + 1;
                        //开始位置（下标从零开始）
                        long startPosition = blockSize * i;
                        //结束位置
                        long endPosition = (blockSize * (i + 1) - 1);
                        long fileSize = mContentLength;
                        // A new range has nothing downloaded, so it resumes from its own start.
                        long progressPosition = 0;

                        // Built with the unadjusted end; the last range is corrected through the
                        // setter before the record is stored.
                        DownloadThreadInfo downloadThreadInfo = new DownloadThreadInfo(fileSize,
                                startPosition, endPosition, progressPosition, zipUrl,
                                threadId, getProductId(), path);
                        //最后一个线程下载的数据加上余数
                        if (threadId == mThreadCount) {
                            // Covers the remainder. Example: 1000 bytes over 3 threads gives 0–332
                            // and 333–665; the third is 666–998 before this line and 666–999 after
                            // it.
                            endPosition = mContentLength - 1;
                            downloadThreadInfo.setEndPosition(endPosition);
                        }

                        mDownloadThreadInfos.add(downloadThreadInfo);
                        //插入数据
                        this.mDownloadThreadInfoDao.create(downloadThreadInfo);
                    }
                } else {
                    // The message and status code are joined with no separator, for example "Not
                    // Found404", and no ranges are created.
                    onDownloadFailure(getProductId(), new Exception(response.message() + response.code()));
                    return;
                }
            }
            // Reached for fresh ranges and for ranges reloaded from the database alike.
            onDownloadStart(getProductId());
            //创建下载记录
            DownloadingProductTable downloadingProductTable = new DownloadingProductTable();
            downloadingProductTable.setProductId(mProduct.getProductId());
            downloadingProductTable.setProductType(mProduct.getProductType());
            // Status 2 is the same number updateDownloadInfoToDB writes when a thread stops
            // without a pause; pause() uses 7 and completion uses 3.
            downloadingProductTable.setStatus(2);
            downloadingProductTable.setModifyDate(System.currentTimeMillis());
            mDownloadingProductDao.createOrUpdate(downloadingProductTable);
            //记录下载中的产品信息
            DBManager.Holder.getInstance().storeProductDownloadingInfoToDB(mProduct, mAlbumId);
            //2.启动多个线程进行下载
            for (DownloadThreadInfo downloadThreadInfo : mDownloadThreadInfos) {
                // Every stored range gets a thread, including ranges already complete; run() marks
                // those finished at once.
                DownloadThread downloadThread = new DownloadThread(downloadThreadInfo);
                //添加线程到线程集合中
                this.mDownloadThreadList.add(downloadThread);
            }
            // Every range is in the list before the first one runs, so a range that finishes
            // early does not count the download as done.
            for (DownloadThread downloadThread : mDownloadThreadList) {
                // The pool is static, so range threads from all products share it; a cached pool
                // creates threads as needed. DownloadThread is only run as a task here, never
                // started on its own.
                this.sExecutorService.execute(downloadThread);
            }
        } catch (Exception e) {
            onDownloadFailure(getProductId(), e);
            // Covers database, network and parsing failures from any step above.
            Logger.t("download_error").e(e, "读取数据库或下载过程出错", mProduct);
        }
    }

    @Override
    public void delete() {

    }

    @Override
    public void pause() {
        // Threads see this only after their next buffer write, when they save progress and return.
        mIsPause = true;
        try {
            // Status and progress are written first, then the pause is recorded through DBManager.
            mProductHelper.updateSingleStatusAndProgress(getProductId(), ProductV3.PRODUCT_STATUS_DOWNLOAD_PAUSE, -1);
            mProductHelper.updateStatusAndProgressInDownloadingList(getProductId(), 7, -1);
            DBManager.Holder.getInstance().storeProductDownloadPauseInfoToDB(mProduct, mAlbumId);
        } catch (Exception e) {
            onDownloadFailure(getProductId(), e);
            Logger.t("download_error").e(e, "将歌曲暂停的状态同步到数据库失败");
        }
        // Called even when the database update above failed, so both callbacks can fire.
        onDownloadPause(getProductId());
    }


    /**
     * 判断是否所有的线程都执行完毕
     */
    private synchronized void checkAllThreadFinished(File file) {
        // Synchronized on the task because each worker thread calls it when its range ends.
        boolean isAllThreadFinished = true;
        for (DownloadThread downloadThread : mDownloadThreadList) {
            // A paused or failed range leaves its flag false, so completion waits for a later run.
            if (!downloadThread.isFinished) {
                isAllThreadFinished = false;
                break;
            }
        }
        if (isAllThreadFinished) {
            //下载完成，删除数据库中下载记录
            afterDownloaded(file);
        }
    }

    /**
     * 下载完毕后执行
     */
    private void afterDownloaded(File file) {
        try {
            //1.删除下载记录
            mDownloadThreadInfoDao.delete(mDownloadThreadInfos);
            // The archive is unpacked and encrypted inside its own directory.
            File dir = file.getParentFile();
            //解压目标文件
            AppUtils.unpackZip(dir, file.getAbsolutePath());
            //2. 加密文件
            EncryptUtils.encrypt(dir.getAbsolutePath());
            //3. 更新进度和状态
            mProduct.setStatus(ProductV3.PRODUCT_STATUS_IN_DEVICE);
            // Marks the product as on the device with progress 100.
            mProductHelper.updateSingleStatusAndProgress(getProductId(), ProductV3.PRODUCT_STATUS_IN_DEVICE, 100);
            mProductHelper.updateStatusInDownloadingList(getProductId(), 3);
            mProductHelper.clearMusicInfo(getProductId());
            // Music info is rewritten from mProduct, as download() did before starting.
            mProductHelper.saveMusicInfo(mProduct, mProduct.getMusicFiles());
            //数据入库已下载歌曲
            DBManager.Holder.getInstance().storeProductDownloadedInfoToDB(mProduct, mAlbumId);

            //将产品id加入用户已下载列表
            List<String> localDownloadIdList = SharedPrefManager.shared(GartetorApplication.getApp()).getUserDownloadedProductIdList();
            // The id is appended without checking whether the list already holds it.
            localDownloadIdList.add(getProductId());
            // Gson type token for List<String>, used to write the list back as a JSON array.
            Type type = new TypeToken<List<String>>() {
            }.getType();
            SharedPrefManager.shared(GartetorApplication.getApp()).setUserDownloadedProductIdListJson(new Gson().toJson(localDownloadIdList,type));
            //4. 完成所有
            onDownloadFinished(getProductId());
        } catch (Exception e) {
            e.printStackTrace();
            // The range records are already deleted by this point, so a retry after a failure here
            // downloads again from byte zero.
            onDownloadFailure(getProductId(), e);
        }
    }

    /**
     * 下载线程
     */
    class DownloadThread extends Thread {
        /**
         * The stored range this thread fetches; its progress position is relative to the range
         * start.
         */
        private DownloadThreadInfo mThreadInfo;
        /**
         * Written by this worker and read under the task lock by checkAllThreadFinished.
         */
        public boolean isFinished = false;

        public DownloadThread(DownloadThreadInfo mThreadInfo) {
            this.mThreadInfo = mThreadInfo;
        }

        /**
         * Resumes at start plus saved progress. Example: range 333–665 with 100 bytes saved
         * requests 433–665, and total starts at 100.
         */
        @Override
        public void run() {
            RandomAccessFile randomAccessFile = null;
            InputStream is = null;
            Response response = null;
            // Stays null if the thread fails before the path is built, and updateDownloadInfoToDB
            // then records nothing.
            File originFile = null;
            //设置开始位置
            Long progressPosition = mThreadInfo.getProgressPosition() == null ? 0 : mThreadInfo.getProgressPosition();
            //设置结束位置
            long endPosition = mThreadInfo.getEndPosition();
            //设置实际开始位置
            long realStartPosition = mThreadInfo.getStartPosition() + progressPosition;
            //已下载的位置
            long total = progressPosition;
            //设置线程的优先级
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            //更新进度条更新时间 0.4s更新一次
            long updateProgressTime = 0;
            try {
                // With no network the generic catch runs while originFile is still null, so only
                // the failure is reported.
                if (!AppUtils.isNetworkAvailable(mContext)) {
                    throw new Exception("没有网络连接");
                }
                String filePath = mThreadInfo.getFilePath();
                // A stored path containing the text "null" is replaced by one built from mProduct.
                if (filePath.contains("null")) {
                    filePath = getFilePath(mProduct);
                }
                originFile = new File(filePath);
                String urlStr = mThreadInfo.getUrl();

                // Backdating by 350 ms against the 400 ms check means the first progress report
                // comes about 50 ms after writing starts.
                updateProgressTime = System.currentTimeMillis() - 350;
                Logger.i("下载线程start：" + realStartPosition + "---end:" + endPosition);
                // A range saved complete on a pause has no bytes left to request.
                if (realStartPosition > endPosition) {
                    isFinished = true;
                    checkAllThreadFinished(originFile);
                    return;
                }
                // Requests an inclusive range, so end 999 includes byte 999.
                response = DownloadHttpManager.Holder.getInstance().syncRequestByRange(urlStr, realStartPosition, endPosition);
                // Accepts 206, or 200 only when the range is the whole file from zero. A 200
                // returns the full body, which would corrupt any partial range.
                if (response.code() != 206 && !(response.code() == 200 && realStartPosition == 0
                        && endPosition == mThreadInfo.getFileSize() - 1)) {
                    response.close();
                    throw new Exception(response.message() + response.code());
                }
                // Each thread opens the file separately; "rwd" writes content to storage on every
                // write, and ranges never overlap.
                randomAccessFile = new RandomAccessFile(originFile, "rwd");
                //开始位置和结束位置（此条件是确定下载的开始位置）
                randomAccessFile.seek(realStartPosition);
                byte[] buffer = new byte[512000];
                int length = -1;
                is = response.body().byteStream();
                while ((length = is.read(buffer, 0, buffer.length)) != -1) {
                    randomAccessFile.write(buffer, 0, length);
                    // Counts this range's bytes including earlier saved progress, so it can be
                    // stored as the new resume offset.
                    total += length;
                    long currentTimeMillis = System.currentTimeMillis();
                    // The on-disk length grows to the highest offset any range has written, so
                    // progress follows that rather than bytes received.
                    long currentLength = originFile.length();
                    //每隔一段事件记录进度 刷新
                    if (currentTimeMillis - updateProgressTime > 400) {
                        updateProgressTime = System.currentTimeMillis();
                        // Example: a length of 250000 in a 1000000-byte file gives 25.
                        int progress = (int) (currentLength * 100 * 1.0 / mThreadInfo.getFileSize());
                        onDownloading(mThreadInfo.getProductId(), progress, mThreadInfo.getThreadId(), total);
                    }
                    Log.i("http下载", "下载线程：" + Thread.currentThread() + "下载进度" + mThreadInfo.getProductId() + ":" + currentLength + "/" + mThreadInfo.getFileSize());
                    // On pause the progress is saved and the thread returns without marking itself
                    // finished; finally still closes the file and stream.
                    if (mIsPause) {
                        updateDownloadInfoToDB(originFile, total);
                        return;
                    }
                }
                // Reached only when the stream ends normally.
                isFinished = true;
                checkAllThreadFinished(originFile);
            } catch (FileNotFoundException e) {
                Logger.t("download_error").e(e, "没有找到下载文件路径");
                // Each catch saves progress before reporting, so a later run resumes rather than
                // restarting the range.
                updateDownloadInfoToDB(originFile, total);
                onDownloadFailure(mThreadInfo.getProductId(), e);
            } catch (IOException e) {
                Logger.t("download_error").e(e, "读取文件流或者写入文件流出错");
                updateDownloadInfoToDB(originFile, total);
                onDownloadFailure(mThreadInfo.getProductId(), e);
            } catch (Exception e) {
                Logger.t("download_error").e(e, "其它错误");
                updateDownloadInfoToDB(originFile, total);
                onDownloadFailure(mThreadInfo.getProductId(), e);
            } finally {
                try {
                    if (randomAccessFile != null) {
                        randomAccessFile.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    // A close failure is reported even after a range completed.
                    onDownloadFailure(mThreadInfo.getProductId(), e);
                    e.printStackTrace();
                    Logger.t("download_error").e(e, "关闭randomAccessFile出错");
                }
            }
        }

        /**
         * Saves this range's progress for a later resume and records the stop. On a pause the
         * status is 7 and no failure entry is written; otherwise a failure entry is stored and the
         * status is 2.
         */
        private void updateDownloadInfoToDB(File originFile, Long total) {
            //文件尚未创建时没有可记录的进度
            if (originFile == null) {
                return;
            }
            // Uses the shared file length, as run() does for its progress callbacks.
            int progress = (int) (originFile.length() * 100 * 1.0 / mThreadInfo.getFileSize());
            try {
                if (!mIsPause) {
                    DBManager.Holder.getInstance().storeProductDownloadFailedInfoToDB(mProduct, mAlbumId);
                }
                mProductHelper.updateStatusAndProgressInDownloadingList(mThreadInfo.getProductId(), mIsPause ? 7 : 2, progress);
                UpdateBuilder<DownloadThreadInfo, String> updateBuilder = mDownloadThreadInfoDao.updateBuilder();
                // Updates only the row matching both this product id and this thread id.
                updateBuilder.updateColumnValue("progress_position", total
                ).where().eq("product_id", mThreadInfo.getProductId()
                ).and().eq("thread_id", mThreadInfo.getThreadId());
                // Database errors here are printed and not reported, so the failure callback from
                // run() still follows.
                updateBuilder.update();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
