/*
 * Callbacks for device results and states such as card, version, device id, lights, switches and
 * keys; instances are kept in SerialPortService.actionListeners.
 */
package com.brirolor.serialcommunication;

public interface ISerialPortActionListener {
    void onBlueToothResult(String versionData);
    void onVersion(String version);
    void onCardResult(boolean status,String cardNo);
    void onReadDeviceIdResult(boolean synSerialId,String serialId,String macAddr);
    void onWriteDeviceIdResult(boolean status);
    void onLightPowerResult(int id,int state);
    void onOutSwitch(boolean isFly);
    void onTamperAlways(boolean isPress);
    void onDoorSwitchStatus(boolean isClose);
    void onPhysicsKeyDown(int keyCode);
}
