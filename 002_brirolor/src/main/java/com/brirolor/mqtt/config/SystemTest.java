/*
 * Carries a test data string along with the inherited timeout; toString prints the data followed
 * by the parent's timeout text.
 */
package com.brirolor.mqtt.config;

/**
 * 系统测试
 *
 */
public final class SystemTest extends Timeout {
    /**
     * 测试数据
     */
    private String data;

    public final String getData() {
        return data;
    }

    public final void setData(String data) {
        this.data = data;
    }

    @Override
    public final String toString() {
        return "SystemTest{" +
                "data='" + data + '\'' +
                "} " + super.toString();
    }
}
