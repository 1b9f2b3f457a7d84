/*
 * Maps the Paho action listener's success and failure callbacks to one callback per action kind.
 * The kind is fixed by the action type given at construction. Subclasses implement the four hooks
 * and get true on success, false on failure.
 */
package com.brirolor.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttToken;

/**
 * 封装一些自己需要的东西进行操作
 */
abstract class MqttActionCallback extends DefaultActionListener {
    /**
     * Codes for the constructor; any other value makes both callbacks do nothing.
     */
    static final class ActionType{

        public static final int CONNECT = 0x1;
        public static final int DISCONNECT = 0x2;
        public static final int SUBSCRIBE = 0x3;
        public static final int PUBLISH = 0x4;

        private ActionType(){}
    }

    private int actionType;

    MqttActionCallback(int actionType) {
        this.actionType = actionType;
    }

    @Override
    public void onSuccess(IMqttToken asyncActionToken) {
        // Example: built with ActionType.PUBLISH (4), a successful token leads to onPublish(true).
        switch (actionType) {
            case ActionType.CONNECT:
                onConnect(true);
                break;
            case ActionType.DISCONNECT:
                onDisconnect(true);
                break;
            case ActionType.PUBLISH:
                onPublish(true);
                break;
            case ActionType.SUBSCRIBE:
                onSubscribe(true);
                break;
        }
    }

    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
        // The token and exception are dropped, so subclasses learn only that the action failed.
        switch (actionType) {
            case ActionType.CONNECT:
                onConnect(false);
                break;
            case ActionType.DISCONNECT:
                onDisconnect(false);
                break;
            case ActionType.PUBLISH:
                onPublish(false);
                break;
            case ActionType.SUBSCRIBE:
                onSubscribe(false);
                break;
        }
    }

    abstract void onConnect(boolean isSuccess);
    abstract void onDisconnect(boolean isSuccess);
    abstract void onSubscribe(boolean isSuccess);
    abstract void onPublish(boolean isSuccess);
}
