package com.milador.musicplayalong.commons.file;

import android.content.Context;
import android.net.Uri;

import com.milador.musicplayalong.commons.api.FileDownloadListener;
import com.milador.musicplayalong.commons.api.FileUploadListener;
import com.milador.musicplayalong.commons.file.workers.FileDownloadWorker;
import com.milador.musicplayalong.commons.file.workers.PersonalPhotoSyncWorker;
import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.model.manager.task.TaskUtils;

import java.util.concurrent.TimeUnit;

/**
 * <p>
 * 簡述：這是一個管理 file IO 的 manager，由{@code MusicPlayAlongManager}繼承而來，僅需使用一個物件實體。
 * 所有需求動作將分別轉換為個別的MusicPlayAlongTask并且加入到 manager 中執行。
 * </p>
 * <p/>
 * <p>
 * 範例:
 * </p>
 * <p>
 * AsyncFileManager.init(context); AsyncFileManager.shared().onProcessCapturedPicture("token_id", sourceUri, targetPath,
 * callback);
 * </p>
 * <p>
 * 欲新增會員調取照片功能，可藉由此方法來完成，如對此有疑惑可檢視 {@link #onProcessCapturedPicture(String, Uri, String, FileUploadListener)} 的實作內容。
 * </p>
 */
public class AsyncFileManager extends MusicPlayAlongManager {

    /**
     * Set by init() and cleared by destory(). shared() returns null before the first init() and
     * after destory().
     */
    private static AsyncFileManager MANAGER = null;

    private AsyncFileManager(Context appCtx, int threadPoolSize, int threadPoolMaxSize, int keepAliveTime, TimeUnit timeUnit) {
        super(appCtx, threadPoolSize, threadPoolMaxSize, keepAliveTime, timeUnit);
    }

    /**
     * 在使用MANAGER之前必須先進行初始化，否則將會回傳null pointer。
     *
     * @param appContext application context for asynchronous ui handler or other purpose
     */
    public static final void init(Context appContext) {
        // Double-checked locking: only the first call creates the manager, and later calls ignore
        // their context until destory() clears it.
        if (MANAGER == null) {
            synchronized (AsyncFileManager.class) {
                if (MANAGER == null) {
                    // Pool arguments: 1 core thread, at most 5 threads, and a keep-alive of 1
                    // second.
                    MANAGER = new AsyncFileManager(appContext, 1, 5, 1, TimeUnit.SECONDS);
                }
            }
        }
    }

    /**
     * 取得Manager物件實體。
     *
     * @return 回傳 AsyncFileManager 單件物件實體
     */
    public static final AsyncFileManager shared() {
        return MANAGER;
    }

    /**
     * Stops the current manager before dropping the reference, so the next init() builds a fresh
     * one.
     */
    public static synchronized void destory() {
        if (MANAGER != null) {
            MANAGER.stop();
            MANAGER = null;
        }
    }


    /**
     * 使用者拍攝當後，透過此function將圖像進行壓縮、存檔，並將其上傳至更新會員頭像。(上傳路徑：api/Member/EditImage)
     *
     * @param tokenId   使用者carmine tokenId
     * @param srcFile   使用者拍攝頭像原始檔案位置
     * @param destFile  使用者拍攝頭像壓縮後存檔儲存位置
     * @param listener  image上傳監聽器
     * @return 已加入 manager 的 task
     */
    public MusicPlayAlongTask onProcessCapturedPicture(String tokenId, Uri srcFile, String destFile, FileUploadListener listener) {
        PersonalPhotoSyncWorker worker = new PersonalPhotoSyncWorker(getContext(), tokenId, srcFile, destFile);
        worker.setFileUploadListener(listener);
        // The worker carries the listener, so no extra callback is passed here. The task is
        // returned after it has been queued.
        MusicPlayAlongTask task = TaskUtils.obtainSigleTask(worker, null);
        addTask(task);
        return task;
    }

    /**
     * 指定的URL至cache folder進行下載，并且透過適當的listener通知相關訊息。
     *
     * @param fileUrl  檔案下載網址
     * @param listener 檔案下載監聽器
     * @return 已加入 manager 的 task
     */
    public MusicPlayAlongTask downloadFile(String fileUrl, FileDownloadListener listener) {
        MusicPlayAlongTask task = TaskUtils.obtainSigleTask(
                new FileDownloadWorker(getContext().getApplicationContext(), fileUrl, listener), null);
        // onDownloadPadding fires only if addTask accepted the task, but the task is returned
        // either way.
        if (addTask(task)) {
            if (listener != null) {
                listener.onDownloadPadding(fileUrl);
            }
        }
        return task;
    }
}
