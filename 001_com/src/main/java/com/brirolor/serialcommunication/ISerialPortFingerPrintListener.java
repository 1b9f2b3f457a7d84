/*
 * Fingerprint collect, insert, delete and recognition callbacks, held in
 * SerialPortService.fingerPrintListeners.
 */
package com.brirolor.serialcommunication;

public interface ISerialPortFingerPrintListener {
    void onFPCollectResult(int status);
    void onFPInsertResult(boolean status);
    void onFPDeleteResult(boolean status);
    void onFPRecognitionResult(int id);
}
