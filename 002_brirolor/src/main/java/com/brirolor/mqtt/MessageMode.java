/*
 * Message modes as bit values 1, 2 and 4; replies use MDOE_REPLY.
 */
package com.brirolor.mqtt;

/**
 * 消息模式
 *
 */
enum MessageMode {

    MDOE_SEND(0x01),

    MDOE_POST(0x02),

    MDOE_REPLY(0x04);

    int value;

    MessageMode(int value) {
        this.value = value;
    }

    private int getValue() {
        return value;
    }
}
