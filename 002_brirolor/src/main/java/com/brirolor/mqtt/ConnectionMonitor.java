/*
 * Forwards connect, close, reconnect and disconnect to the MQTT connection that VKService keeps in
 * its static field, and skips them while that field is null. Each method reads the volatile field
 * once into a local, so the null check and the call act on the same connection even if onDestroy
 * clears the field meanwhile.
 */
package com.brirolor.mqtt;

/**
 * {@link Lifecycle} of the running {@link VKService}'s MQTT connection; does nothing while no
 * connection exists.
 */
final class ConnectionMonitor implements Lifecycle {

    @Override
    public void init() {
        MqttConnection connection = VKService.connection;
        if (connection != null) {
            connection.connect(null, new VKService.ActionLogger(MqttActionCallback.ActionType.CONNECT));
        }
    }

    @Override
    public void release() {
        MqttConnection connection = VKService.connection;
        if (connection != null) {
            connection.close();
        }
    }

    @Override
    public void reconnect() {
        MqttConnection connection = VKService.connection;
        if (connection != null) {
            connection.reconnect();
        }
    }

    @Override
    public void disconnect() {
        MqttConnection connection = VKService.connection;
        if (connection != null) {
            connection.disconnect(null, new VKService.ActionLogger(MqttActionCallback.ActionType.DISCONNECT));
        }
    }
}
