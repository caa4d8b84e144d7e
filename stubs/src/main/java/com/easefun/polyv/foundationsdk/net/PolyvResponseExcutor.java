package com.easefun.polyv.foundationsdk.net;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Stand-in for the foundation SDK's request runner (not served anywhere): subscribes on RxJava's io
 * scheduler and hands each item to onSuccess and an error to onError.
 */
public class PolyvResponseExcutor {

    public static <T> Disposable excuteUndefinData(Observable<T> observable, final PolyvrResponseCallback<T> callback) {
        return observable.subscribeOn(Schedulers.io()).subscribe(callback::onSuccess, callback::onError);
    }
}
