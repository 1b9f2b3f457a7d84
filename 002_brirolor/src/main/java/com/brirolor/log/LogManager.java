/*
 * Buffers log entries from any thread and writes them to per-level text files on one background
 * thread. enqueue appends to pendingEntries under its lock and opens a ConditionVariable. The
 * writer thread starts when the singleton is first created. On each loop it clears its per-level
 * buckets, then under the same lock either drains the whole queue into them, or closes the
 * condition and blocks when nothing is queued. It then appends each non-empty bucket to a dated
 * file that rolls over at 5 MiB, with every entry of one batch sharing one timestamp.
 */
package com.brirolor.log;

import android.os.ConditionVariable;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @class describe 日志的全局管理，由后台线程按等级写入文件
 */
public final class LogManager {
    /**
     * Read once at class load from external storage. It ends in "/", so each level writes to
     * LOG_DIR plus its code, for example ".../brirolor/log/4".
     */
    public static final String LOG_DIR = Environment.getExternalStorageDirectory().getPath() + "/brirolor/log/";
    /**
     * Starts with "/" because it is appended to a level directory that has no trailing separator,
     * giving paths like .../brirolor/log/4/VKDEBUG-....
     */
    public static final String LOG_FILE_PREFIX = "/VKDEBUG";
    /**
     * 5 MiB is 5,242,880 bytes; it is checked before a batch is written, so a file can end
     * somewhat larger.
     */
    public static final int MAX_FILE_BYTES = 5 * 1024 * 1024;

    public enum Level {
        /**
         * Codes serve as directory names under LOG_DIR and as bucket keys in the writer, so they
         * must stay distinct.
         */
        INFO(1), WARN(2), ERROR(4);

        Level(int code) {
            this.code = code;
        }

        /**
         * Level对应的code
         */
        int code;

        /** 获取Level对应的code值 */
        private int getCode() {
            return code;
        }
    }

    final class LogEntry {
        Level level; // 标识日志级别
        String tag;
        String message; // 记录具体日志文本

        public LogEntry(Level level, String tag, String message) {
            this.level = level;
            this.tag = tag;
            this.message = message;
        }

        @Override
        public final String toString() {
            return tag + ":" + message;
        }
    }

    /**
     * Shared by enqueue callers and the writer thread; each access shown goes through synchronized
     * (pendingEntries).
     */
    private List<LogEntry> pendingEntries = new ArrayList<LogEntry>();

    /**
     * Starts closed; the writer closes it only while holding the queue lock, after seeing an empty
     * queue.
     */
    private ConditionVariable entriesAvailable = new ConditionVariable(false);
    private WriterThread writerThread;

    /**
     * @param level 等级
     * @param tag   TAG
     * @param msg   消息详细
     */
    public final void enqueue(Level level, String tag, String msg) {
        synchronized (pendingEntries) {
            pendingEntries.add(new LogEntry(level, tag, msg));
        }

        // Opened after the lock is released, yet no wake-up is lost: any add that happens after
        // the writer's close is followed by this open.
        entriesAvailable.open();
    }

    /**
     * 根据code直接添加
     *
     * @param code
     * @param tag
     * @param msg
     */
    @SuppressWarnings ("unused")
    private void enqueueByCode(int code, String tag, String msg) {
        Level lev = Level.WARN;
        if (code == 1) {
            lev = Level.INFO;
        } else if (code == 4) {
            lev = Level.ERROR;
        }

        // 其余code按WARN处理
        enqueue(lev, tag, msg);
    }

    /**
     * Called by LogManagerHolder, so the writer thread starts when getInstance is first used.
     */
    LogManager() {
        writerThread = new WriterThread();
        writerThread.start();
    }

    /** @class describe 后台写日志线程 */
    final class WriterThread extends Thread {
        /**
         * Keyed by Level code; the lists are reused across batches and emptied at the top of each
         * loop.
         */
        Map<Integer, List<LogEntry>> entriesByLevel = new HashMap<Integer, List<LogEntry>>(Level.values().length); // 按
        // Level分类

        @SuppressWarnings ("unused")
        private static void idle() {
        }

        public final void run() {
            super.run();
            createLogDir();

            while (true) {
                boolean queueEmpty = false;

                // Drops the previous batch, which was already written at the end of the last
                // iteration.
                for (Level level : Level.values()) { // 用level.getCode()获取日志等级【标识】
                    List<LogEntry> entries = entriesByLevel.get(level.getCode());
                    if (entries != null && !entries.isEmpty()) {
                        entries.clear();
                    }
                }

                synchronized (pendingEntries) {
                    // Checking and closing under the lock keeps an enqueue from slipping in
                    // between and having its open undone.
                    if ((queueEmpty = isQueueEmpty())) {

                        entriesAvailable.close();
                    } else {

                        drainQueueInto(entriesByLevel);
                    }
                }

                if (queueEmpty) {

                    // Sleeps until the next enqueue opens the condition, then loops back to drain.
                    entriesAvailable.block();
                    continue;
                }

                // Taken once per batch; its first 10 characters (yyyy-MM-dd) choose the file, and
                // the full value prefixes every line.
                String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(
                        System.currentTimeMillis()));
                // HashMap order, so the order of levels per batch is not fixed; each list holds
                // one level only, which is why its first entry names the file.
                for (List<LogEntry> entries : entriesByLevel.values()) {
                    if (!entries.isEmpty()) {

                        LogEntry firstEntry = entries.get(0);
                        String file = buildLogFilePath(timeStamp, firstEntry.level); // 根据level和timeStamp拿到打开日志文件的path

                        writeEntries(timeStamp, file, entries);
                    }
                }
            }
        }

