/*
 * Android service that owns the serial connection: it opens it on create, queues start-up frames
 * and asks the device for its id. Outgoing frames go through sendFrame into the default writer's
 * queue. As an Interceptor it consumes replies whose action code is pending, and a device id reply
 * fills the binder's basicData. Unless started with the extra flag it runs a HoldTask that queues
 * a frame every 10 s; onDestroy cancels it and stops the reader and writer threads.
 */
package com.brirolor.serialcommunication;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.serialport.SerialPacket;
import android.serialport.SerialPort;
import android.serialport.SerialReader;
import android.serialport.SerialWriter;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SerialPortService extends Service implements Interceptor {

    /**
     * Static, so SerialPortPublic can add listeners before the service is created or bound.
     */
    static List<ISerialPortActionListener> actionListeners = new ArrayList<>();
    static List<ISerialPortFaceListener> faceListeners = new ArrayList<>();
    static List<ISerialPortFingerPrintListener> fingerPrintListeners = new ArrayList<>();
    public static List<ISerialPort485DataListener> dataListeners = new ArrayList<>();
    private SerialPortBinder binder;
    private HoldTask holdTask;

    /**
     * Action codes waiting for a reply; requestBasicData adds the device id code at most once, and
     * intercept removes it when a reply matches.
     */
    private List<String> pendingActions = new LinkedList<>();

    SerialPortManager serialConnection;

    @Override
    public final boolean intercept(String action, byte[] data) {
        // 如果存在待处理的请求
        if (!pendingActions.isEmpty() && pendingActions.contains(action)) {
            // Removed before parsing, so a malformed reply still clears it; basicData(componentId)
            // sends the request again while slot 0 is null.
            pendingActions.remove(action);

            if (action.equals(CommandCodes.READ_DEVICE_ID_CODE)) {
                byte[] deviceId = new byte[8];
                // The device id is bytes 7 to 14; a reply under 15 bytes makes arraycopy throw out
                // of intercept.
                System.arraycopy(data, 7, deviceId, 0, 8);
                String deviceIdStr = DeviceIdUtils.bytesToDeviceId(deviceId);
                binder.basicData(0, deviceIdStr);
                // Slot 0 gets the device id, and slot 1 gets HexUtils.md5Hex of Build.SERIAL.
                String serial = HexUtils.md5Hex(Build.SERIAL);
                binder.basicData(1, serial);
            }

            // true stops the frame from reaching any reflective handler.
            return true;
        }

        return false;
    }

    @Keep
    class SerialPortBinder extends Binder {

        /**
         * Filled asynchronously by intercept: index 0 holds the device id and index 1 the md5Hex
         * value.
         */
        private String[] basicData = new String[2];

        void addIAction(SerialPacket data) {
            sendFrame(data);
        }

        boolean add485IAction(SerialPacket data) {
            if (serialConnection != null){
                return serialConnection.sendToPort(data);
            }
            return false;
        }

        boolean init485(){
            if (serialConnection != null){
                try {
                    SerialPortManager manager = serialConnection;
                    // The second port opens only once; later calls return true without opening it
                    // again.
                    if (manager.port == null) {
                        manager.port = new SerialPort(SerialPortManager.devicePath,
                                SerialPortManager.baudRate);
                        manager.portReceiver = new SerialReader(manager.port.input);
                        manager.portSender = new SerialWriter(manager.port.output);
                        manager.portReceiver.start();
                        manager.portSender.start();
                    }
                    return true;
                } catch (IOException e) {
                    // port stays null after a failure, so a later call tries again.
                    e.printStackTrace();
                    return false;
                }
            }

            return false;
        }

        String[] basicData(String componentId) {

            if (!check(componentId)) {
                return null;
            }

            // While no reply has set slot 0, each call sends the sync request again; the live
            // array is returned, so a call made before the reply arrives gets {null, null}.
            if (basicData[0] == null) {
                requestBasicData();
            }

            return basicData;
        }

        void write(String componentId, byte[] cardNumber) {
            if (!check(componentId)) {
                return;
            }
            sendFrame(new SerialPacket(FrameBuilder.buildFrameWithData(Commands.ackCmd, cardNumber)));
        }

        void reboot(String componentId) {
            if (!check(componentId)) {
                return;
            }

            sendFrame(new SerialPacket(Commands.pingCmd));
        }

        boolean check(String componentId) {
            // Only the literal "vk" passes; a null id throws NullPointerException.
            return componentId.equals("vk");
        }

        private void basicData(int index, String data) {
            basicData[index] = data;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v("VKSP", "SerialPortService onCreate");

        // Created before initSerial because intercept writes into it once replies arrive.
        binder = new SerialPortBinder();
        initSerial();
        // Runs after initSerial, so the sync frame queues behind the start-up frames; if the
        // connection failed, the frame is dropped but the pending entry stays.
        requestBasicData();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart of the sticky service delivers a null intent, which counts as no extra data.
        boolean useExtraData = intent != null && intent.getBooleanExtra("extra_data",false);
        if(!useExtraData) {
            // startHold creates a task only when none exists, so repeated starts keep a single
            // timer.
            startHold(useExtraData);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void initSerial(){
        try {
            serialConnection = new SerialPortManager(this);
            Log.v("VKSP", "SerialPortService serialcommunication init success !");
            Log.v("VKSP", "SerialPortService current SDK : " + SerialPortPublic.sdk());
            sendInitActions();
        } catch (IOException e) {
            // With no connection, sendFrame drops every frame and the binder's 485 calls return
            // false; the exception below is only printed, not thrown.
            serialConnection = null;

            new SerialPortException(SerialPortException.CODE_INITERROR, "SerialPortService SerialPort init error", e)
                    .printStackTrace();
        }
    }

    /**
     * The three frames are queued in this order and leave at least 100 ms apart.
     */
    private void sendInitActions() {
        // 关闭 灯
        sendFrame(new SerialPacket(FrameBuilder.buildFrameWithByte(Commands.lightCmd, 0x00)));
        // 发送开机指令
        sendFrame(new SerialPacket(FrameBuilder.buildFrame(Commands.resetCmd)));
        sendFrame(new SerialPacket(FrameBuilder.buildFrameWithByte(Commands.getDeviceIdCmd,0x04)));
    }

    private void startHold(boolean useExtraData) {
        if (!useExtraData && holdTask == null) {
            holdTask = new HoldTask();
        }
    }

    private void stopHold() {
        if (holdTask != null) {
            // A TimerTask cannot be scheduled twice, so a later startHold needs a fresh HoldTask.
            holdTask.cancel();
            holdTask = null;
        }
    }

    private void requestBasicData() {
        if (!pendingActions.contains(CommandCodes.READ_DEVICE_ID_CODE)) {
            pendingActions.add(CommandCodes.READ_DEVICE_ID_CODE);
        }
        sendFrame(new SerialPacket(FrameBuilder.buildFrame(Commands.syncCmd)));
    }

    private static void noop() {
    }

    final class HoldTask extends TimerTask {

        private static final int HOLD_INTERVAL_MS = 10000;
        private final Timer timer = new Timer();

        HoldTask() {
            Log.v("VKSP", "SerialPortService$SerialPortInternalHoldTask init success !");

            // Sends initCmd with byte 1 once, at creation; run then sends it with byte 0 every 10
            // s, the first time after 10 s.
            sendFrame(new SerialPacket(
                    FrameBuilder.buildFrameWithByte(Commands.initCmd, 0x1))
            );
            // Each task gets its own Timer, and cancelling the task ends that Timer's thread.
            timer.schedule(this, HOLD_INTERVAL_MS, HOLD_INTERVAL_MS);
        }

        @Override
        public final void run() {
            sendFrame(new SerialPacket(
                    FrameBuilder.buildFrameWithByte(Commands.initCmd, 0x00))
            );
        }

        @Override
        public final boolean cancel() {
            timer.cancel();
            return super.cancel();
        }
    }

    final void sendFrame(SerialPacket data) {
        // Frames are dropped without notice when there is no connection or no default writer.
        if (serialConnection != null && serialConnection.defaultSender != null) {
            serialConnection.defaultSender.enqueue(data);
        }
    }

    private boolean trySend(SerialPacket data) {

        if (serialConnection != null) {
            return serialConnection.sendToPort(data);
        }

        return false;
    }

    /**
     * Readers are stopped by flag plus interrupt; writers by shutdown, which also wakes a writer
     * blocked on the signal.
     */
    private void shutdownSerial() {
        if (serialConnection != null) {
            if (serialConnection.defaultReceiver != null) {
                serialConnection.defaultReceiver.stopped = true;
                serialConnection.defaultReceiver.interrupt();
            }

            if (serialConnection.defaultSender != null) {
                serialConnection.defaultSender.shutdown();
            }

            // The 485 pair exists only after a successful init485, which is why these checks are
            // separate.
            if (serialConnection.portReceiver != null) {
                serialConnection.portReceiver.stopped = true;
                serialConnection.portReceiver.interrupt();
            }

            if (serialConnection.portSender != null) {
                serialConnection.portSender.shutdown();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("VKSP", "SerialPortService onDestroy!");
        // Cancelled first, so the timer stops adding frames before the writers are shut down.
        stopHold();
        shutdownSerial();
    }
}
