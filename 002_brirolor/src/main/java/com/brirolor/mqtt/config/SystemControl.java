/*
 * Carries a system control command, a code meant to be one of the reboot, enable or disable
 * constants, together with the inherited timeout in seconds.
 */
package com.brirolor.mqtt.config;

/**
 * 系统控制
 *
 */
public final class SystemControl extends Timeout {

    /**
     * 重启系统
     */
    public static final int REBOOT = 1;

    /**
     * 激活系统
     */
    public static final int ENABLE = 2;

    /**
     * 去激活系统
     */
    public static final int DISABLE = 3;

    /**
     * 控制码
     */
    int ctrlCode;

    public final int getCtrlCode() {
        return ctrlCode;
    }

    /**
     * Stores any int with no range check.
     */
    public final void setCtrlCode(int ctrlCode) {
        this.ctrlCode = ctrlCode;
    }

    @Override
    public final String toString() {
        return "SystemControl{" +
                "ctrlCode=" + ctrlCode +
                "} " + super.toString();
    }
}
