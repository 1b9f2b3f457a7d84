/*
 * Starts both SDKs inside a Robolectric Android and prints every callback they make, for a set
 * time. main cannot pass its arguments to a JUnit test, so it stores the run length in a system
 * property. It then runs App under JUnitCore and turns the result into the exit code. App builds
 * an AndroidHost, registers one Printer for every listener kind, and initialises both SDKs. It
 * then spins the main looper for the requested time and uninitialises them. Printer turns each
 * callback into a line such as "onCardResult [true, 123]".
 */
package com.brirolor.example;

import com.brirolor.mqtt.EquipmentPublic;
import com.brirolor.mqtt.IEquipmentFunctionListener;
import com.brirolor.serialcommunication.HexUtils;
import com.brirolor.serialcommunication.ISerialPort485DataListener;
import com.brirolor.serialcommunication.ISerialPortActionListener;
import com.brirolor.serialcommunication.ISerialPortFaceListener;
import com.brirolor.serialcommunication.ISerialPortFingerPrintListener;
import com.brirolor.serialcommunication.SDKInitListener;
import com.brirolor.serialcommunication.SerialPortPublic;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.function.Consumer;

/**
 * Starts both SDKs as an app does, with Robolectric as Android, and prints every callback. Runs for
 * the seconds given on its command line, or until stopped.
 */
public class Example {

    public static void main(String[] args) {
        // A missing argument becomes "0", which run reads back as "run until stopped".
        System.setProperty("example.seconds", args.length > 0 ? args[0] : "0");
        // Robolectric runs its Android inside a JUnit runner.
        System.exit(JUnitCore.runClasses(App.class).wasSuccessful() ? 0 : 1);
    }

    /**
     * The runner sets up the Robolectric application before run starts, which AndroidHost needs in
     * its constructor. JUnit needs App to be public and static so it can create it.
     */
    @RunWith(RobolectricTestRunner.class)
    public static class App {

        /**
         * If this throws, JUnitCore reports a failure, and main exits with 1 instead of 0.
         */
        @Test
        public void run() {
            AndroidHost context = new AndroidHost();
            // Every callback line goes to standard output, prefixed "Example: " like the other
            // lines here.
            Printer printer = new Printer(line -> System.out.println("Example: " + line));
            SerialPortPublic.setSdkInitListener(printer);
            SerialPortPublic.addSerialPortActionListener(printer);
            SerialPortPublic.addSerialPortFaceListener(printer);
            SerialPortPublic.addSerialPortFingerPrintListener(printer);
            SerialPortPublic.addSerialPort485DataListener(printer);
            SerialPortPublic.initWith485(context, false);
            EquipmentPublic.init(context);
            EquipmentPublic.addEquipmentFunctionListener(printer);
            System.out.println("Example: " + SerialPortPublic.sdk() + " / " + EquipmentPublic.sdk());

            long seconds = Long.parseLong(System.getProperty("example.seconds"));
            // The supplier is never true, so this returns only at the timeout; 30 seconds gives
            // 30000 ms. For 0 the timeout is Long.MAX_VALUE / 2, because idleUntil adds it to the
            // current time, and Long.MAX_VALUE would overflow to a negative end and return at
            // once.
            AndroidHost.idleUntil(() -> false, seconds > 0 ? seconds * 1000 : Long.MAX_VALUE / 2);

            // The equipment SDK is shut down before the serial SDK, the reverse of the order they
            // were initialised.
            EquipmentPublic.uninit(context);
            SerialPortPublic.uninit(context);
            // The supplier is already true, so the loop is skipped and only the final idle runs.
            // That one idle still runs whatever the uninit calls posted to the main looper.
            AndroidHost.idleUntil(() -> true, 0);
            System.out.println("Example: stopped");
        }
    }

    /**
     * A listener of each kind that hands every callback, with its values, to out.
     */
    public static class Printer implements SDKInitListener, ISerialPortActionListener, ISerialPortFaceListener,
            ISerialPortFingerPrintListener, ISerialPort485DataListener, IEquipmentFunctionListener {

        /**
         * Receives one finished line per callback.
         */
        private final Consumer<String> out;

        public Printer(Consumer<String> out) {
            this.out = out;
        }

        /**
         * deepToString prints nested arrays by content, not by reference. print("onCardResult",
         * true, "123") gives "onCardResult [true, 123]", and print("SDKInited") gives "SDKInited
         * []".
         */
        private void print(String callback, Object... values) {
            out.accept(callback + " " + Arrays.deepToString(values));
        }

        @Override public void SDKInited() { print("SDKInited"); }
        @Override public void SDKLosted() { print("SDKLosted"); }
        @Override public void onBlueToothResult(String versionData) { print("onBlueToothResult", versionData); }
        @Override public void onVersion(String version) { print("onVersion", version); }
        @Override public void onCardResult(boolean status, String cardNo) { print("onCardResult", status, cardNo); }
        @Override public void onReadDeviceIdResult(boolean synSerialId, String serialId, String macAddr) {
            print("onReadDeviceIdResult", synSerialId, serialId, macAddr);
        }
        @Override public void onWriteDeviceIdResult(boolean status) { print("onWriteDeviceIdResult", status); }
        @Override public void onLightPowerResult(int id, int state) { print("onLightPowerResult", id, state); }
        @Override public void onOutSwitch(boolean isFly) { print("onOutSwitch", isFly); }
        @Override public void onTamperAlways(boolean isPress) { print("onTamperAlways", isPress); }
        @Override public void onDoorSwitchStatus(boolean isClose) { print("onDoorSwitchStatus", isClose); }
        @Override public void onPhysicsKeyDown(int keyCode) { print("onPhysicsKeyDown", keyCode); }
        @Override public void onInFaceRange(boolean isRange) { print("onInFaceRange", isRange); }
        @Override public void onResult(boolean isGetResult) { print("onResult", isGetResult); }
        @Override public void onFPCollectResult(int status) { print("onFPCollectResult", status); }
        @Override public void onFPInsertResult(boolean status) { print("onFPInsertResult", status); }
        @Override public void onFPDeleteResult(boolean status) { print("onFPDeleteResult", status); }
        @Override public void onFPRecognitionResult(int id) { print("onFPRecognitionResult", id); }
        /**
         * The bytes are passed as one hex string made by HexUtils rather than as a byte array.
         */
        @Override public void receivedData(byte[] bytes) { print("receivedData", HexUtils.toHexString(bytes)); }

        @Override
        public boolean onEquipmentUnlock(String openLockMode) {
            print("onEquipmentUnlock", openLockMode);
            // Returns true for every unlock request, whatever openLockMode is.
            return true;
        }

        @Override
        public void onEquipmentCustomData(long time, String uuData) {
            print("onEquipmentCustomData", time, uuData);
        }
    }
}
