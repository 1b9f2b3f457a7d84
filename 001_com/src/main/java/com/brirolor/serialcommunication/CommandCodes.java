/*
 * Holds the command codes that identify serial frame types. Each is written as four uppercase hex
 * digits so it equals the string HexUtils.toHexPrefix builds from a frame's two command bytes.
 * SerialPortHandlers uses these constants as MethodTag values to bind each code to its handler.
 */
package com.brirolor.serialcommunication;

final class CommandCodes {
    // 门禁信息上报码
    protected static final String KEY_DOWN_CODE = "0100";
    protected static final String KEY_UP_CODE = "0101";
    // 安全状态信息
    protected static final String STATUS_CODE = "0200";
    // 门禁拓展操作信息上报码
    protected static final String STATUS_EXT_CODE = "0201";
    // 门禁SN操作相关码
    protected static final String WRITE_DEVICE_ID_CODE = "0207";
    protected static final String READ_DEVICE_ID_CODE = "0208";
    
    protected static final String VERSION_CODE_CMD = "020A";
    protected static final String BLUETOOTH_CODE = "020B";
    protected static final String FACE_CODE = "020D";
    protected static final String LIGHT_POWER_CODE = "020E";
    protected static final String RESERVED_CODE = "020F";
    /**
     * Unlike the other codes, the card code has 03 as its first byte.
     */
    protected static final String CARD_CODE = "0301";
    // 指纹相关码
    protected static final String FP_RECOGNITION_CODE = "0211";
    protected static final String FP_INSERT_CODE = "0212";
    protected static final String FP_DELETE_CODE = "0213";
    protected static final String FP_COLLECT_CODE = "0214";

}
