/*
 * Generic envelope for every MQTT message, which Gson reads and writes through its fields. api
 * picks the handler, mode is one of the MessageMode values, id pairs a reply with its request, and
 * body holds the typed payload.
 */
package com.brirolor.mqtt;

/**
 * MQTT接口消息实体
 *
 * 注：NetApi 取值为项目功能 API 。
 *
 */
class ApiMessage<T> {

    private int api;
    /**
     * Kept in whole seconds: setTime divides milliseconds by 1000 and getTime multiplies back, so
     * 1700 ms is stored as 1 and read as 1000; Gson and toString show the seconds value.
     */
    private long time;
    private int mode;
    private int id;
    private T body;


    ApiMessage() {
    }

    ApiMessage(int api, int mode, int id) {
        setApi(api);
        setTime(System.currentTimeMillis());
        setMode(mode);
        setId(id);
    }

    public int getApi() {
        return api;
    }

    void setApi(int api) {
        this.api = api;
    }

    public long getTime() {
        return time * 1000;
    }

    void setTime(long time) {
        this.time = time / 1000;
    }

    public int getMode() {
        return mode;
    }

    void setMode(int mode) {
        this.mode = mode;
    }

    public int getId() {
        return id;
    }

    void setId(int id) {
        this.id = id;
    }

    public T getBody() {
        return body;
    }

    void setBody(T body) {
        this.body = body;
    }

    @Override
    public String toString() {
        return "VKMqttMessage{" +
                "netApi=" + api +
                ", time=" + time +
                ", mode=" + mode +
                ", id=" + id +
                ", body=" + body +
                '}';
    }
}
