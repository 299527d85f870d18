package com.valrovik.util;

/**
 * Connection state of the consumer service.
 */
public enum ClientState {
	WIFI_SCANNING, WIFI_CONNECTING, WIFI_CONNECTED, WIFI_DISCONNECTED, BLUETOOTH_CONNECTED
}
