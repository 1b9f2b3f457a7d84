package com.brirolor.mqtt;

/**
 * Code handed to {@link IConnectionListener#onConnectInitialized}.
 */
public enum VKCode {
}
