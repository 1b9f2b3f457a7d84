package com.brirolor.mqtt;

/**
 * @description MQTT actionCallback
 */
public interface ActionCallback {

    /**
     * Called once per action, with either onSuccess or onFailure.
     */
    void onSuccess();

    void onFailure();
}
