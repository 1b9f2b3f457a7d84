package com.brirolor.stubs;

import android.serialport.SerialPort;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native library serial_port (the device driver behind SerialPort), as a
 * Robolectric shadow: open opens the device file read-write, close closes it. The system property
 * serialport.devices names a folder the device paths are placed under, so that a run needs no
 * files in /dev; the baud rate is left to the device (a pseudo-terminal here).
 */
@Implements(SerialPort.class)
public class ShadowSerialPort {

    private static final Map<FileDescriptor, RandomAccessFile> OPEN = new ConcurrentHashMap<>();

    @RealObject
    private SerialPort realPort;

    /**
     * Returns null when the device can't be opened, as the native open does.
     */
    @Implementation
    protected static FileDescriptor open(String path, int baudRate) {
        File file = new File(System.getProperty("serialport.devices", "/"), path);
        // "rw" would create a missing file, where the driver fails.
        if (!file.exists()) {
            return null;
        }
        try {
            RandomAccessFile device = new RandomAccessFile(file, "rw");
            OPEN.put(device.getFD(), device);
            return device.getFD();
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    public void close() throws IOException {
        RandomAccessFile device = OPEN.remove(ReflectionHelpers.<FileDescriptor>getField(realPort, "descriptor"));
        if (device != null) {
            device.close();
        }
    }
}
