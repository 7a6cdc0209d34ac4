/*
 * Passes each message straight to android.util.Log at info, debug or error level under the
 * caller's tag, so it shows in logcat.
 */
package com.tencent.ktsdk.common.log;

import android.util.Log;

/**
 * The SDK's log, written through android.util.Log.
 */
public class TVCommonLog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

}
