/*
 * Runs the MQTT side end to end. setUp starts the serial SDK on a pty, answers its device-data
 * request with number 101099511627775, and connects a Paho client to the broker named by the
 * standin.broker property to act as the platform. It then starts EquipmentPublic and polls with
 * api 1 until the device answers. Each test publishes JSON requests to the device's sub topic
 * through send and reads the replies the device publishes on its pub topic, matched by id.
 * Listener callbacks are recorded as strings in a thread-safe list; tearDown uninits both services
 * before disconnecting the client and closing the pty.
 */
package com.brirolor.mqtt;

import android.os.SystemClock;

import com.brirolor.example.AndroidHost;
import com.brirolor.log.LogManager;
import com.brirolor.log.LogUtil;
import com.brirolor.serialcommunication.Pty;
import com.brirolor.serialcommunication.SDKInitListener;
import com.brirolor.serialcommunication.SerialPortPublic;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Runs against the stand-ins that stubs/run starts: broker, NTP, platform and su.
 */
@RunWith(RobolectricTestRunner.class)
public class EquipmentPublicTest {

    /** The device number that the board's 0208 reply carries. */
    private static final String DEVICE = "101099511627775";
    /**
     * The device subscribes to this topic, which embeds its number; replies arrive on the matching
     * pub topic.
     */
    private static final String TOPIC = "brirolor/" + DEVICE + "/sub";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Pty board;
    private AndroidHost host;
    private MqttClient platform;
    private final BlockingQueue<JsonObject> replies = new LinkedBlockingQueue<>();
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Starting from the low 24 bits of nanoTime makes ids from earlier runs on the same broker
     * unlikely to match.
     */
    private int nextId = (int) (System.nanoTime() & 0xFFFFFF);

    @Before
    public void setUp() throws Exception {
        File devices = folder.getRoot();
        System.setProperty("serialport.devices", devices.getPath());
        board = new Pty(new File(devices, "dev/ttyS3"), new File(devices, "board"));
        host = new AndroidHost();
        boolean[] inited = new boolean[1];
        SerialPortPublic.setSdkInitListener(new SDKInitListener() {
            @Override
            public void SDKInited() {
                inited[0] = true;
            }

            @Override
            public void SDKLosted() {
            }
        });
        // Extra data on, so the board sees no heartbeat frames after the 41 start bytes.
        SerialPortPublic.init(host, true);
        assertTrue(AndroidHost.idleUntil(() -> inited[0], 5000));
        assertNotNull(board.next(41, 5000));
        // The board answers the device-data request.
        board.write("47 01 00 02 08 00 08 75 77 62 11 95 09 01 01 00 0D");

        platform = new MqttClient(System.getProperty("standin.broker"), UUID.randomUUID().toString(),
                new MemoryPersistence());
        platform.connect();
        // Each message on the pub topic is parsed as a JSON object into replies, on Paho's
        // callback thread.
        platform.subscribe("brirolor/" + DEVICE + "/pub", (topic, message) ->
                replies.add(JsonParser.parseString(message.toString()).getAsJsonObject()));

        EquipmentPublic.init(host);
        // Connected and subscribed once a system test gets its reply.
        assertTrue(AndroidHost.idleUntil(() -> {
            try {
                // Each try waits 500 ms for a reply and an exception counts as not yet, for up to
                // 20 s in all.
                return send(1, "{\"timeout\":30,\"data\":\"up\"}", 0, 500) != null;
            } catch (Exception e) {
                return false;
            }
        }, 20000));
    }

    @After
    public void tearDown() throws Exception {
        // The equipment service goes down before the serial service it reads from.
        EquipmentPublic.uninit(host);
        SerialPortPublic.uninit(host);
        AndroidHost.idleUntil(() -> true, 0);
        platform.disconnect();
        platform.close();
        board.close();
    }

    /**
     * Publishes a platform message aged ageSeconds and returns the device's reply to it, or null.
     */
    private JsonObject send(int api, String body, int ageSeconds, long waitMs) throws Exception {
        int id = ++nextId;
        // Seconds, not milliseconds: ageSeconds 60 makes the message a minute old, and -60 a
        // minute in the future.
        long time = System.currentTimeMillis() / 1000 - ageSeconds;
        // QoS 1 and not retained, so the message is not delivered again to a later subscriber.
        platform.publish(TOPIC, ("{\"api\":" + api + ",\"time\":" + time + ",\"mode\":1,\"id\":" + id
                + ",\"body\":" + body + "}").getBytes(StandardCharsets.UTF_8), 1, false);
        long end = System.currentTimeMillis() + waitMs;
        // Replies to other ids are dropped; the timeout is clamped at zero once the deadline has
        // passed, so the last poll returns at once.
        for (JsonObject reply; (reply = replies.poll(Math.max(0, end - System.currentTimeMillis()),
                TimeUnit.MILLISECONDS)) != null; ) {
            if (reply.get("id").getAsInt() == id) {
                assertEquals(api, reply.get("api").getAsInt());
                assertEquals(MessageMode.MDOE_REPLY.value, reply.get("mode").getAsInt());
                return reply;
            }
        }
        return null;
    }

