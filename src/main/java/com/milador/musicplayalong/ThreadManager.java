/*
 * Runs download tasks on a shared pool of three worker threads. The single instance is built when
 * the class is first loaded, and startDownload hands each task to that pool.
 */
package com.milador.musicplayalong;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadManager {

	private static final int CORE_POOL_SIZE = 3;
	private static final int MAXIMUM_POOL_SIZE = 3;
	private static final int KEEP_ALIVE_TIME = 1;

	private final BlockingQueue<Runnable> mDownloadWorkQueue;
	private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

	private static ThreadManager sInstance = null;
	private final ThreadPoolExecutor mDownloadThreadPool;

	static {
		sInstance = new ThreadManager();
	}

	public static void startDownload(Runnable downloadTask) {
		sInstance.mDownloadThreadPool.execute(downloadTask);
	}

	private ThreadManager() {
		// Unbounded queue: with core and maximum sizes both 3, extra tasks wait here instead of
		// starting more threads or being rejected, so a fourth concurrent task runs only when one
		// of the three finishes.
		mDownloadWorkQueue = new LinkedBlockingQueue<Runnable>();

		mDownloadThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE,
				MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT,
				mDownloadWorkQueue);

	}

	public static ThreadManager getInstance() {
		return sInstance;
	}

	private Handler mHandler =
			new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message inputMessage) {
				}
			};
}
