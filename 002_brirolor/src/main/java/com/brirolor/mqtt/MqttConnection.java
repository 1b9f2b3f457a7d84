/*
 * Wraps one Paho MqttAsyncClient for a single server URI and client id. It registers itself as the
 * client's callback and forwards connection events to connectionCallback and message events to
 * messageCallback, dropping them when the target is null. connect creates the client on first use
 * and reuses it afterwards. Publish, subscribe and unsubscribe first check the client: they throw
 * ApiException 1001 before any client exists and 1012 while it is disconnected. MqttExceptions
 * from Paho are only logged through handleException, so callers then get a null token or no result
 * instead of an exception.
 */
package com.brirolor.mqtt;

import android.os.Environment;

import java.util.UUID;

import com.brirolor.log.LogUtil;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

final class MqttConnection extends DefaultMqttCallback {

    /**
     * Passed to client.disconnect as the time Paho allows in-flight work to finish before the
     * connection closes.
     */
    private static final int DISCONNECT_TIMEOUT_MS = 1000;

    private String basePath = Environment.getExternalStorageDirectory().getPath() + "/brirolor/mqtt/";

    /**
     * Assigned by MqttComponent.createConnection or setConnectionId; stays null otherwise.
     */
    String connectionId;

    /**
     * connection's server URI
     */
    String serverUri;

    /**
     * connection's clientID
     */
    String clientId;

    /**
     * Created by the first connect call and reused by later ones. Every other operation needs it
     * to be non-null.
     */
    MqttAsyncClient client = null;

    /**
     * connection options
     */
    MqttConnectOptions connectOptions;

    /**
     * connection's callback
     */
    MqttCallback messageCallback;

    /**
     * Receives connectComplete and connectionLost; when it is null those events are discarded.
     */
    MqttCallbackExtended connectionCallback;

    /**
     * Only stores the values; no network activity or client creation happens here.
     */
    MqttConnection(MqttConnectOptions connectOptions, String serverUri, String clientId) {
        this.connectOptions = connectOptions;
        this.serverUri = serverUri;
        this.clientId = clientId;
    }

    private MqttConnection(String serverUri, String clientId) {
        this(null, serverUri, clientId);
    }

    private String getConnectionId() {
        return connectionId;
    }

    // componentHandle + serverURI + clientID + random UUID
    private void setConnectionId(String componentHandle) {
        // Uses the same format as MqttComponent.createConnection, with a new UUID each call, so
        // calling it twice changes the id.
        connectionId = componentHandle + "--" + serverUri + clientId + "--" + UUID.randomUUID().toString();
    }

    private MqttConnectOptions getConnectOptions() {
        return connectOptions;
    }

    private void setConnectOptions(MqttConnectOptions mqttConnectOptions) {
        this.connectOptions = mqttConnectOptions;
    }

    private void setMessageCallback(MqttCallback messageCallback) {
        this.messageCallback = messageCallback;
    }

    private void setConnectionCallback(MqttCallbackExtended connectionCallback) {
        this.connectionCallback = connectionCallback;
    }

    /**
     * actionCallback must be non-null, because the wrapping listener calls it on both success and
     * failure.
     */
    void connect(final Object userContext, final MqttActionCallback actionCallback) {
        try {
            IMqttActionListener iMqttActionListener = new DefaultActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    actionCallback.onSuccess(asyncActionToken);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    actionCallback.onFailure(asyncActionToken, exception);
                }
            };

