/*
 * Task wrapper whose cancel also tells a ProductDownloadWorker to stop its transfer before
 * cancelling through SingleTask.
 */
package com.milador.musicplayalong.common.file;

import com.milador.lib.model.manager.task.SingleTask;
import com.milador.musicplayalong.common.file.background.ProductDownloadWorker;

import java.lang.ref.SoftReference;
import java.util.concurrent.Callable;

public class FileDownloadTask<T> extends SingleTask {

    /**
     * Held softly and set only by the Callable constructors; if it is cleared, or the task was
     * built from a Runnable, cancel only delegates to super.
     */
    private SoftReference<Callable<T>> callable;

    public FileDownloadTask(Callable callable) {
        super(callable);

        this.callable = new SoftReference<Callable<T>>(callable);
    }

    public FileDownloadTask(Callable callable, String name) {
        super(callable, name);

        this.callable = new SoftReference<Callable<T>>(callable);
    }

    public FileDownloadTask(Runnable runnable, Object result) {
        super(runnable, result);
    }

    public FileDownloadTask(Runnable runnable, Object result, String name) {
        super(runnable, result, name);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {

        // For a worker, cancelDownloading runs first, so the transfer is told to stop as well as
        // the task itself.
        if (callable != null && callable.get() instanceof ProductDownloadWorker) {

            ((ProductDownloadWorker) callable.get()).cancelDownloading();
        }

        return super.cancel(mayInterruptIfRunning);
    }

}
