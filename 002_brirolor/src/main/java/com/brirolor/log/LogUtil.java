/*
 * Static entry points that route messages into LogManager's file queue, each tagged with a
 * one-letter prefix plus VK$. Only verbose also prints to logcat, and it is stored at INFO level,
 * so it lands in the same directory as info. Nothing here enqueues WARN.
 */
package com.brirolor.log;

import android.util.Log;

/**
 * @class describe 日志工具类 ：对外使用简单工具
 */
public final class LogUtil {

    private static final String TAG = "VK$";
    public static Object sharedObject;

    /**
     * 输出 VERBOSE 日志
     */
    @SuppressWarnings ("unused")
    private static void verboseWithTag(final String tag, final String msg) {
        Log.v(tag, msg);
    }

    public static void verbose(final String msg) {
        verboseWithTag(TAG, msg);
        // The "v " prefix is what tells these lines apart from info lines in the same file.
        LogManager.getInstance().enqueue(LogManager.Level.INFO, "v " + TAG, msg);
    }

    /**
     * 输出 INFO 日志
     */
    @SuppressWarnings ("unused")
    private static void infoWithTag(final String tag, final String msg) {
        Log.i(tag, msg);
    }

    public static void info(final String msg) {
        LogManager.getInstance().enqueue(LogManager.Level.INFO, "i " + TAG, msg);
    }

    /**
     * 输出 ERROR 日志
     */
    @SuppressWarnings ("unused")
    private static void errorWithTag(final String tag, final String msg) {
        Log.e(tag, msg);
    }

    public static void error(final String msg) {
        LogManager.getInstance().enqueue(LogManager.Level.ERROR, "e " + TAG, msg);
    }

    @SuppressWarnings ("unused")
    private static void errorWithException(String msg, Exception e) {
        Log.e(TAG, msg, e);
    }

    /**
     * Only codes 1 and 4 are written; any other code, WARN's 2 included, is dropped without
     * output.
     */
    private static void logByLevel(int code, final String msg) {
        if (code == LogManager.Level.INFO.code) {
            LogManager.getInstance().enqueue(LogManager.Level.INFO, "i " + TAG, msg);
            return;
        }

        if (code == LogManager.Level.ERROR.code) {
            LogManager.getInstance().enqueue(LogManager.Level.ERROR, "e " + TAG, msg);
        }
    }

    /**
     * 启动后台线程清理过期日志
     */
    public static void startMemoryMonitor() {
        // Each call starts a new thread that runs one cleanup pass and then ends; nothing here
        // repeats it.
        Thread thread = new Thread(new LogCleanupTask());
        thread.start();
    }
}
