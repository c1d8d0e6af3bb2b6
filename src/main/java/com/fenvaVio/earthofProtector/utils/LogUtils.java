/*
 * Always logs at info level under its own tag, with no DEBUG gate. The handler methods write fixed
 * pause, resume and touch messages, and a null argument logs as the text null.
 */
package com.fenvaVio.earthofProtector.utils;

public class LogUtils {
    private static String TAG = "tag--------";
    public static void log(Object log) {
        android.util.Log.i(TAG, log != null ? log.toString() : "null");
    }

    public static void handlerPause() {
        log("handler pause");
    }

    public static void handlerResume() {
        log("handler resume");
    }

    public static void handlerTouchBegin() {
        log("handler touch begin");
    }

    public static void handlerTouchCancel() {
        log("handler touch cancel");
    }

    public static void handlerTouchEnd() {
        log("handler touch end");
    }
}
