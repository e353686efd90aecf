/*
 * RxJava 1 transformers for Retrofit calls: applySchedulers does the subscription work on the io
 * scheduler and delivers on the Android main thread, while handleResult unwraps a BaseResponse
 * into its payload or into an error.
 */
package com.telveza.vrhouse.capture.network;

import android.util.Log;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RxUtil {
    private static final String TAG = "RxUtil";

    public static <T> Observable.Transformer<T, T> applySchedulers() {
        return observable -> observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * A non-200 reply becomes an ApiException carrying the reply's code and message; that error,
     * and any upstream one, then goes through ExceptionManager.handleException before it reaches
     * the subscriber.
     */
    public static <T> Observable.Transformer<BaseResponse<T>, T> handleResult() {
        return tObservable -> tObservable.flatMap(result -> {
            Log.d(TAG, "handleResult:" + result.getCode());
            if (result.isSuccess()) {
                return createData(result.getData());
            } else {
                return Observable.error(new ApiException(result.getCode(), result.getMsg()));
            }
        }).onErrorResumeNext(throwable -> {
            Log.d(TAG, "handleResult: onErrorResumeNext");
            return Observable.error(ExceptionManager.handleException(throwable));
        });
    }

    /**
     * Emits t as is, even when null, and then completes; an exception thrown from the subscriber's
     * onNext or onCompleted is sent to onError instead.
     */
    public static <T> Observable<T> createData(T t) {
        return Observable.create(new Observable.OnSubscribe<T>() {
            @Override
            public void call(Subscriber<? super T> subscriber) {
                Log.d(TAG, "call: ");
                try {
                    subscriber.onNext(t);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    Log.d(TAG, "call: error" + e.getMessage());
                    subscriber.onError(ExceptionManager.handleException(e));
                }
            }
        });
    }
}
