/*
 * Payload with one string data field on top of Timeout's fields; toString prints data followed by
 * the superclass text.
 */
package com.brirolor.mqtt;

import com.brirolor.mqtt.config.Timeout;

/**
 * MQTT 数据定义
 *
 */
final class DataPayload extends Timeout {
    private String data;

    public final String getData() {
        return data;
    }

    public final void setData(String data) {
        this.data = data;
    }

    @Override
    public final String toString() {
        return "Data{" +
                "data='" + data + '\'' +
                "} " + super.toString();
    }
}
