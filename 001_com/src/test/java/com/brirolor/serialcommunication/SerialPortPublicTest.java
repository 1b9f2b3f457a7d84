/*
 * Drives the serial SDK end to end under Robolectric against two socat pty pairs: dev/ttyS3 under
 * a temporary folder is the board port and dev/ttyS1 the 485 bus, both under the folder named by
 * the serialport.devices property. One Example.Printer is registered for every listener type and
 * turns each callback into a string such as onResult [true] in a queue. Tests write board frames
 * and compare the calls that come out, or call SDK commands and compare the bytes the board end
 * receives. start waits for SDK initialisation and consumes the fixed start frames; tearDown stops
 * the service before closing the ptys.
 */
package com.brirolor.serialcommunication;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.serialport.SerialWriter;

import com.brirolor.example.AndroidHost;
import com.brirolor.example.Example;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class SerialPortPublicTest {

    /** Light off, reset, door query and the device-data request that a new service sends. */
    static final String START_FRAMES = "47 01 00 02 10 00 01 00 14 0D 47 01 00 02 03 00 01 00 07 0D "
            + "47 01 00 02 0D 00 02 04 01 17 0D 47 01 00 02 08 00 01 00 0C 0D";
    /** A 0208 reply carrying device number 101099511627775. */
    static final String DEVICE_ID_REPLY = "47 01 00 02 08 00 08 75 77 62 11 95 09 01 01 00 0D";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Pty board;
    private Pty bus;
    private AndroidHost host;
    /**
     * Set once the service is up, so tearDown stops only a service that is still running and not
     * one a test already stopped.
     */
    private boolean started;
    /**
     * Filled from callback threads and drained by the test; a blocking queue lets expectCall wait
     * for the next call.
     */
    private final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
    private final Example.Printer recorder = new Example.Printer(calls::add);

    @Before
    public void setUp() throws Exception {
        File devices = folder.getRoot();
        // The SDK ends of both ptys are linked under this same folder, so the property must point
        // at it before the SDK starts.
        System.setProperty("serialport.devices", devices.getPath());
        board = new Pty(new File(devices, "dev/ttyS3"), new File(devices, "board"));
        bus = new Pty(new File(devices, "dev/ttyS1"), new File(devices, "bus"));
        host = new AndroidHost();
        // The init listener is only set, never removed in tearDown; the four others are added here
        // and removed there.
        SerialPortPublic.setSdkInitListener(recorder);
        SerialPortPublic.addSerialPortActionListener(recorder);
        SerialPortPublic.addSerialPortFaceListener(recorder);
        SerialPortPublic.addSerialPortFingerPrintListener(recorder);
        SerialPortPublic.addSerialPort485DataListener(recorder);
    }

    @After
    public void tearDown() throws Exception {
        SerialPortPublic.removeSerialPortActionListener(recorder);
        SerialPortPublic.removeSerialPortFaceListener(recorder);
        SerialPortPublic.removeSerialPortFingerPrintListener(recorder);
        SerialPortPublic.removeSerialPort485DataListener(recorder);
        // The service stops before its ports go away.
        if (started) {
            stop();
        }
        board.close();
        bus.close();
    }

    private void start(boolean with485, boolean useExtraData) throws Exception {
        if (with485) {
            SerialPortPublic.initWith485(host, useExtraData);
        } else {
            SerialPortPublic.init(host, useExtraData);
        }
        // Waits up to 5 s for the SDKInited callback before clearing the queue, so no start-up
        // call leaks into a test's expectations.
        assertTrue(AndroidHost.idleUntil(() -> calls.contains("SDKInited []"), 5000));
        started = true;
        calls.clear();
        // The four start frames of 10, 10, 11 and 10 bytes make 41; they must come first and
        // whole, and any heartbeat that follows stays buffered in the Pty.
        assertEquals(START_FRAMES, board.next(41, 5000));
    }

    private void stop() {
        started = false;
        SerialPortPublic.uninit(host);
        AndroidHost.idleUntil(() -> true, 0);
    }

    @Test
    public void startsSendsStartFramesAndStops() throws Exception {
        start(true, false);
        assertTrue(SerialPortPublic.isConnected());
        assertEquals("VERSION_CODE:3,VERSION_NAME:v1.0.3 build20170914", SerialPortPublic.sdk());
        // With extra data off, the heartbeat starts at once and its first beat carries state 01.
        assertEquals("47 01 00 02 02 00 01 01 07 0D", board.next(10, 2000));
        // The writer thread is fetched before stop, while the service can still be reached through
        // the host.
        SerialWriter writer = host.service(SerialPortService.class).serialConnection.defaultSender;
        // The writer waits on its empty queue.
        Thread.sleep(300);
        stop();
        // The writer thread has stopped, though it waited on an empty queue: a frame queued now
        // never reaches the port.
        assertTrue(AndroidHost.idleUntil(() -> !writer.isAlive(), 2000));
        // Queued after the writer stopped, this unlock never reaches the board, so a full second
        // of silence follows.
        SerialPortPublic.unlock();
        assertNull(board.next(1, 1000));
    }

    @Test
    public void heartbeatSendsOneThenZeroEveryTenSeconds() throws Exception {
        start(false, false);
        assertEquals("47 01 00 02 02 00 01 01 07 0D", board.next(10, 2000));
        // Nothing for 7 s after the first beat, then the zero beat within 5 s more, puts the
        // second beat about 7 to 12 s after the first.
        assertNull(board.next(1, 7000));
        assertEquals("47 01 00 02 02 00 01 00 06 0D", board.next(10, 5000));
    }

    @Test
    public void extraDataStartsNoHeartbeat() throws Exception {
        start(false, true);
        // With useExtraData true, no heartbeat arrives within 1.5 s.
        assertNull(board.next(1, 1500));
        // A sticky restart delivers no intent, so no extra data: the heartbeat starts.
        host.service(SerialPortService.class).onStartCommand(null, Service.START_FLAG_RETRY, 2);
        assertEquals("47 01 00 02 02 00 01 01 07 0D", board.next(10, 2000));
    }

    @Test
    public void readersEndWhenTheirPortsClose() throws Exception {
        start(true, true);
        SerialPortManager manager = host.service(SerialPortService.class).serialConnection;
        // Closing both pairs from the test side must end both receiver threads within 3 s.
        board.close();
        bus.close();
        assertTrue(AndroidHost.idleUntil(
                () -> !manager.defaultReceiver.isAlive() && !manager.portReceiver.isAlive(), 3000));
    }

    @Test
    public void commandsWriteTheirChecksummedFrames() throws Exception {
        start(false, true);
        SerialPortPublic.unlock();
        // Each command frame is compared byte for byte; the unlock frame's 0A is 01 + 02 + 05 + 01
        // + 01.
        assertEquals("47 01 00 02 05 00 01 01 0A 0D", board.next(10, 2000));
        SerialPortPublic.read();
        assertEquals("47 01 00 02 08 00 01 00 0C 0D", board.next(10, 2000));
        SerialPortPublic.reboot();
        assertEquals("47 01 00 02 09 00 01 00 00 0D", board.next(10, 2000));
        SerialPortPublic.flash(true);
        assertEquals("47 01 00 02 10 00 01 01 15 0D", board.next(10, 2000));
        SerialPortPublic.flash(false);
        assertEquals("47 01 00 02 10 00 01 00 14 0D", board.next(10, 2000));
        SerialPortPublic.version();
        assertEquals("47 01 00 02 0A 00 01 00 0E 0D", board.next(10, 2000));
        SerialPortPublic.door();
        assertEquals("47 01 00 02 0D 00 02 04 01 17 0D", board.next(11, 2000));
        SerialPortPublic.face();
        assertEquals("47 01 00 02 0D 00 02 02 01 15 0D", board.next(11, 2000));
        // 300 is 0x012C, sent low byte first as 2C 01.
        SerialPortPublic.delete(300);
        assertEquals("47 01 00 02 13 00 02 2C 01 45 0D", board.next(11, 2000));
        SerialPortPublic.collect();
        assertEquals("47 01 00 02 14 00 02 FF 0F 27 0D", board.next(11, 2000));
        SerialPortPublic.input(300, new byte[]{0x11, 0x22});
        // 7 header bytes, the 195 bytes that length byte C3 counts, one checksum byte and 0D make
        // 204; the payload starts with the id 2C 01 and the two template bytes.
        String frame = board.next(204, 2000);
        assertTrue(frame, frame.startsWith("47 01 00 02 12 00 C3 2C 01 11 22 00 "));
        // 01 + 02 + 12 + C3 + 2C + 01 + 11 + 22 = 0x138
        assertTrue(frame, frame.endsWith(" 00 38 0D"));
    }

    @Test
    public void boardFramesReachTheirListeners() throws Exception {
        start(false, true);
        // Each signal byte is sent with state 00 and then 01; door switch and tamper report the
        // inverse of the state byte, the other three report it as is.
        String[] signals = {"01", "02", "04", "08", "20"};
        String[][] expected = {
                {"onResult [false]", "onInFaceRange [false]", "onDoorSwitchStatus [true]", "onOutSwitch [false]", "onTamperAlways [true]"},
                {"onResult [true]", "onInFaceRange [true]", "onDoorSwitchStatus [false]", "onOutSwitch [true]", "onTamperAlways [false]"}};
        for (int state = 0; state < 2; state++) {
            for (int i = 0; i < signals.length; i++) {
                // These inbound frames carry 00 where a checksum would stand and still reach the
                // listeners.
                expectCall("47 01 00 02 0D 00 02 " + signals[i] + " 0" + state + " 00 0D", expected[state][i]);
            }
        }
        expectCall("47 01 00 01 00 00 01 05 00 0D", "onPhysicsKeyDown [5]");
        // 01 02 is read high byte first as 258, and 00 03 as 3.
        expectCall("47 01 00 02 0E 00 04 01 02 00 03 00 0D", "onLightPowerResult [258, 3]");
        // Card byte 01 reports true and 02 false; the length byte, 04 here and 02 below, counts
        // the card bytes that follow.
        expectCall("47 01 00 03 01 01 04 12 34 AB CD 00 0D", "onCardResult [true, 1234ABCD]");
        expectCall("47 01 00 03 01 02 02 12 34 00 0D", "onCardResult [false, 1234]");
        // A card frame whose length byte claims more than it carries is dropped.
        board.write("47 01 00 03 01 01 10 12 34 00 0D");
        assertNull(calls.poll(500, TimeUnit.MILLISECONDS));
        expectCall("47 01 00 02 0B 00 02 42 54 00 0D", "onBlueToothResult [BT]");
        // ASCII 31 30 33 is 103, reported with dots as 1.0.3.
        expectCall("47 01 00 02 0A 00 03 31 30 33 00 0D", "onVersion [1.0.3]");
        expectCall("47 01 00 02 07 00 01 01 00 0D", "onWriteDeviceIdResult [true]");
        // 34 12 is read low byte first: 0x1234 = 4660.
        expectCall("47 01 00 02 11 00 02 34 12 00 0D", "onFPRecognitionResult [4660]");
        expectCall("47 01 00 02 12 00 01 00 00 0D", "onFPInsertResult [true]");
        expectCall("47 01 00 02 13 00 01 01 00 0D", "onFPDeleteResult [false]");
        expectCall("47 01 00 02 14 00 01 02 00 0D", "onFPCollectResult [2]");
        // Frames that don't start with 0x47 are dropped.
        board.write("48 01 00 02 14 00 01 02 00 0D");
        assertNull(calls.poll(500, TimeUnit.MILLISECONDS));
        expectCall("47 01 00 02 14 00 01 01 00 0D", "onFPCollectResult [1]");
    }

    @Test
    public void firstDeviceIdReplyIsTheServicesBasicData() throws Exception {
        start(false, true);
        // A one-element array lets the anonymous connection hand the binder back to the test
        // thread.
        final SerialPortService.SerialPortBinder[] binder = new SerialPortService.SerialPortBinder[1];
        host.bindService(new Intent(host, SerialPortService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = (SerialPortService.SerialPortBinder) service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        assertTrue(AndroidHost.idleUntil(() -> binder[0] != null, 2000));
        // Before the board replies, basicData returns an array of two nulls, not null.
        assertArrayEquals(new String[2], binder[0].basicData("vk"));
        // The eight id bytes read back to front as hex digits: 75 77 62 11 95 09 01 01 gives
        // 0101099511627775, shown without its leading zero.
        board.write(DEVICE_ID_REPLY);
        assertTrue(AndroidHost.idleUntil(() -> binder[0].basicData("vk")[0] != null, 2000));
        // The second entry is the MD5 hex of Build.SERIAL, computed through HexUtils.
        assertArrayEquals(new String[]{"101099511627775", HexUtils.md5Hex(android.os.Build.SERIAL)},
                binder[0].basicData("vk"));
        assertNull(binder[0].basicData("other"));
        // The first reply is consumed as basic data and reaches no listener.
        assertTrue(calls.isEmpty());
        // Later replies go to the listeners, with the MAC the number encodes.
        expectCall(DEVICE_ID_REPLY, "onReadDeviceIdResult [true, 101099511627775, 00:FF:FF:FF:FF:FF]");
        // For the reply above, 1099511627775 past the first two digits is 0xFFFFFFFFFF, giving MAC
        // 00:FF:FF:FF:FF:FF; here length 07 reports false and 34 12 reads back to front as 1234,
        // with no MAC.
        expectCall("47 01 00 02 08 00 07 34 12 00 00 00 00 00 00 00 0D", "onReadDeviceIdResult [false, 1234, null]");
        // An id that is all zeros, or not decimal past its first two digits, has no MAC.
        expectCall("47 01 00 02 08 00 08 00 00 00 00 00 00 00 00 00 0D", "onReadDeviceIdResult [true, , null]");
        // CD AB 10 reads back to front as 10ABCD, which past its first two digits is not decimal,
        // so no MAC.
        expectCall("47 01 00 02 08 00 08 CD AB 10 00 00 00 00 00 00 0D", "onReadDeviceIdResult [true, 10ABCD, null]");
    }

    @Test
    public void data485GoesBothWays() throws Exception {
        start(true, true);
        SerialPortPublic.send485Data(Pty.bytes("01 02 03"));
        assertEquals("01 02 03", bus.next(3, 2000));
        bus.write("A1 B2");
        // The expected string keeps a trailing space after the last byte.
        assertEquals("receivedData [A1 B2 ]", calls.poll(3, TimeUnit.SECONDS));
    }

    @Test
    public void data485ErrorsBeforeTheBindAndWithoutThePort() throws Exception {
        // Setting the static binder field to null gives SerialPortPublic no bind without starting
        // any service.
        ReflectionHelpers.setStaticField(SerialPortPublic.class, "binder", null);
        try {
            SerialPortPublic.send485Data(new byte[]{1});
            fail();
        } catch (SerialPortException e) {
            assertEquals(SerialPortException.CODE_INITIALIZINGERROR, e.getErrorCode());
        }
        try {
            SerialPortPublic.init485();
            fail();
        } catch (SerialPortException e) {
            assertEquals(SerialPortException.CODE_INITIALIZINGERROR, e.getErrorCode());
        }
        // With init, not initWith485, the bind exists but the 485 port does not, which yields the
        // other error code.
        start(false, true);
        try {
            SerialPortPublic.send485Data(new byte[]{1});
            fail();
        } catch (SerialPortException e) {
            assertEquals(SerialPortException.CODE_485NOTINITIALIZINGERROR, e.getErrorCode());
        }
    }

    /**
     * poll returns null after 3 s, and the assertEquals then fails.
     */
    private void expectCall(String frame, String call) throws Exception {
        board.write(frame);
        assertEquals(call, calls.poll(3, TimeUnit.SECONDS));
    }
}
