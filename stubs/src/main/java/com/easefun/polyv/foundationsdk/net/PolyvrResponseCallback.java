package com.easefun.polyv.foundationsdk.net;

import com.easefun.polyv.foundationsdk.log.PolyvCommonLog;

/**
 * Stand-in for the foundation SDK's request callback (not served anywhere): the caller handles the item,
 * an error or a refused reply is logged unless the caller overrides it.
 */
public abstract class PolyvrResponseCallback<T> {
    private static final String TAG = "PolyvrResponseCallback";

    public abstract void onSuccess(T data);

    public void onError(Throwable e) {
        PolyvCommonLog.exception(e);
    }

    public void onFailure(PolyvResponseBean<T> data) {
        PolyvCommonLog.e(TAG, "request failed");
    }
}
