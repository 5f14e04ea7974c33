/*
 * Provides RxJava 1 helpers for network calls that return PackedData. One transformer moves
 * subscription work to the io scheduler and delivery to the main thread. Another turns request
 * errors into a PackedData that carries a local status code or cached JSON. ResponseSubscriber
 * reads each PackedData's status and calls onResponseNext or onResponseError. The status strings
 * that PostCacheTransformer writes are the same strings ResponseSubscriber.onNext checks, so the
 * two must change together.
 */
package com.milador.musicplayalong.common.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.utility.AppUtils;
import com.milador.lib.utility.ErrorUtils;
import com.milador.musicplayalong.GartetorApplication;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.cache.PostCacheEvent;
import com.google.gson.Gson;
import com.growingio.android.sdk.agent.VdsAgent;
import com.orhanobut.logger.Logger;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class RxUtils {

    /**
     * Shared by every ResponseSubscriber, so it holds only the most recently shown dialog; each
     * subscriber keeps and dismisses its own dialog.
     */
    private static ProgressDialog mProgressDialog;
    /**
     * Handler on the main Looper, shared by all subscribers; every dialog and toast call in
     * ResponseSubscriber goes through it, so UI work runs on the main thread whatever thread calls
     * the subscriber.
     */
    private static Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    public static <T> Observable.Transformer<T, T> switchIOAndMainThreadTransformer() {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> observable) {
                // subscribeOn puts the upstream work on the io scheduler, and observeOn delivers
                // onNext, onError and onCompleted on the main thread; a subscriber's onStart is
                // not moved, because it runs on the thread that calls subscribe.
                return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

            }
        };
    }

    /**
     * 转化器，返回正常请求，无网络时请求出错则返回本地缓存
     */
    public static <T> Observable.Transformer<PackedData<T>, PackedData<T>> PostCacheTransformer(final Type localDataType) {
        return new Observable.Transformer<PackedData<T>, PackedData<T>>() {
            @Override
            public Observable<PackedData<T>> call(Observable<PackedData<T>> observable) {
                // onErrorReturn replaces the error with one PackedData and then completes, so the
                // subscriber receives onNext followed by onCompleted instead of onError.
                return observable.onErrorReturn(new Func1<Throwable, PackedData<T>>() {

                    @Override
                    public PackedData<T> call(Throwable throwable) {
                        if (!AppUtils.isNetworkAvailable(GartetorApplication.getApp())) {
                            if (throwable instanceof PostCacheEvent) {
                                String json = ((PostCacheEvent) throwable).getMessage();
                                // Offline with a PostCacheEvent, its message is parsed by Gson as
                                // localDataType, which must describe a PackedData whose JSON
                                // includes a status, or onNext rejects it as a null status.
                                return new Gson().fromJson(json, localDataType);//加载缓存
                            } else {
                                // Offline without a cache event, the original throwable is wrapped
                                // so that onNext can pass it on to onResponseError.
                                return new PackedData<T>("result_no_network_no_cache_error_code", throwable);
                            }
                        } else {
                            // While the network is available, every error, a PostCacheEvent
                            // included, becomes result_retrofit_error_code, so the cache is read
                            // only when offline.
                            return new PackedData<T>("result_retrofit_error_code", throwable);
                        }
                    }
                });
            }
        };
    }

    /**
     * Subscriber whose three callbacks do nothing; a subclass overrides only the ones it needs.
     */
    public static class SimpleSubscriber<T> extends Subscriber<T> {
        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onNext(T o) {

        }
    }

    /**
     * Maps each list emitted upstream to a list of transformed items; subclasses supply transform
     * for a single element.
     */
    public static abstract class ListTransformer<F, T> implements Observable.Transformer<List<F>, List<T>> {

        @Override
        public Observable<List<T>> call(Observable<List<F>> observable) {
            return observable.flatMap(new Func1<List<F>, Observable<List<T>>>() {
                @Override
                public Observable<List<T>> call(List<F> fList) {
                    // An empty input list yields an empty output list. Because flatMap merges the
                    // inner observables, output order follows the order in which they emit, and a
                    // transform that emits zero or several items drops or repeats that element.
                    return Observable.from(fList).flatMap(new Func1<F, Observable<T>>() {
                        @Override
                        public Observable<T> call(F f) {
                            return transform(f);
                        }
                    }).toList();
                }
            });
        }

        protected abstract Observable<T> transform(F f);
    }


    /**
     * Context may be null; each use falls back to the application from
     * GartetorApplication.getApp().
     */
    public static abstract class ResponseSubscriber<T> extends Subscriber<PackedData<T>> {

        private Context context;
        private boolean showProgress;
        private ProgressDialog progressDialog;


        public ResponseSubscriber(Context context) {
            this.context = context;
        }


        /**
         * @param showProgress 如果存在网络请求,是否显示进度条
         */
        public ResponseSubscriber(Context context, boolean showProgress) {
            this.context = context;
            this.showProgress = showProgress;

        }

        @Override
        public void onStart() {
            super.onStart();

            // Offline example: showProgress is true but no network is found, so only the
            // no-network toast is posted and no dialog is created, leaving progressDialog null for
            // dismissProgress.
            if (!AppUtils.isNetworkAvailable(context == null ? GartetorApplication.getApp() : context)) {
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (context == null) {
                            context = GartetorApplication.getApp();
                        }

                        Toast toast = Toast.makeText(context, context.getString(R.string.global_dialog_message_no_network), Toast.LENGTH_SHORT);
                        VdsAgent.showToast(toast);
                    }
                });
            } else {
                if (showProgress) {
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (context == null) {
                                context = GartetorApplication.getApp();
                            }

                            mProgressDialog = GartetorUtils.showProgressDialog(context, R.layout.progressbar, null);
                            progressDialog = mProgressDialog;
                        }
                    });
                }
            }
        }

        @Override
        public void onCompleted() {
            dismissProgress();
        }

        @Override
        public void onError(Throwable throwable) {
            dismissProgress();

            onResponseError(throwable);
        }

        /**
         * The isShowing check and the dismiss are both posted to the main thread, after the
         * dialog creation posted in onStart.
         */
        private void dismissProgress() {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        }

        @Override
        public void onNext(PackedData<T> tPackedData) {
            // Status routing: null and the local error codes go to onResponseError. A failed
            // response without a valid token opens the relogin dialog and calls neither callback.
            // "0" delivers the data, and any other status is parsed as an integer error code and
            // turned into a message.
            if (tPackedData.getStatus() == null) {
                onResponseError(new Throwable("Null value for PackedData.getStatus,maybe you wrapped a local data to replace network response without calling PackedData.setStatus() "));
                return;
            } else if (tPackedData.getStatus().equals("result_retrofit_error_code") || tPackedData.getStatus().equals("result_sql_error_code")
                    || tPackedData.getStatus().equals("result_no_network_no_cache_error_code")) {
                // The wrapped throwable, not the PackedData itself, goes to onResponseError, so
                // the subscriber sees the original failure.
                onResponseError(tPackedData.getThrowable());
                return;
            }

            if (!tPackedData.isSuccessful() && !tPackedData.isTokenIdAvailable()) {
                // The relogin dialog uses the foreground activity from GartetorApplication, not
                // this subscriber's context.
                UserUtils.showReLoginDialog(GartetorApplication.getForgroundActivity());

            } else {
                //正常调用网络请求接口的情况下，只需要判断返回数据的status字段就行了
                if (tPackedData.getStatus().equals("0")) {
                    onResponseNext(tPackedData.getData());
                } else {
                    try {
                        // Example: status "5" is parsed to 5 and looked up with this subscriber's
                        // context, and the message returned becomes the Throwable's message; if
                        // the lookup throws SQLException, the stack trace is printed and no
                        // callback runs.
                        onResponseError(new Throwable(ErrorUtils.getErrorMessageByErrorCode(context, Integer.parseInt(tPackedData.getStatus()))));
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }


        public abstract void onResponseNext(T data);

        public void onResponseError(Throwable throwable) {
            Logger.e(throwable, "http_error");

            // The generic error toast is posted only while the network is available; offline, no
            // toast is added here, and the one posted by onStart covers that case.
            if (AppUtils.isNetworkAvailable(context == null ? GartetorApplication.getApp() : context)) {
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (context == null) {
                            context = GartetorApplication.getApp();
                        }
                        Toast toast = Toast.makeText(context, context.getString(R.string.global_network_error_toast), Toast.LENGTH_LONG);
                        VdsAgent.showToast(toast);
                    }
                });
            }
        }

    }
}
