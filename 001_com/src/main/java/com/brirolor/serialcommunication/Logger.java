package com.brirolor.serialcommunication;

import android.util.Log;

/**
 * Thin wrappers over android.util.Log at verbose, info and error levels, using either a
 * caller-supplied tag or the fixed tag "VKSP"; the no-argument overloads do nothing.
 */
public final class Logger {

    private static final String TAG = "VKSP";

    private static void v(String msg) {
        Log.v(TAG, msg);
    }

    private static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    private static void v() {
    }

    private static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    private static void i() {
    }

    private static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    private static void e(String msg, Exception ex) {
        Log.e(TAG, msg, ex);
    }
}
