/*
 * Callbacks for connection start, completion result, loss and initialization status.
 */
package com.brirolor.mqtt;

public interface IConnectionListener {

    void onConnected();

    void onConnectComplete(boolean success);

    void onConnectionLost();

    void onConnectInitialized(VKCode code, String... args);
}