    private IEquipmentFunctionListener listener(String name, boolean unlocks) {
        return new IEquipmentFunctionListener() {
            @Override
            public boolean onEquipmentUnlock(String openLockMode) {
                calls.add(name + ".unlock:" + openLockMode);
                // Records the call and answers with the fixed result.
                return unlocks;
            }

            @Override
            public void onEquipmentCustomData(long time, String uuData) {
                calls.add(name + ".data:" + uuData);
            }
        };
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    @Test
    public void connectsWithTheDeviceNumberAndStops() throws Exception {
        MqttConnection connection = VKService.connection;
        assertEquals(DEVICE, connection.clientId);
        assertEquals("tcp://127.0.0.1:18831", connection.serverUri);
        // The clock was set from the NTP stand-in.
        assertTrue(Math.abs(System.currentTimeMillis() - SystemClock.uptimeMillis()) < 60000);
        assertEquals("VERSION_CODE:3,VERSION_NAME:v1.0.3 build20171107", EquipmentPublic.sdk());
        EquipmentPublic.uninit(host);
        // uninit disconnects the live connection, and onDestroy clears the static field.
        assertTrue(AndroidHost.idleUntil(() -> !connection.isConnected(), 5000));
        assertNull(VKService.connection);
        // With no connection, the message goes unanswered for a full second.
        assertNull(send(1, "{\"timeout\":30,\"data\":\"down\"}", 0, 1000));
        // Started again so that tearDown's uninit has a service to stop, as in every other test.
        EquipmentPublic.init(host);
    }

    @Test
    public void systemTestEchoesItsData() throws Exception {
        assertEquals("ping", send(1, "{\"timeout\":30,\"data\":\"ping\"}", 0, 5000).get("body").getAsString());
    }

    @Test
    public void unreadableMessagesKeepTheConnection() throws Exception {
        // Not an object, an api that is no number, a body of the wrong type.
        for (String payload : new String[]{"[1]", "{\"api\":\"x\"}", "{\"api\":1,\"body\":[]}"}) {
            platform.publish(TOPIC, payload.getBytes(StandardCharsets.UTF_8), 1, false);
        }
        // A later request still gets its echo, so none of the three payloads closed the link.
        assertEquals("after", send(1, "{\"timeout\":30,\"data\":\"after\"}", 0, 5000).get("body").getAsString());
    }

    @Test
    public void expiredMessagesGetNoReplyAndNoListenerCall() throws Exception {
        EquipmentPublic.addEquipmentFunctionListener(listener("a", true));
        // With timeout 30, a message 60 s old expired 30 s ago and one 60 s ahead is not yet
        // valid; apis 1, 101, 1000 and 3 all drop such messages before replying or calling a
        // listener.
        assertNull(send(1, "{\"timeout\":30,\"data\":\"old\"}", 60, 1000));
        assertNull(send(1, "{\"timeout\":30,\"data\":\"future\"}", -60, 1000));
        assertNull(send(101, "{\"timeout\":30,\"data\":\"old\"}", 60, 1000));
        assertNull(send(1000, "{\"timeout\":30,\"data\":\"old\"}", 60, 1000));
        assertNull(send(3, "{\"timeout\":30,\"ctrlCode\":2}", 60, 1000));
        assertTrue(calls.isEmpty());
    }

    @Test
    public void systemControlRepliesAndRebootsThroughSu() throws Exception {
        Path suLog = Path.of(System.getenv("SU_LOG"));
        Files.deleteIfExists(suLog);
        // ctrlCode 2 is acknowledged with true but runs no su command, so the SU_LOG file stays
        // absent.
        assertTrue(send(3, "{\"timeout\":30,\"ctrlCode\":2}", 0, 5000).get("body").getAsBoolean());
        assertFalse(Files.exists(suLog));
        // ctrlCode 1 replies first and the reboot through su may follow, hence the poll for the
        // log file.
        assertTrue(send(3, "{\"timeout\":30,\"ctrlCode\":1}", 0, 5000).get("body").getAsBoolean());
        assertTrue(AndroidHost.idleUntil(() -> Files.exists(suLog), 5000));
        assertEquals(List.of("-c reboot"), Files.readAllLines(suLog));
    }

    @Test
    public void customDataReachesTheListeners() throws Exception {
        EquipmentPublic.addEquipmentFunctionListener(listener("a", true));
        // api 100 is a post: the listeners get it, no reply goes back.
        assertNull(send(100, "\"posted\"", 0, 1000));
        // The post reaches the listener within the second that send waited.
        assertEquals(List.of("a.data:posted"), calls);
        calls.clear();
        assertNotNull(send(101, "{\"timeout\":30,\"data\":\"sent\"}", 0, 5000));
        // The reply can come before the listener call, so the call is polled for.
        assertTrue(AndroidHost.idleUntil(() -> !calls.isEmpty(), 2000));
        assertEquals(List.of("a.data:sent"), calls);
    }

    @Test
    public void unlockRepliesWithTheListenersCombinedResult() throws Exception {
        // With no listeners at all, the unlock still answers true.
        assertTrue(send(1000, "{\"timeout\":30,\"data\":\"card\"}", 0, 5000).get("body").getAsBoolean());
        EquipmentPublic.addEquipmentFunctionListener(listener("a", true));
        assertTrue(send(1000, "{\"timeout\":30,\"data\":\"card\"}", 0, 5000).get("body").getAsBoolean());
        EquipmentPublic.addEquipmentFunctionListener(listener("b", false));
        EquipmentPublic.addEquipmentFunctionListener(listener("c", true));
        calls.clear();
        // b answers false, so the combined result is false, yet c is still called: every listener
        // runs, in the order added.
        assertFalse(send(1000, "{\"timeout\":30,\"data\":\"face\"}", 0, 5000).get("body").getAsBoolean());
        assertEquals(List.of("a.unlock:face", "b.unlock:face", "c.unlock:face"), calls);
    }

    @Test
    public void logUploadSendsTheDaysFileAndItsParts() throws Exception {
        String day = LogManager.LOG_DIR + "1/VKDEBUG-" + today();
        // A full day file: what comes next goes to the part -1.
        try (RandomAccessFile file = new RandomAccessFile(day + ".txt", "rw")) {
            // MAX_FILE_BYTES + 1, or the current length if larger, so the file stays full even
            // when it already held entries.
            file.setLength(Math.max(file.length(), LogManager.MAX_FILE_BYTES + 1));
        }
        String marker = "marker " + UUID.randomUUID();
        LogUtil.info(marker);
        // The marker must go to the -1 part, since the day file is full.
        assertTrue(AndroidHost.idleUntil(() -> contains(Path.of(day + "-1.txt"), marker), 5000));

        assertNotNull(send(2, "{\"beginTime\":\"" + today() + " 00:00:00\",\"endTime\":\"" + today()
                + " 23:59:59\",\"logLevel\":1}", 0, 5000));
        // Uploaded files are stored under the folder named by standin.store, then the device
        // number, then the level.
        Path stored = Path.of(System.getProperty("standin.store"), DEVICE, "1");
        assertTrue(AndroidHost.idleUntil(() -> {
            try (Stream<Path> files = Files.list(stored)) {
                return files.anyMatch(f -> contains(f, marker));
            } catch (Exception e) {
                return false;
            }
        }, 20000));
        // Both files are removed so later runs start with an empty day.
        Files.delete(Path.of(day + ".txt"));
        Files.delete(Path.of(day + "-1.txt"));

        // A request without its day is acknowledged and uploads nothing, and no thread dies of it.
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // A process-wide handler catches an exception thrown on any thread, such as one handling
        // the upload, and is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> uncaught.add(error));
        try {
            assertNotNull(send(2, "{\"beginTime\":\"2020\",\"logLevel\":1}", 0, 5000));
            // Leaves half a second for whatever thread handles the request to throw before the
            // check.
            Thread.sleep(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals(List.of(), uncaught);
    }

    private static boolean contains(Path file, String text) {
        try {
            // Files of 10 MiB or more count as not containing the text, so a padded day file is
            // not read whole.
            return Files.exists(file) && Files.size(file) < 10 * 1024 * 1024
                    && new String(Files.readAllBytes(file), StandardCharsets.UTF_8).contains(text);
        } catch (Exception e) {
            return false;
        }
    }
}
