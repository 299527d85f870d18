package com.valrovik.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.valrovik.exception.DataEnableException;

import java.lang.reflect.Method;

/**
 * Wi-Fi, hotspot (tethering) and mobile data switches. The hotspot and mobile data calls are
 * hidden platform methods, reached by reflection as ProviderActivity.isSharingWiFi does.
 */
public class NetworkUtil {

	private static final String TAG = "NetworkUtil";
	private Context context;
	private WifiManager wifiManager;

	public NetworkUtil(Context context) {
		this.context = context;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Forgets every saved network with this SSID (saved SSIDs are quoted).
	 */
	public void removeWifiNetwork(String ssid) {
		if (wifiManager.getConfiguredNetworks() == null) {
			return;
		}
		for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
			if (config.SSID != null && config.SSID.replace("\"", "").equals(ssid)) {
				wifiManager.removeNetwork(config.networkId);
			}
		}
		wifiManager.saveConfiguration();
	}

	public void switchWifiConnection(boolean enable) {
		wifiManager.setWifiEnabled(enable);
	}

	public boolean isTetheringON() {
		try {
			Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
			method.setAccessible(true);
			return (Boolean) method.invoke(wifiManager);
		} catch (Throwable e) {
			Log.e(TAG, "isWifiApEnabled failed : " + e);
		}
		return false;
	}

	/**
	 * Turns Wi-Fi off and the hotspot on, WPA2 protected with this SSID and passkey.
	 */
	public void enableHotspot(String ssid, String passkey) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = ssid;
		config.preSharedKey = passkey;
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		setWifiApEnabled(config, true);
	}

	/**
	 * Turns on a hotspot without a password.
	 */
	public void createOpenWifiHotspot() {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "valrovik_open";
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		setWifiApEnabled(config, true);
	}

	/**
	 * Switches the hotspot on or off with its current configuration.
	 */
	public void setWifiTetheringEnabled(boolean enable) {
		setWifiApEnabled(getWifiApConfiguration(context), enable);
	}

	private boolean setWifiApEnabled(WifiConfiguration config, boolean enable) {
		if (enable) {
			// the hotspot can't run beside a Wi-Fi connection
			wifiManager.setWifiEnabled(false);
		}
		try {
			if (enable && config != null) {
				wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class)
						.invoke(wifiManager, config);
			}
			Method method = wifiManager.getClass().getMethod("setWifiApEnabled",
					WifiConfiguration.class, boolean.class);
			return (Boolean) method.invoke(wifiManager, config, enable);
		} catch (Throwable e) {
			Log.e(TAG, "setWifiApEnabled failed : " + e);
		}
		return false;
	}

	/**
	 * The hotspot's configuration, null when the platform doesn't give it.
	 */
	public static WifiConfiguration getWifiApConfiguration(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		try {
			Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
			return (WifiConfiguration) method.invoke(wifiManager);
		} catch (Throwable e) {
			Log.e(TAG, "getWifiApConfiguration failed : " + e);
		}
		return null;
	}

	public boolean isMobileDataOn() {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Method method = telephonyManager.getClass().getMethod("getDataEnabled");
			return (Boolean) method.invoke(telephonyManager);
		} catch (Throwable e) {
			Log.e(TAG, "getDataEnabled failed : " + e);
		}
		return false;
	}

	/**
	 * Throws DataEnableException when the platform refuses, e.g. without the system permission.
	 */
	public void setMobileDataEnabled(Context context, boolean enable) throws DataEnableException {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Method method = telephonyManager.getClass().getMethod("setDataEnabled",
					boolean.class);
			method.invoke(telephonyManager, enable);
		} catch (Throwable e) {
			throw new DataEnableException("mobile data can't be switched : " + e);
		}
	}
}
