/*
 * Runs a product-detail API request and hands parsed products to UsrProductSyncManager in batches
 * while the JSON response is still being read. setApiDoer installs a Gson factory that queues each
 * parsed ProductV3 and wakes this task once the queue reaches the batch size. run starts the
 * request asynchronously, then waits until a batch is full, the request completes or the task
 * stops, and delivers one batch per wake-up. On completion, the remainder goes out as a final
 * batch flagged as finished. On a request error, the task stops without that delivery.
 */
package com.milador.musicplayalong.common.appmodel.background.usr.product;

import android.content.Context;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.UsrProductSyncManager;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LargeJsonProductDetailSyncTask implements Runnable {
    public static final int MAX_RECORDS = 15;
    private int apiId;
    private BaseUsrProductDetailSyncWork apiDoer;
    /**
     * Written by the Gson adapter as the response is parsed and drained by run. The concurrent
     * queue lets the two sides work from different threads.
     */
    private Queue<ProductV3> parsedProductQueue = new ConcurrentLinkedQueue<ProductV3>();
    private Context context;
    /**
     * Batch size: the parser's wake-up threshold and also the most products delivered in each
     * non-final batch.
     */
    private int currentMaxRecords = MAX_RECORDS;
    /**
     * Set once the request completes, so the next wake-up sends whatever is queued as the final
     * batch.
     */
    private boolean finishing;
    private boolean stop;

    protected LargeJsonProductDetailSyncTask(Context context) {
        this(context, MAX_RECORDS);
    }

    protected LargeJsonProductDetailSyncTask(Context context, int maxRecords) {
        this.context = context;
        this.currentMaxRecords = maxRecords;
    }

    public void setApi(int apiId) {
        this.apiId = apiId;
    }

    public void setApiDoer(BaseUsrProductDetailSyncWork apiDoer) {
        this.apiDoer = apiDoer;
        if (this.apiDoer != null) {
            // The factory is an inner class, so the products it parses land in this task's queue.
            // The apiDoer consumes the factory in its next preExecute.
            this.apiDoer.setTypeAdapterFactory(new ParserTypeAdapterFactory());
        }
    }

    public int getCurrentMaxRecords() {
        return this.currentMaxRecords;
    }


    public void setFinishing(boolean finishing) {
        this.finishing = finishing;
    }

    public boolean isFinishing() {
        return this.finishing;
    }

    public static final LargeJsonProductDetailSyncTask startTask(Context context, BaseUsrProductDetailSyncWork apiDoer) {
        return startTask(context, apiDoer, MAX_RECORDS);
    }

    /**
     * Only creates and configures the task, without starting it. Returns null when apiDoer is
     * null, and the caller must run the returned Runnable itself.
     */
    public static final LargeJsonProductDetailSyncTask startTask(Context context, BaseUsrProductDetailSyncWork apiDoer, int maxRecords) {
        if (apiDoer == null) return null;

        final LargeJsonProductDetailSyncTask task = new LargeJsonProductDetailSyncTask(context, maxRecords);
        task.setApiDoer(apiDoer);

        return task;
    }

    public void stopTask() {
        this.stop = true;
        // Wakes the task's thread if it is waiting, so it sees the stop and ends.
        synchronized (this) {
            notify();
        }
    }

    public boolean isStop() {
        return stop;
    }

    @Override
    public void run() {

        if (context == null) return;

        final BaseUsrProductDetailSyncWork doer = this.apiDoer;
        this.apiDoer = null;
        final int apiId = this.apiId;

        AppModelManager appModelManager = AppModelManager.shared();

        if (appModelManager == null) {
            AppModelManager.initManager(context.getApplicationContext());
            appModelManager = AppModelManager.shared();
        }

        final MiladorAPIExecutor miladorAPIExecutor = ExecutorUtils.apiExecutor(context.getApplicationContext(), apiId);
        miladorAPIExecutor.setExecutionHandler(doer);
        // The request runs asynchronously. Its completion or error reaches ModelWorkHandler, which
        // sets the flags and wakes the loop below.
        miladorAPIExecutor.asyncExecute(appModelManager, new ModelWorkHandler());

        while (!isStop()) {
            if (Thread.interrupted()) {
                break;
            }

            synchronized (this) {
                try {
                    // The inner loop guards against early wake-ups. A notify that finds fewer than
                    // a batch queued and no flag set goes back to waiting, for example with 7 of
                    // 15 products queued.
                    while (!isStop() && !isFinishing() && parsedProductQueue.size() < this.currentMaxRecords) {
                        wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt is turned into a stop, so the check below ends the loop.
                    stopTask();
                }
            }
            if (isStop() || Thread.interrupted()) {
                context = null;
                break;
            }

            // Takes at most currentMaxRecords products and leaves any extra queued for the next
            // pass. For example, 17 queued products send 15 and keep 2.
            if (!isFinishing()) {
                ProductV3[] list = new ProductV3[this.currentMaxRecords];
                int i = 0;
                while (i < this.currentMaxRecords) {
                    if (parsedProductQueue.isEmpty()) {
                        break;
                    }
                    ProductV3 product = parsedProductQueue.poll();
                    list[i++] = product;
                }
                if (i > 0) {
                    deliverProducts(list, isFinishing());
                }
            } else {
                // On completion the array is sized to whatever remains, possibly zero, so the
                // finished signal is delivered even when nothing is left.
                ProductV3[] list;
                int i = 0;
                if (!parsedProductQueue.isEmpty()) {
                    list = new ProductV3[parsedProductQueue.size()];
                    while (!parsedProductQueue.isEmpty()) {
                        ProductV3 product = parsedProductQueue.poll();
                        list[i++] = product;
                    }
                } else {
                    list = new ProductV3[0];
                }

                deliverProducts(list, isFinishing());
                break;
            }

        }

        if (!isStop()) {
            stopTask();
        }
    }

    private void deliverProducts(ProductV3[] list, boolean isFinished) {
        final int currentMaxRecords = this.currentMaxRecords;
        final UsrProductSyncManager usrProductSyncManager = UsrProductSyncManager.shared();
        if (usrProductSyncManager != null) {
            usrProductSyncManager.notifyProductDetailDeliverTask(list, currentMaxRecords, isFinished);
        }
    }

    private class ModelWorkHandler implements TaskResultListener<List<ProductV3>> {
        @Override
        public void onCompleted(String s, List<ProductV3> productV3s) {
            // The flag is set before notify so that the woken loop takes the final-delivery
            // branch.
            setFinishing(true);
            synchronized (LargeJsonProductDetailSyncTask.this) {
                LargeJsonProductDetailSyncTask.this.notify();
            }
        }

        @Override
        public void onException(MusicPlayAlongTask<List<ProductV3>> listMusicPlayAlongTask, MusicPlayAlongManager musicPlayAlongManager, Throwable ex) {
            // An error stops the task, so run exits without a final delivery.
            LargeJsonProductDetailSyncTask.this.stopTask();
            synchronized (LargeJsonProductDetailSyncTask.this) {
                LargeJsonProductDetailSyncTask.this.notify();
            }
        }
    }

    public class ParserTypeAdapterFactory implements TypeAdapterFactory {
        private ParserTypeAdapterFactory() {
        }

        @Override
        public <T> TypeAdapter<T> create(Gson gson, final TypeToken<T> type) {
            // Delegating to the next adapter keeps Gson's normal parsing, and this wrapper only
            // observes each value that is read.
            final TypeAdapter delegate = gson.getDelegateAdapter(this, type);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    delegate.write(out, value);

                }

                @Override
                public T read(JsonReader in) throws IOException {
                    T ret = (T) delegate.read(in);

                    if (ret instanceof ProductV3) {
                        // Each ProductV3 is queued as soon as it is read, before the enclosing
                        // list finishes parsing. The task is woken only once a full batch is
                        // waiting.
                        parsedProductQueue.add((ProductV3) ret);

                        if (parsedProductQueue.size() >= currentMaxRecords) {
                            synchronized (LargeJsonProductDetailSyncTask.this) {
                                LargeJsonProductDetailSyncTask.this.notify();
                            }
                        }
                    }

                    return ret;
                }
            };
        }
    }
}
