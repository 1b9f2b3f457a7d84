/*
 * Callbacks for unlock requests, answered with a boolean, and for timestamped custom data.
 */
package com.brirolor.mqtt;

public interface IEquipmentFunctionListener {

    boolean onEquipmentUnlock(String openLockMode);

    void onEquipmentCustomData(long time, String data);
}
