package com.milador.musicplayalong.sign;

import android.text.TextUtils;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.musicplayalong.api.GartetorApiFailureExceptionV3;

import rx.Subscriber;

/**
 * Hands the reply of one of the model's Rx calls to a task listener, for the sign screens that are
 * written against listener calls. A failed reply reaches the listener as the exception it carries,
 * or else as a GartetorApiFailureExceptionV3 with the reply's status as its error code.
 */
class TaskListenerSubscriber<T> extends Subscriber<PackedData<T>> {
    private final TaskResultListener<T> listener;

    TaskListenerSubscriber(TaskResultListener<T> listener) {
        this.listener = listener;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        listener.onException(null, null, e);
    }

    @Override
    public void onNext(PackedData<T> data) {
        if (data.isSuccessful()) {
            listener.onCompleted(null, data.getData());
        } else if (data.getThrowable() != null) {
            listener.onException(null, null, data.getThrowable());
        } else {
            GartetorApiFailureExceptionV3 e = new GartetorApiFailureExceptionV3();
            if (!TextUtils.isEmpty(data.getStatus()) && TextUtils.isDigitsOnly(data.getStatus())) {
                e.setErrorCode(Integer.parseInt(data.getStatus()));
            }
            e.setExtra(data.getApiException());
            listener.onException(null, null, e);
        }
    }
}
