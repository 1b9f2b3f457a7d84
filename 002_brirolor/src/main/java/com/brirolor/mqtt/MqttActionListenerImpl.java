/*
 * Adapts Paho's asynchronous action listener to ActionCallback, passing on success or failure but
 * neither the token nor the exception.
 */
package com.brirolor.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

final class MqttActionListenerImpl implements IMqttActionListener {
    final VKService.MqttClientHandler handler;
    final ActionCallback callback;

    /**
     * callback must not be null, since both results call it without a check.
     */
    MqttActionListenerImpl(VKService.MqttClientHandler handler, ActionCallback callback) {
        this.handler = handler;
        this.callback = callback;
    }


    @Override
    public void onSuccess(IMqttToken asyncActionToken) {
        callback.onSuccess();
        exSuccess();
    }

    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
        callback.onFailure();
        exFail();
    }

    private static void exSuccess() {
    }

    private static void exFail() {
    }
}
