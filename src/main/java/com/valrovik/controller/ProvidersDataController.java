package com.valrovik.controller;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class ProvidersDataController {

	Context context;

	private static String TAG = ProvidersDataController.class.getSimpleName();

	public ProvidersDataController(Context context) {
		this.context = context;
	}

	/**
	 * Shared by every instance and the whole process. Both methods replace the whole object, so
	 * the most recent call wins.
	 */
	public static JSONObject hotspotsAuthData;

	public void spListCreate(JSONObject jsonObject) {

		hotspotsAuthData = jsonObject;
		// the payload holds hotspot credentials, so it is not written to the log
		Log.d(TAG,"hotspot auth data created");
	}

	public void spListUpdate(JSONObject jsonObject) {
		hotspotsAuthData = jsonObject;
		Log.d(TAG,"hotspot auth data updated");
	}

}
