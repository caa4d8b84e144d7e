package com.easefun.polyv.thirdpart.blankj.utilcode.util;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Stand-in for the repackaged utility library's ToastUtils (served only as an AAR under another package):
 * a real Toast of the application, shown on the main thread.
 */
public final class ToastUtils {

    public static void showLong(final CharSequence text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ActivityThread.currentApplication(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
