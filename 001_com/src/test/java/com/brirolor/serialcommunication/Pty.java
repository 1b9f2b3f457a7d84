/*
 * Runs socat to join two raw pseudo-terminals behind symlinks, so the code under test can open one
 * link as a serial device while the test reads and writes the other. A daemon thread copies every
 * byte from the test's end into a shared buffer, guarded by the buffer's own monitor. next waits
 * on that monitor and consumes bytes in arrival order. Frames travel as space-separated hex
 * strings, converted by bytes and hex. close kills socat before closing both streams, which ends
 * the reader thread.
 */
package com.brirolor.serialcommunication;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A socat pair of raw pseudo-terminals: the SDK opens one end as its port, the test plays the
 * board or the 485 bus at the other.
 */
public final class Pty implements Closeable {

    private final Process socat;
    private final FileOutputStream out;
    private final FileInputStream in;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public Pty(File sdkEnd, File boardEnd) throws IOException, InterruptedException {
        sdkEnd.getParentFile().mkdirs();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + sdkEnd, "pty,raw,echo=0,link=" + boardEnd)
                .inheritIO().start();
        // Waits at most 100 × 50 ms = 5 s for socat to create both links; if they are still
        // missing, the FileOutputStream below throws.
        for (int i = 0; i < 100 && !(sdkEnd.exists() && boardEnd.exists()); i++) {
            Thread.sleep(50);
        }
        out = new FileOutputStream(boardEnd);
        in = new FileInputStream(boardEnd);
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[256];
            try {
                // read returns -1 once the pair is gone, which ends the loop; notifyAll wakes any
                // next call waiting for more bytes.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    synchronized (received) {
                        received.write(buffer, 0, n);
                        received.notifyAll();
                    }
                }
            } catch (IOException ignored) {
                // the pair is closed
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    public void write(String hex) throws IOException {
        out.write(bytes(hex));
    }

    /**
     * The next n bytes the SDK wrote, as hex, or null when they don't come within timeoutMs.
     */
    public String next(int n, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (received.size() < n) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                // wait may return early or spuriously, so the loop recomputes the time left from
                // the fixed deadline each pass.
                received.wait(left);
            }
            byte[] all = received.toByteArray();
            // Keeps the bytes past n for the next call: with 12 bytes buffered and n = 10, two
            // remain.
            received.reset();
            received.write(all, n, all.length - n);
            return hex(Arrays.copyOf(all, n));
        }
    }

    public static byte[] bytes(String hex) {
        String digits = hex.replace(" ", "");
        // Spaces are dropped first; an odd trailing digit is lost by the halving, and a non-hex
        // pair makes parseInt throw. For example, "47 0D" gives {0x47, 0x0D}.
        byte[] data = new byte[digits.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    public static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // %02X prints a negative byte as its unsigned value, so (byte) 0xAB gives AB; each
            // byte after the first is preceded by one space.
            sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02X", b));
        }
        return sb.toString();
    }

    @Override
    public void close() throws IOException {
        socat.destroy();
        out.close();
        in.close();
    }
}
