/*
 * Receives each byte chunk that SerialReader gathers, via SerialPortService.dataListeners.
 */
package com.brirolor.serialcommunication;

public interface ISerialPort485DataListener {
    void receivedData(byte[] bytes);
}
