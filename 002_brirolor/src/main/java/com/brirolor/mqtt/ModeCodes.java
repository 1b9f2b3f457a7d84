/*
 * Public int control codes with values one, two and three.
 */
package com.brirolor.mqtt;

/**
 * 操作命令码
 *
 */

public final class ModeCodes {
    /**
     * Control codes.
     */
    public final static int STATE_ONE = 1;
    public final static int STATE_TWO = 2;
    public final static int STATE_THREE = 3;
}
