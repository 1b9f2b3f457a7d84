/*
 * Single shared Lifecycle slot; EquipmentPublic sets and clears it, and systemControl acts only
 * while it is set.
 */
package com.brirolor.mqtt;

import com.brirolor.log.LogUtil;

/**
 * 保存执行系统操作的配置
 *
 */
final class MonitorHolder {

    static Lifecycle monitor;

    private static void setMonitor(Lifecycle monitor) {
        LogUtil.info("add Monitor!");
        MonitorHolder.monitor = monitor;
    }

    private static void clearMonitor() {
        MonitorHolder.monitor = null;
    }
}
