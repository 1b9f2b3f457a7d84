/*
 * Owns the serial ports used by the module. The constructor opens a fixed default port, /dev/ttyS3
 * at 9600 baud, attaches a SerialDispatcher that receives through the given Interceptor and a
 * SerialWriter for output, and starts both threads. A second port, built from the static
 * devicePath and baudRate, is opened once by openPort with its own reader and writer. sendToPort
 * returns false until that port is open, and stopThreads signals and interrupts both readers and
 * shuts down both writers.
 */
package com.brirolor.serialcommunication;

import android.serialport.SerialDispatcher;
import android.serialport.SerialPacket;
import android.serialport.SerialPort;
import android.serialport.SerialReader;
import android.serialport.SerialWriter;

import java.io.IOException;

final class SerialPortManager {

    private static final String DEFAULT_PORT_PATH = "/dev/ttyS3";
    private static final int DEFAULT_BAUD_RATE = 9600;

    private SerialPort defaultPort;
    SerialWriter defaultSender;
    SerialDispatcher defaultReceiver;
    SerialPort port;
    SerialReader portReceiver;
    SerialWriter portSender;

    /**
     * Read only when openPort first creates the port, so later changes do not affect a port that
     * is already open.
     */
    public static String devicePath = "/dev/ttyS1";
    public static int baudRate = 9600;

    /**
     * 处理串口事件需要
     * 
     * @throws IOException
     */
    SerialPortManager(Interceptor interceptor) throws IOException {
        this.defaultPort = new SerialPort(DEFAULT_PORT_PATH, DEFAULT_BAUD_RATE);
        this.defaultReceiver = new SerialDispatcher(defaultPort.input, interceptor);
        this.defaultSender = new SerialWriter(defaultPort.output);
        // Threads start only after both are built, so a failure while opening or building leaves
        // no thread running.
        defaultReceiver.start();
        defaultSender.start();
    }

    private void stopThreads() {
        if (defaultReceiver != null) {
            defaultReceiver.stopped = true;
            defaultReceiver.interrupt();
        }
        if (defaultSender != null) {
            defaultSender.shutdown();
        }
        if (portReceiver != null) {
            portReceiver.stopped = true;
            portReceiver.interrupt();
        }
        if (portSender != null) {
            portSender.shutdown();
        }
    }

    private void openPort() throws IOException {
        // 初始化串口类实例
        if (port == null) {
            port = new SerialPort(devicePath, baudRate);
            portReceiver = new SerialReader(port.input);
            portSender = new SerialWriter(port.output);
            portReceiver.start();
            portSender.start();
        }
    }

    /**
     * 默认串口发送指令
     * 
     * @param packet
     */
    private void sendToDefault(SerialPacket packet) {
        if (defaultSender != null)
            defaultSender.enqueue(packet);
    }

    /**
     * 主串口发送指令
     * 
     * @param packet
     * @return 是否发送成功
     */
    boolean sendToPort(SerialPacket packet) {
        if (portSender != null) {
            // true only means the writer exists and the packet was handed to it.
            portSender.enqueue(packet);
            return true;
        } else {
            return false;
        }
    }

}
