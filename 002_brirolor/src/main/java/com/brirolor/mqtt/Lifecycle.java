/*
 * Declares lifecycle calls for the IOT link: reconnect and disconnect, plus deprecated init and
 * release.
 */
package com.brirolor.mqtt;

/**
 * IOT-SDK生命周期回调Api
 */
interface Lifecycle {
    @Deprecated
    void init();

    /**
     * 手动断开IOT-SDK中已经连接的链路
     */
    @Deprecated
    void release();

    /**
     * 断开并重新连接链路
     */
    void reconnect();

    /**
     * 断开链路
     */
    void disconnect();
}
