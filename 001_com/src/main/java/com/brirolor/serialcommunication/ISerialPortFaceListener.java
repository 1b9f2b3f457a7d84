/*
 * Face range and result callbacks, held in SerialPortService.faceListeners.
 */
package com.brirolor.serialcommunication;

public interface ISerialPortFaceListener {
    void onInFaceRange(boolean isRange);
    void onResult(boolean isGetResult);
}
