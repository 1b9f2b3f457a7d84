/*
 * Holds a timeout in seconds and tests whether a start time in milliseconds lies further than that
 * from the current clock.
 */
package com.brirolor.mqtt.config;

/**
 * 超时设置
 *
 */
public class Timeout {

    /**
     * 超时时长(秒)
     */
    int timeout;

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * 检查是否超时
     *
     * @param time 起始时间(毫秒)
     * @return true:超时, false:未超时
     */
    public boolean isTimeout(long time) {
        // The absolute difference means a future start time also counts; with timeout 5, a start
        // 6000 ms away returns true, and one exactly 5000 ms away returns false.
        return Math.abs(System.currentTimeMillis() - time) > timeout * 1000;
    }

    @Override
    public String toString() {
        return "Timeout{" +
                "timeout=" + timeout +
                '}';
    }
}
