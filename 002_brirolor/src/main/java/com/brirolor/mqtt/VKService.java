/*
 * Brings the device onto the platform's MQTT link in blocking steps on one worker thread, retrying
 * the serial-service data and the server-node fetch every 3 s until each succeeds. The latch wait
 * and the retry sleeps end on the interrupt that onDestroy sends. The static connection field is
 * shared with ConnectionMonitor. onDestroy clears that field and closes the connection, after a
 * disconnect when it is up. LocalBinder lets callers publish JSON and upload logs once the worker
 * has set the handler and the device data.
 */
package com.brirolor.mqtt;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import com.brirolor.http.ApiResponse;
import com.brirolor.log.LogUtil;
import com.brirolor.mqtt.config.ServerNode;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * IOT中台服务: reads the device data from the serial service, fetches the server node from the
 * platform, sets the clock by NTP, then connects to MQTT and subscribes the node's topics. Network
 * work runs on a worker thread.
 */
public class VKService extends Service {

    /**
     * Shared by the basic-data retry and the server-node retry.
     */
    private static final long RETRY_DELAY_MS = 3000;

    /**
     * The running service's connection, null until the worker has created it and after onDestroy;
     * {@link ConnectionMonitor} acts on it.
     */
    static volatile MqttConnection connection;

    private final LocalBinder binder = new LocalBinder();
    private final RetrofitClient retrofitClient = new RetrofitClient();
    /**
     * Written by the worker and read by binder callers on other threads, hence volatile; null
     * until step 4.
     */
    private volatile MqttClientHandler clientHandler;
    private SerialServiceConnector connector;
    private Thread worker;
    /**
     * Index 0 is the device number and index 1 the hashed serial; set once by the worker and read
     * by uploadLog.
     */
    private volatile String[] deviceInfo;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.info("VKService onCreate");
        LogUtil.startMemoryMonitor();
        connector = new SerialServiceConnector(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the first start command starts the worker; a restart without intent has no
        // component.
        if (worker == null && intent != null) {
            // Read on the calling thread and handed to the worker as a final local.
            final MqttComponent component = intent.getParcelableExtra("extra_data");
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        start(component);
                    } catch (InterruptedException e) {
                        LogUtil.info("VKService worker stopped");
                    }
                }
            }, "VKService");
            worker.start();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void start(MqttComponent component) throws InterruptedException {
        // 1. device number and hashed serial from the serial service
        final CountDownLatch bound = new CountDownLatch(1);
        // The callback is set before the first fetch, so an onBound that comes at once still
        // counts the latch down.
        connector.callback = new SerialServiceConnector.BindCallback() {
            @Override
            public void onBound() {
                bound.countDown();
            }
        };
        // The first call only binds; the data is read once the bind is up.
        connector.fetchBasicData();
        // If onDestroy interrupts here, await throws and run logs the stop.
        bound.await();
        // The bind can be up before the board has answered its device-data request, so fetching is
        // retried every 3 s until it reports success.
        while (!connector.fetchBasicData()) {
            Thread.sleep(RETRY_DELAY_MS);
        }
        deviceInfo = connector.deviceInfo;
        LogUtil.info("VKService device: " + deviceInfo[0]);

        // 2. server node from the platform
        ServerNode node = null;
        while (node == null) {
            try {
                ApiResponse<ServerNode> response = retrofitClient.fetchService(deviceInfo[0]);
                LogUtil.info("VKService fetchService: " + response);
                // A null response and a response without data are both retried, as is an
                // IOException.
                node = response == null ? null : response.getData();
            } catch (IOException e) {
                LogUtil.error("VKService fetchService error: " + e.getMessage());
            }
            if (node == null) {
                Thread.sleep(RETRY_DELAY_MS);
            }
        }

        // 3. device clock, by which Timeout judges message times
        SntpClient sntpClient = new SntpClient();
        if (sntpClient.requestTime(node.ntpServer())) {
            // The wall clock becomes the NTP time plus the time elapsed since it was taken: NTP
            // time 1,000,000 ms taken at elapsed 5,000 ms and applied at elapsed 8,000 ms gives
            // 1,003,000 ms. A failed request leaves the clock unchanged and the connect still goes
            // ahead.
            SystemClock.setCurrentTimeMillis(sntpClient.ntpTime + SystemClock.elapsedRealtime()
                    - sntpClient.ntpElapsedRealtime);
        } else {
            LogUtil.error("VKService ntp request failed: " + node.ntpServer());
        }

        // 4. MQTT
        MqttConnection mqttConnection = component.createConnection(node.serverURI(), deviceInfo[0],
                deviceInfo[0], deviceInfo[1]);
        clientHandler = new MqttClientHandler(mqttConnection, node);
        // Set before connect, so the first connectComplete already subscribes.
        mqttConnection.connectionCallback = clientHandler;
        // interrupted also clears the flag; a worker that onDestroy interrupted stops here without
        // storing the connection in the static field or connecting.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        // Stored before connect, so ConnectionMonitor and onDestroy can reach a connection that is
        // still connecting.
        connection = mqttConnection;
        mqttConnection.connect(null, new ActionLogger(MqttActionCallback.ActionType.CONNECT));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.info("VKService onDestroy");
        if (worker != null) {
            // Ends the latch wait or a retry sleep in start.
            worker.interrupt();
        }
        MqttConnection mqttConnection = connection;
        // Cleared first, so ConnectionMonitor calls become no-ops at once.
        connection = null;
        if (mqttConnection != null) {
            // Closing waits for the disconnect; a connection that is not up closes at once.
            if (mqttConnection.isConnected()) {
                // The subclass closes once the disconnect reports back, whether or not it
                // succeeded.
                mqttConnection.disconnect(null, new ActionLogger(MqttActionCallback.ActionType.DISCONNECT) {
                    @Override
                    void onDisconnect(boolean isSuccess) {
                        super.onDisconnect(isSuccess);
                        mqttConnection.close();
                    }
                });
            } else {
                mqttConnection.close();
            }
        }
    }

    /**
     * The binder {@link VKCommunication} talks to.
     */
    final class LocalBinder extends Binder {

        void publish(String json) {
            // Before step 4 there is no handler, and publish fails with code 1001.
            if (clientHandler == null) {
                throw new ApiException(1001, "MQTT NOT INIT!");
            }
            clientHandler.publish(json);
        }

        void uploadLog(int level, String beginTime, String endTime, File file) {
            // Runs on the caller's thread; the upload result or the IOException message goes only
            // to the log.
            try {
                LogUtil.info("VKService uploadLog: " + retrofitClient.uploadLog(deviceInfo[0],
                        deviceInfo[1], level, beginTime, endTime, file));
            } catch (IOException e) {
                LogUtil.error("VKService uploadLog error: " + e.getMessage());
            }
        }
    }

    /**
     * Connection events of the MQTT link: every connect, the first and each automatic reconnect,
     * subscribes the node's topics.
     */
    final class MqttClientHandler extends DefaultMqttCallback {
        final MqttConnection connection;
        final ServerNode node;

        MqttClientHandler(MqttConnection connection, ServerNode node) {
            this.connection = connection;
            this.node = node;
        }

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            LogUtil.info("VKService connectComplete: " + reconnect + "," + serverURI);
            // Each subscription reports its own outcome through a new ActionLogger.
            for (String topic : node.subTopics()) {
                connection.subscribe(topic, null, new ActionLogger(MqttActionCallback.ActionType.SUBSCRIBE));
            }
        }

        @Override
        public void connectionLost(Throwable cause) {
            LogUtil.error("VKService connectionLost: " + cause);
        }

        void publish(String json) {
            connection.publish(node.pubTopic(), json, 2, false, null,
                    new MqttActionListenerImpl(this, new ActionCallback() {
                        @Override
                        public void onSuccess() {
                            LogUtil.info("VKService publish success: " + json);
                        }

                        @Override
                        public void onFailure() {
                            LogUtil.error("VKService publish failure: " + json);
                        }
                    }));
        }
    }

    /**
     * Logs the outcome of an MQTT action.
     */
    static class ActionLogger extends MqttActionCallback {

        ActionLogger(int actionType) {
            super(actionType);
        }

        @Override
        void onConnect(boolean isSuccess) {
            LogUtil.info("VKService connect: " + isSuccess);
        }

        @Override
        void onDisconnect(boolean isSuccess) {
            LogUtil.info("VKService disconnect: " + isSuccess);
        }

        @Override
        void onSubscribe(boolean isSuccess) {
            LogUtil.info("VKService subscribe: " + isSuccess);
        }

        @Override
        void onPublish(boolean isSuccess) {
            LogUtil.info("VKService publish: " + isSuccess);
        }
    }
}
