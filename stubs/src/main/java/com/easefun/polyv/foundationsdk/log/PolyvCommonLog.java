package com.easefun.polyv.foundationsdk.log;

import android.util.Log;

/**
 * Stand-in for the foundation SDK's log (not served anywhere): each call goes to android.util.Log.
 */
public class PolyvCommonLog {
    private static final String TAG = "PolyvCommonLog";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void exception(Throwable e) {
        Log.e(TAG, Log.getStackTraceString(e));
    }
}