            if (client != null) {
                // The callback is set before connecting, so events raised during the connect reach
                // this object's forwarding methods.
                client.setCallback(this);
                client.connect(connectOptions, userContext, iMqttActionListener);
            } else {
                client = new MqttAsyncClient(serverUri, clientId, null);
                client.setCallback(this);
                client.connect(connectOptions, userContext, iMqttActionListener);
            }
        } catch (MqttException ex) {
            // If Paho throws while creating the client or starting the connect, the error is only
            // logged and actionCallback is not called.
            handleException(ex);
        }
    }

    /**
     * Requires an earlier connect; with no client this throws NullPointerException rather than
     * ApiException.
     */
    void reconnect() {
        try {
            client.reconnect();
        } catch (MqttException ex) {
            handleException(ex);
        }
    }

    /**
     * Does nothing if connect was never called.
     */
    void close() {
        try {
            if (client != null)
                client.close();
        } catch (MqttException ex) {
            handleException(ex);
        }
    }

    /**
     * Does nothing when there is no client. When the client exists but is not connected, it only
     * logs, and actionCallback is never called.
     */
    void disconnect(Object userContext, MqttActionCallback actionCallback) {
        if (client != null) {
            if (client.isConnected()) {
                try {
                    client.disconnect(DISCONNECT_TIMEOUT_MS, userContext, actionCallback);
                } catch (MqttException ex) {
                    handleException(ex);
                }
            } else {
                LogUtil.info("VKInternalMqttAsyncConnection#disconnect NOT CONNECTED ");
            }
        }
    }

    /**
     * Prints the stack trace and logs the message; the exception is not rethrown.
     */
    final void handleException(MqttException exception) {
        exception.printStackTrace();
        LogUtil.error("VKInternalMqttAsyncConnection#handleException error:" + exception.getMessage());
    }


    /**
     * False both before connect creates a client and while the client is disconnected.
     */
    boolean isConnected() {
        if (client != null && client.isConnected()) {
            return true;
        }
        return false;
    }


    /**
     * The payload is encoded with the platform default charset. The method returns null when Paho
     * throws, and throws ApiException when there is no connected client.
     */
    private IMqttDeliveryToken publish(String topic, String payload, int qos, boolean retained, Object userContext,
                                       MqttActionCallback actionCallback) {
        IMqttDeliveryToken deliveryToken = null;

        if (client != null) {
            if (client.isConnected()) {
                try {
                    deliveryToken = client.publish(topic, payload.getBytes(), qos, retained, userContext,
                            actionCallback);
                } catch (MqttException e) {
                    handleException(e);
                }
            } else {
                throw new ApiException(1012, "MQTT DISCONNECTED!");
            }
        } else {
            throw new ApiException(1001, "MQTT NOT INIT!");
        }

        return deliveryToken;
    }

    /**
     * Same checks and results as the other publish, but hands Paho a plain action listener.
     */
    final IMqttDeliveryToken publish(String topic, String payload, int qos, boolean retained, Object userContext,
                                     IMqttActionListener actionListener) {
        IMqttDeliveryToken deliveryToken = null;

        if (client != null) {
            if (client.isConnected()) {
                try {
                    deliveryToken = client.publish(topic, payload.getBytes(), qos, retained, userContext,
                            actionListener);
                } catch (MqttException e) {
                    handleException(e);
                }
            } else {
                throw new ApiException(1012, "MQTT DISCONNECTED!");
            }
        } else {
            throw new ApiException(1001, "MQTT NOT INIT!");
        }

        return deliveryToken;
    }


    final IMqttToken subscribe(String topicFilter, Object userContext,
                               MqttActionCallback actionCallback) {
        IMqttToken mqttToken = null;
        //订阅
        if (client != null) {
            if (client.isConnected()) {
                try {
                    // Every single-topic subscription uses QoS 2, exactly-once delivery, whatever
                    // the caller wants.
                    final int qos = 2;
                    mqttToken = client.subscribe(topicFilter, qos, userContext, actionCallback);
                } catch (MqttException e) {
                    handleException(e);
                }
            } else {
                throw new ApiException(1012, "MQTT DISCONNECTED!");
            }
        } else {
            throw new ApiException(1001, "MQTT NOT INIT!");
        }
        return mqttToken;
    }

    /**
     * topicFilters and qos are parallel arrays: qos[i] applies to topicFilters[i], so both must
     * have the same length.
     */
    private void subscribe(String[] topicFilters, int[] qos, Object userContext,
                           MqttActionCallback actionCallback) {
        if (client != null) {
            if (client.isConnected()) {
                try {
                    client.subscribe(topicFilters, qos, userContext, actionCallback);
                } catch (MqttException e) {
                    handleException(e);
                }
            } else {
                throw new ApiException(1012, "MQTT DISCONNECTED!");
            }
        } else {
            throw new ApiException(1001, "MQTT NOT INIT!");
        }
    }


    /**
     * The client-null and disconnected checks throw the same ApiException codes as publish.
     */
    private void unsubscribe(String topicFilter, Object userContext, MqttActionCallback actionCallback) {
        if (client != null) {
            if (client.isConnected()) {
                try {
                    client.unsubscribe(topicFilter, userContext, actionCallback);
                } catch (MqttException e) {
                    handleException(e);
                }
            } else {
                throw new ApiException(1012, "MQTT DISCONNECTED!");
            }
        } else {
            throw new ApiException(1001, "MQTT NOT INIT!");
        }

    }

    private void unsubscribe(String[] topicFilter, Object userContext, MqttActionCallback actionCallback) {
        if (client != null) {
            if (client.isConnected()) {
                try {
                    client.unsubscribe(topicFilter, userContext, actionCallback);
                } catch (MqttException e) {
                    handleException(e);
                }
            } else {
                throw new ApiException(1012, "MQTT DISCONNECTED!");
            }
        } else {
            throw new ApiException(1001, "MQTT NOT INIT!");
        }
    }

    /**
     * Requires a client; with none this throws NullPointerException.
     */
    private IMqttDeliveryToken[] getPendingDeliveryTokens() {
        return client.getPendingDeliveryTokens();
    }


    /**
     * Paho calls this on both first connects and automatic reconnects; the reconnect flag tells
     * them apart.
     */
    @Override
    public final void connectComplete(boolean reconnect, String serverURI) {
        if (connectionCallback != null) {
            connectionCallback.connectComplete(reconnect, serverURI);
        }
    }

    @Override
    public final void connectionLost(Throwable cause) {
        if (connectionCallback != null) {
            connectionCallback.connectionLost(cause);
        }
    }

    /**
     * An exception thrown by messageCallback propagates back into the Paho client.
     */
    @Override
    public final void messageArrived(String topic, MqttMessage message) throws Exception {
        if (messageCallback != null)
            messageCallback.messageArrived(topic, message);
    }

    /**
     * Delivery confirmations go to messageCallback, not connectionCallback.
     */
    @Override
    public final void deliveryComplete(IMqttDeliveryToken token) {
        if (messageCallback != null)
            messageCallback.deliveryComplete(token);
    }

}
