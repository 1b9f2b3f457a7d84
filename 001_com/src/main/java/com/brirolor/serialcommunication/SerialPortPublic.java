/*
 * Static entry point over SerialPortService. init or initWith485 starts and binds the service.
 * When the binding connects, the binder is stored, the 485 port is opened if it was asked for, and
 * the SDKInitListener is told. Command methods build frames with FrameBuilder and pass them to the
 * binder, which queues them on the service's writer; until the binding connects they throw
 * SerialPortException. Listener methods edit the service's static lists and work even before
 * binding.
 */
package com.brirolor.serialcommunication;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.serialport.SerialPacket;

public class SerialPortPublic {

    /**
     * Set by init or initWith485 before binding, and read only when the connection arrives.
     */
    private static boolean with485;
    /**
     * Null until the service connects, and null again after an unexpected disconnect; every send
     * checks it.
     */
    private static SerialPortService.SerialPortBinder binder;
    static SDKInitListener sdkListener;

    private static ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder iBinder) {
            // The cast holds because the service runs in this process and its onBind returns its
            // SerialPortBinder.
            binder = (SerialPortService.SerialPortBinder)iBinder;

            if (with485){
                // Opened here because binder is null before this callback.
                init485();
            }

            if(sdkListener !=null ){
                sdkListener.SDKInited();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            binder = null;
            if(sdkListener !=null ){
                sdkListener.SDKLosted();
            }
        }
    };

    // 初始化 串口服务，对于不使用485通信的使用此方法，否则 不能使用485方法
    public static void init(Context context,boolean useExtraData) {
        with485 = false;

        Intent startServiceIntent = new Intent(context, SerialPortService.class);
        // The extra makes onStartCommand skip the hold task.
        if(useExtraData) {
            // 如果需要把数据发送给service
            startServiceIntent.putExtra("extra_data",true);
        }
        context.startService(startServiceIntent);

        // The bind intent never carries the extra; onBind does not read its intent anyway.
        Intent bindServiceIntent = startServiceIntent;
        if(useExtraData) {
            // 如果需要把数据发送给service
            bindServiceIntent = new Intent(context, SerialPortService.class);
        }

        // Binding is asynchronous, so a command sent right after init throws until
        // onServiceConnected runs.
        context.bindService(bindServiceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    // 初始化 串口服务，并同时初始化485，对于使用485通信的使用此方法
    public static void initWith485(Context context,boolean useExtraData) {
        with485 = true;

        Intent startServiceIntent = new Intent(context, SerialPortService.class);
        if(useExtraData) {
            // 如果需要把数据发送给service
            startServiceIntent.putExtra("extra_data", true);
        }
        context.startService(startServiceIntent);

        Intent bindServiceIntent = startServiceIntent;
        if(useExtraData) {
            // 如果需要把数据发送给service
            bindServiceIntent = new Intent(context, SerialPortService.class);
        }

        context.bindService(bindServiceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    // 串口服务初始化完成 回调接口
    public static void setSdkInitListener(SDKInitListener listener) {
        sdkListener = listener;
    }

    // 是否已经连接
    public static boolean isConnected() {
        return binder != null;
    }

    public static void uninit(Context context) {
        Intent startServiceIntent = new Intent(context, SerialPortService.class);
        // unbindService throws IllegalArgumentException if this connection is not bound, so call
        // this only after init.
        context.unbindService(connection);
        context.stopService(startServiceIntent);
    }

    // SDK版本
    public static String sdk() {
        return "VERSION_CODE:3,VERSION_NAME:v1.0.3 build20170914";
    }

    // 开启锁
    public static void unlock() {
        sendFrame(new SerialPacket(FrameBuilder.buildFrame(Commands.writeCardCmd)));
    }

    // 开机同步device id
    public static void read() {
        sendFrame(new SerialPacket(FrameBuilder.buildFrame(Commands.syncCmd)));
    }

    // 重启系统
    public static void reboot() {
        // Sends Commands.pingCmd as it stands, without FrameBuilder, unlike the other commands
        // here.
        sendFrame(new SerialPacket(Commands.pingCmd));
    }

    // 开启闪光灯
    public static void flash(boolean on) {
        sendFrame(
                new SerialPacket(FrameBuilder.buildFrameWithByte(Commands.lightCmd, on ? 1 : 0))
        );
    }

    // 发送设备version请求指令
    public static void version(){
        sendFrame(new SerialPacket(FrameBuilder.buildFrame(Commands.bluetoothCmd)));
    }

    // 发送门状态
    public static void door() {
        // Same command as face, differing only in the byte 0x04 against 0x02; the service also
        // sends this frame at start-up.
        sendFrame(new SerialPacket(FrameBuilder.buildFrameWithByte(Commands.getDeviceIdCmd,0x04)));
    }

    public static void face() {
        sendFrame(new SerialPacket(FrameBuilder.buildFrameWithByte(Commands.getDeviceIdCmd,0x02)));
    }

    // 录入指纹
    public static void input(int userId, byte[] fp) {
        // 195 bytes: a 2-byte user id followed by the fingerprint, so fp may hold at most 193
        // bytes or arraycopy throws; a shorter fp leaves zeros at the end.
        byte[] data = new byte[195];
        // Low byte first, and only the low 16 bits are kept: userId 300 (0x012C) gives 0x2C, 0x01,
        // and 70000 (0x11170) gives 0x70, 0x11.
        data[0] = (byte) (userId & 0xFF);
        data[1] = (byte) ((userId >> 8) & 0xFF);
        System.arraycopy(fp, 0, data, 2, fp.length);
        sendFrame(new SerialPacket(FrameBuilder.buildFrameWithData(Commands.cancelCmd, data)));
    }

    // 删除指纹
    public static void delete(int userId) {
        // Same two-byte, low-byte-first user id as input.
        byte[] data = new byte[2];
        data[0] = (byte) (userId & 0xFF);
        data[1] = (byte) ((userId >> 8) & 0xFF);
        sendFrame(new SerialPacket(FrameBuilder.buildFrameWithData(Commands.stopCmd, data)));
    }

    // 采集指纹
    public static void collect(){
        sendFrame(new SerialPacket(FrameBuilder.buildFrame(Commands.collectCmd)));
    }

    // 初始化485
    public static void init485() {
        if (binder == null) {
            throw new SerialPortException(SerialPortException.CODE_INITIALIZINGERROR, "SerialPort Initializing!");
        }
        // The boolean from binder.init485 is dropped, so a port that fails to open is not reported
        // here.
        binder.init485();
    }

    // 发送485数据
    public static void send485Data(byte[] data) {
        if (binder == null) {
            throw new SerialPortException(SerialPortException.CODE_INITIALIZINGERROR, "SerialPort Initializing!");
        }

        // false means the service has no connection or sendToPort returned false; this is reported
        // with a different code from the not-connected case.
        if (!binder.add485IAction(new SerialPacket(data))) {
            throw new SerialPortException(SerialPortException.CODE_485NOTINITIALIZINGERROR, "485 SerialPort Not Initialized!");
        }
    }

    private static void sendFrame(SerialPacket serialData) {
        if (binder == null) {
            throw new SerialPortException(SerialPortException.CODE_INITIALIZINGERROR, "SerialPort Initializing!");
        }
        // A connected binder does not ensure delivery: the service drops the frame without notice
        // when it has no connection or no writer.
        binder.addIAction(serialData);
    }

    // 串口数据监听
    public static void addSerialPortActionListener(ISerialPortActionListener listener) {
        // Plain ArrayList: duplicates are kept, and remove takes out one occurrence.
        SerialPortService.actionListeners.add(listener);
    }

    public static void removeSerialPortActionListener(ISerialPortActionListener listener) {
        SerialPortService.actionListeners.remove(listener);
    }

    // 串口数据监听
    public static void addSerialPortFaceListener(ISerialPortFaceListener listener) {
        SerialPortService.faceListeners.add(listener);
    }

    public static void removeSerialPortFaceListener(ISerialPortFaceListener listener) {
        SerialPortService.faceListeners.remove(listener);
    }

    // 采集指纹监听
    public static void addSerialPortFingerPrintListener(ISerialPortFingerPrintListener listener) {
        SerialPortService.fingerPrintListeners.add(listener);
    }

    public static void removeSerialPortFingerPrintListener(ISerialPortFingerPrintListener listener) {
        SerialPortService.fingerPrintListeners.remove(listener);
    }

    // 485 串口数据监听
    public static void addSerialPort485DataListener(ISerialPort485DataListener listener) {
        SerialPortService.dataListeners.add(listener);
    }

    public static void removeSerialPort485DataListener(ISerialPort485DataListener listener) {
        SerialPortService.dataListeners.remove(listener);
    }
}
