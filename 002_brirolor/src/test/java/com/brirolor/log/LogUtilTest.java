/*
 * Checks LogUtil's file output in the log folder: entries land in a per-level folder and a per-day
 * file, a full file rolls over to a -1 part, and LogCleanupTask deletes the files of one expired
 * month. Writes finish off the test thread, so checks on new entries poll with idleUntil.
 */
package com.brirolor.log;

import com.brirolor.example.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogUtilTest {

    /**
     * Any read failure counts as not found, so a poll retries instead of failing.
     */
    private static boolean contains(File file, String text) {
        try {
            return file.exists() && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(text);
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void entriesGoToTheirLevelsDayFileAndRollOverWhenFull() throws Exception {
        String day = LogManager.LOG_DIR + "4/VKDEBUG-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String error = "error " + UUID.randomUUID();
        String info = "info " + UUID.randomUUID();
        LogUtil.error(error);
        LogUtil.info(info);
        File errors = new File(day + ".txt");
        assertTrue(AndroidHost.idleUntil(() -> contains(errors, "e VK$:" + error), 5000));
        // Info entries stay out of the error file; they go to folder 1 instead of 4.
        assertFalse(contains(errors, info));
        assertTrue(AndroidHost.idleUntil(() -> contains(new File(day.replace("/4/", "/1/") + ".txt"), info), 5000));

        try (RandomAccessFile file = new RandomAccessFile(errors, "rw")) {
            // Growing the file to the size limit makes it full, so the next error goes to the -1
            // part.
            file.setLength(LogManager.MAX_FILE_BYTES);
        }
        String next = "next " + UUID.randomUUID();
        LogUtil.error(next);
        assertTrue(AndroidHost.idleUntil(() -> contains(new File(day + "-1.txt"), next), 5000));
        assertTrue(errors.delete());
        assertTrue(new File(day + "-1.txt").delete());
    }

    @Test
    public void cleanupRemovesTheMonthOfSixtyDaysBackOnly() throws Exception {
        SimpleDateFormat month = new SimpleDateFormat("yyyy-MM");
        // No month has 60 days, so 60 days back always falls in an earlier month and the expired
        // month never equals the current one; both a day file and a -1 part, in levels 1 and 4,
        // must go.
        String expired = month.format(new Date(System.currentTimeMillis() - 60L * 24 * 60 * 60 * 1000));
        String current = month.format(new Date());
        File[] old = {new File(LogManager.LOG_DIR + "1/VKDEBUG-" + expired + "-03.txt"),
                new File(LogManager.LOG_DIR + "4/VKDEBUG-" + expired + "-28-1.txt")};
        File kept = new File(LogManager.LOG_DIR + "2/VKDEBUG-" + current + "-01.txt");
        for (File file : new File[]{old[0], old[1], kept}) {
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile() || file.exists());
        }
        new LogCleanupTask().run();
        assertFalse(old[0].exists());
        assertFalse(old[1].exists());
        assertTrue(kept.exists());
        kept.delete();
    }
}
