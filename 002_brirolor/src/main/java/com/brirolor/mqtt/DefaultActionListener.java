/*
 * Supplies empty success and failure handlers for Paho action listeners, so an anonymous subclass
 * overrides only the callbacks it needs.
 */
package com.brirolor.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

/**
 * Default Action Listener
 */
abstract class DefaultActionListener implements IMqttActionListener {

    @Override
    public void onSuccess(IMqttToken asyncActionToken) {
    }

    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
    }
}
