/*
 * Talks to the server's invite and referral-credit endpoints through RestClient. sendReferrerData
 * and getReferralCredit run on the calling thread and return null on any caught failure.
 * sendRefrralDeduction posts from a background AsyncTask and discards the reply. The
 * referral-credit lookup builds its path from the current subscriber's email, taken from
 * SubscriberManager.
 */
package com.valrovik.model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.valrovik.R;
import com.valrovik.rest.BadFetchError;
import com.valrovik.rest.RequestMethod;
import com.valrovik.rest.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferrerModel {

	String TAG = "ReferrerModel";

	private Context context;

	SubscriberManager subscriberManager;

	public ReferrerModel(Context context) {
		this.context = context;
		subscriberManager = new SubscriberManager(context);
	}

	/**
	 * Posts the invite data and returns the status string from the JSON reply, or null when the
	 * request, parsing or status lookup fails.
	 */
	public String sendReferrerData(JSONObject refData) {
		String uri = context.getString(R.string.base_url)
				+ "/rest/invites";
		String status = null;
		Log.d(TAG, "Sending put request :::: " + uri);
		Log.v(TAG, "data sending " + refData);
		RestClient restClient = new RestClient(this.context);
		try {
			String response = restClient.execute(uri, RequestMethod.POST,
					refData, 10000);

			Log.d(TAG, "put the request : res " + response);
			JSONObject res = new JSONObject(response);
			status = res.getString("status");
		} catch (BadFetchError e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}
	
	public JSONObject getReferralCredit() {
		String uri = context.getString(R.string.base_url)
				+ "/rest/referral_credit/" + subscriberManager.getSubscriber().getEmail();
		JSONObject response =  null;
		Log.d(TAG, "Get referral data :::: " + uri);
		RestClient restClient = new RestClient(this.context);
		try {
			String res = restClient.execute(uri, RequestMethod.GET,
					null, 10000);
			Log.d(TAG, "put the request : res " + res);
			response = new JSONObject(res);
		} catch (BadFetchError e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}
	
	/**
	 * sendData is final so the anonymous task can read it; any failure is only printed, and the
	 * caller gets no result.
	 */
	public void sendRefrralDeduction(final JSONObject sendData){
		AsyncTask<Object, Void, Void> referral_credit_deduct = new AsyncTask<Object, Void, Void>() {

			@Override
			protected Void doInBackground(Object... params) {
				String uri = context.getString(R.string.base_url)
						+ "/rest/referral_credit";
				Log.d(TAG, "Send referral data :::: " + String.valueOf(sendData));
				RestClient restClient = new RestClient(context);
				try {
					String res = restClient.execute(uri, RequestMethod.POST,
							sendData, 10000);
					Log.d(TAG, "put the request : res " + res);
				} catch (BadFetchError e){
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		referral_credit_deduct.execute();
	}
}
