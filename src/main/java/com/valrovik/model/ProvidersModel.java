/*
 * Keeps a process-wide map from Wi-Fi SSID to passkey, filled from JSON objects whose data array
 * holds ssid and passkey entries. setWifiAuthData replaces the whole map. addSp merges entries
 * into it, creating it if needed, and removeSp deletes entries by ssid. The map is static, so all
 * instances share it.
 */
package com.valrovik.model;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProvidersModel {
	private static final String TAG = "ProvidersModel";
	
		/**
		 * Holds the WiFi access point (AP) authentication data.
		 */
		public static Map<String, String> wifiData = null;

		JSONObject paymentData;

		Context c;
		
		public ProvidersModel(Context c){
			this.c = c;
		}
		
		public void setWifiAuthData(JSONObject data) {
			JSONArray resultObj;
			try {
				resultObj = data.getJSONArray("data");
				// The new map is created only after the data array is found, so a missing data key
				// keeps the old map. A bad entry later in the loop leaves a partially filled new
				// map.
				wifiData = new HashMap<String, String>();
				for (int i = 0; i < resultObj.length(); i++) {
					JSONObject _wifiData = resultObj.getJSONObject(i);
					Log.d(TAG, "resultObj " + _wifiData);
					wifiData.put(_wifiData.getString("ssid"),
							_wifiData.getString("passkey"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		public void addSp(JSONObject data) {
			try {
				JSONArray resultObj = data.getJSONArray("data");
				if(wifiData == null ){
					wifiData = new HashMap<String, String>();
				}
				for (int i = 0; i < resultObj.length(); i++) {
					JSONObject _wifiData = resultObj.getJSONObject(i);
					Log.i(TAG, "add sp " + _wifiData);
					// A repeated SSID overwrites the earlier passkey.
					wifiData.put(_wifiData.getString("ssid"), _wifiData.getString("passkey"));
					Log.i(TAG, "updated sp list" + wifiData);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		public void removeSp(JSONObject data) {
			try {
				JSONArray resultObj = data.getJSONArray("data");
				// Before any map exists, removals are ignored.
				if(wifiData != null ){
					for (int i = 0; i < resultObj.length(); i++) {
						JSONObject _wifiData = resultObj.getJSONObject(i);
						Log.i(TAG, "remove sp " + _wifiData);
						wifiData.remove(_wifiData.getString("ssid"));
						Log.i(TAG, "updated sp list" + wifiData);
					}					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
}
