/*
 * Runs one background pass that logs the free space on the data partition and then deletes old log
 * files. The cutoff is 60 days before now, formatted as yyyy-MM. In each level directory
 * LogManager writes into (LOG_DIR plus the level code), every file whose name contains that month
 * string is deleted. Because LogManager names files by yyyy-MM-dd, this removes the whole calendar
 * month in which the cutoff falls, while earlier months are left alone by the pass.
 */
package com.brirolor.log;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @class describe 用于清理过期log的后台任务
 */
public final class LogCleanupTask implements Runnable {

    /**
     * 单位 字节B (1GB)
     */
    private final static long MIN_FREE_BYTES = 1024L * 1024L * 1024L;

    /**
     * 60天
     */
    private static final long LOG_RETENTION_MS = 60 * 24 * 60 * 60 * 1000L;

    /**
     * 判断当前磁盘可用空间是否低于1GB
     *
     * @return boolean
     */
    @SuppressWarnings ("unused")
    private static boolean isMemoryLow() {
        File path = Environment.getDataDirectory();
        StatFs statFs = new StatFs(path.getPath());
        long blockSize = statFs.getBlockSizeLong();
        long availableBlocks = statFs.getAvailableBlocksLong();

        long freeBytes = availableBlocks * blockSize;
        LogUtil.info("VKPrintLogger#MemoryChecked isMemorylowed : " + freeBytes + "/" + MIN_FREE_BYTES);

        if (freeBytes < MIN_FREE_BYTES) {

            return true;
        }

        return false;
    }

    /**
     * 获取当前磁盘可用空间
     *
     * @return long
     */
    @SuppressWarnings ("unused")
    private static long getFreeBytes() {
        File path = Environment.getDataDirectory();
        StatFs statFs = new StatFs(path.getPath());
        long blockSize = statFs.getBlockSizeLong();
        long availableBlocks = statFs.getAvailableBlocksLong();

        long freeBytes = availableBlocks * blockSize;
        return freeBytes;
    }

    /**
     * @describe 删除各等级日志目录中60天前那个月份的日志文件
     */
    private static void deleteExpiredLogs() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM");
        // 60*24*60*60 is evaluated as int (5,184,000), and only the final 1000L makes the product
        // a long, 5,184,000,000 ms, which would overflow int.
        long lessMS = System.currentTimeMillis() - LOG_RETENTION_MS;
        String date = dateFormat.format(new Date(lessMS));

        LogUtil.info("VKPrintLogger#checkLog date:" + date);

        for (LogManager.Level level : LogManager.Level.values()) { // 用level.code获取日志等级【标识】
            LogUtil.info("VKPrintLogger#checkLog begin path:" + LogManager.LOG_DIR + level.code);
            deleteLogsMatching(date, LogManager.LOG_DIR + level.code);
        }
    }

    /**
     * @param date 日期
     * @param path log目录路径
     */
    private static void deleteLogsMatching(String date, String path) {

        File dir = new File(path);

        if (dir.exists()) {
            File[] files = dir.listFiles();
            LogUtil.info("VKPrintLogger#checkLog size: " + files.length);

            for (File file : files) {
                String name = file.getName();
                // A plain substring test, so the base daily file and its -1, -2 overflow files for
                // every day of that month all match.
                if (name.contains(date)) {
                    LogUtil.info("VKPrintLogger#checkLog rm file name : " + name);
                    file.delete();
                }
            }
        } else {
            LogUtil.info("VKPrintLogger#checkLog path not exists");
        }
    }

    @Override
    public final void run() {
        File path = Environment.getDataDirectory();
        StatFs statFs = new StatFs(path.getPath());

        long blockSize = statFs.getBlockSizeLong();
        long availableBlocks = statFs.getAvailableBlocksLong();

        // Available blocks times block size gives free bytes; the value is only logged against the
        // 1 GiB threshold (1,073,741,824) and does not decide whether deletion runs.
        long freeBytes = availableBlocks * blockSize;
        LogUtil.info("VKPrintLogger#MemoryChecked isMemorylowed : " + freeBytes + "/" + MIN_FREE_BYTES);

        deleteExpiredLogs();
    }
}
