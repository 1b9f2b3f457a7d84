package com.brirolor.mqtt;

/**
 * 方法码对照表(平台设备间交互)
 */
@SuppressWarnings("unused")
public final class FunctionCodes {

    /**
     * IOT平台主动向设备上报自定义数据
     */
    public static final int CODE_CUSTOM_DATA_POST = 100;

    /**
     * IOT平台向设备下发自定义数据
     */
    public static final int CODE_CUSTOM_DATA_SEND = 101;

    /**
     * IOT平台向设备发送开门指令
     */
    public static final int CODE_EQUIPMENT_UNLOCK = 1000;
}
