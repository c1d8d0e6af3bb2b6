/*
 * Logging wrapper that forwards to android.util.Log under one fixed tag, only when DEBUG is true.
 * Because DEBUG is a false constant, every call does nothing.
 */
package com.fenvaVio.earthofProtector.utils;

public class Log {
    static final String TAG= "---------------------";
    public static final boolean DEBUG = false;

    public static void d(Object message){
        if(DEBUG){
            android.util.Log.d(TAG, String.valueOf(message));
        }
    }
    public static void i(Object message){
        if(DEBUG){
            android.util.Log.i(TAG, String.valueOf(message));
        }
    }
    public static void e(Object message){
        if(DEBUG){
            android.util.Log.e(TAG, String.valueOf(message));
        }
    }
    public static void w(Object message){
        if(DEBUG){
            android.util.Log.w(TAG, String.valueOf(message));
        }
    }
}
