/*
 * Told by SerialPortPublic when its service binding connects or drops.
 */
package com.brirolor.serialcommunication;

public interface SDKInitListener {
    void SDKInited();
    void SDKLosted();
}