        private static void clearBuckets(Map<Integer, List<LogEntry>> buckets) {
            for (Level level : Level.values()) { // 用level.getCode()获取日志等级【标识】
                List<LogEntry> entries = buckets.get(level.getCode());
                if (entries != null && !entries.isEmpty()) {
                    entries.clear();
                }
            }
        }

        private boolean isQueueEmpty() {
            return pendingEntries.isEmpty(); // 判断是否有需要继续记录的日志
        }

        private LogEntry pollEntry() {
            return pendingEntries.remove(0);
        }

        /**
         * Moves entries in queue order into the list for their level, creating the list when a
         * level first appears; the queue ends empty.
         */
        private void drainQueueInto(Map<Integer, List<LogEntry>> buckets) {
            while (!isQueueEmpty()) {
                LogEntry entry = pollEntry();
                List<LogEntry> entries = buckets.get(entry.level.getCode());
                if (entries == null) {
                    entries = new ArrayList<LogEntry>();
                    buckets.put(entry.level.getCode(), entries);
                }

                entries.add(entry);
            }
        }

        /**
         * @param timeStamp 时间戳标识年月日时分秒
         * @param level     等级标识 Level
         */
        private static String buildLogFilePath(String timeStamp, Level level) {
            String saveDir = LOG_DIR + level.getCode();
            File folder = new File(saveDir);

            if (!folder.exists()) { // 如果不存在文件夹，通过文件型的对象创建了一个文件夹
                folder.mkdirs();
            }

            String prefix = saveDir + LOG_FILE_PREFIX; // 日志文件名前缀
            String filename = prefix + "-" + timeStamp.substring(0, 10); // 需要创建日志文件的名字
            filename += ".txt"; // 日志文件的名字后缀

            int index = 1;
            // Probes from the base name upward on every call: if VKDEBUG-<day>.txt and -1.txt are
            // both at 5 MiB, the loop tries -1, then returns -2.txt with index at 3, whether or
            // not -2 exists yet.
            while (!canAppend(filename)) { // 文件已满时改用带序号的文件名
                filename = prefix + "-" + timeStamp.substring(0, 10) + "-" + index + ".txt";
                ++index;
            }

            return filename;
        }

        /**
         * @class describe 判断日志文件是否还可以追加写入
         */
        private static boolean canAppend(String filePath) {
            File file = new File(filePath);

            if (file.exists()) {
                long fileSize = file.length();
                // A missing file counts as appendable, so the first name that is unused or under
                // the limit wins.
                return fileSize < MAX_FILE_BYTES;
            }

            return true;
        }

        /**
         * 将日志写到相应的file中
         *
         * @param timeStamp
         * @param filePath
         * @param entries
         */
        private static void writeEntries(String timeStamp, String filePath, List<LogEntry> entries) {

            BufferedWriter bufWriter = null;
            FileWriter fileWriter = null;

            try {
                // Append mode keeps earlier batches already in the same file.
                fileWriter = new FileWriter(filePath, true); // appendWrite 记录模式
                bufWriter = new BufferedWriter(fileWriter);

                for (LogEntry entry : entries) {
                    // The line break comes before each entry, so a new file begins with an empty
                    // line and the last line has no trailing newline.
                    bufWriter.newLine(); // 日志文件 内容的换行符
                    bufWriter.write(timeStamp + " " + entry.toString());
                }

                bufWriter.flush();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                // Closing the BufferedWriter also closes the FileWriter it wraps, so the second
                // close has nothing left to do.
                try {
                    if (bufWriter != null) {
                        bufWriter.close();
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }

                try {
                    if (fileWriter != null) {
                        fileWriter.close();
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
    }

    /**
     * 创建相应的log文件夹
     */
    static void createLogDir() {

        // Creates only the top directory; the level subdirectories are made by buildLogFilePath on
        // their first write.
        File dir = new File(LOG_DIR);

        if (!dir.exists()) {

            dir.mkdirs();

        }
    }

    /**
     * 单例模式
     */
    public static LogManager getInstance() {
        // 首次调用时创建实例
        return LogManagerHolder.instance;
    }

    /**
     * @class describe 用于单例的同步安全实现
     */
    private static final class LogManagerHolder {
        private static final LogManager instance = new LogManager();
    }

}
