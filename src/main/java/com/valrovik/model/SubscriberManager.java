/*
 * Keeps one subscriber profile in step between a REST backend and the local SQLite table
 * subscriber_profile. Network methods build a JSON body from a Subscriber or CreditCard, POST or
 * GET it through RestClient with a 10000 timeout, parse the JSON reply and, on success, write the
 * result into the local row. Local update methods first call getSubscriber, which reads the first
 * row, caches it in subscriber and caches its _id in rowId; each UPDATE then targets "_id= " plus
 * that rowId. previousDataUsage lives as long as the instance and turns the server's cumulative
 * usage readings into per-call increments.
 */
package com.valrovik.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valrovik.R;
import com.valrovik.db.DataAnywhereDbHelper;
import com.valrovik.domain.CreditCard;
import com.valrovik.domain.Subscriber;
import com.valrovik.dto.TaskResponses;
import com.valrovik.rest.BadFetchError;
import com.valrovik.rest.RequestMethod;
import com.valrovik.rest.RestClient;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriberManager {

	/**
	 * Last profile built by getSubscriber; addPaymentExtra changes it before saving it.
	 */
	private Subscriber subscriber;
	public static final String TAG = "SubscriberManger";
	 /**
	  * _id of the cached row, null until getSubscriber finds a row; with null the where clause
	  * becomes "_id= null", which matches no row.
	  */
	 Long rowId = null;
	 /**
	  * Last used_data reading seen by updateConsumerUsage; 0 is treated as no reading yet.
	  */
	 long previousDataUsage = 0;
	 Context context;
	 DataAnywhereDbHelper mDbHelper ;
	
	/**
	 * Most methods below replace mDbHelper with a fresh helper before opening the database.
	 */
	public SubscriberManager(Context c) {
		context = c;
		mDbHelper = new DataAnywhereDbHelper(c);
	}
	/**
	 * Returns Created_201 only when the reply's message equals "Created" ignoring case, after the
	 * row is saved; any other message, an unparsable reply or a missing key gives App_Error, and a
	 * BadFetchError gives Connection_Error.
	 */
	public TaskResponses addSubscriber(Subscriber u) {

		JSONObject data = new JSONObject();
		TaskResponses taskResponse;
		String url;
		RestClient client;
		String res;
		String mobileNo;

		try {
			data.put("email", u.getEmail());
			data.put("password", u.getPassword());
			data.put("imsi", u.getImsi());
			data.put("imei", u.getImei());

			data.put("oauth_type", u.getOauthType());
			data.put("nickname", u.getNickName());
			data.put("image_url", "");
			
			// Country code and number are joined with "@", so "1" and "5550100" are sent as
			// "1@5550100".
			mobileNo = u.getCountryCode()+"@"+u.getMobileNumber();
			data.put("mobile", mobileNo);
			
			// Logs the length of the JSON body, not an image URL.
			Log.i(TAG,"encoded image url : "+data.toString().length());

			url = context.getString(R.string.base_url)
					+ context.getString(R.string.subscriber_create);

			client = new RestClient(context);
			res = client.execute(url, RequestMethod.POST, data, 10000);

			JSONObject resultObj = new JSONObject(res);

			if (resultObj.getString("message").equalsIgnoreCase("Created")) {
				
				String id = resultObj.getString("id");
				// The id returned by the server is kept locally as server_id.
				saveToSqlite(u, id);
				taskResponse = TaskResponses.Created_201;
			} else {
				taskResponse = TaskResponses.App_Error;
			}
		} catch (JSONException e) {
			taskResponse = TaskResponses.App_Error;
		} catch (BadFetchError e) {
			e.printStackTrace();
			taskResponse = TaskResponses.Connection_Error;
		}
		

		return taskResponse;
	}
	/**
	 * Inserts only when getSubscriber finds no row, so an existing profile is kept and the new
	 * data is dropped; provided_payment_data starts at "0" until addPaymentExtra succeeds.
	 */
	private void saveToSqlite(Subscriber u, String id) {
		
		ContentValues values = new ContentValues();
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		
		
		if(getSubscriber()==null)
		{
			values.put("server_id", id);
			values.put("email", u.getEmail());
			values.put("type", u.getUserType());
			values.put("password", u.getPassword());
			values.put("oauth_type", u.getOauthType());
			values.put("imei", u.getImei());
			values.put("provided_payment_data", "0");
			values.put("mobile_no", u.getMobileNumber());
			values.put("nick_name", u.getNickName());
			values.put("image_url", u.getImageUrl());
			values.put("country_code", u.getCountryCode());
			// The second argument is only used by SQLite when values is empty, which cannot happen
			// here because eleven columns are put.
			db.insert("subscriber_profile", "null", values);
		}
		db.close();
	}
	/**
	 * Returns the first row of an unfiltered, unordered query, or null when the table is empty or
	 * any exception is thrown (the exception is logged). As a side effect it refreshes the
	 * subscriber and rowId fields that the update methods rely on.
	 */
	public Subscriber getSubscriber() {

		try {

			mDbHelper = new DataAnywhereDbHelper(context);
			SQLiteDatabase db = mDbHelper.getReadableDatabase();

			// Cursor columns are read by index below, so this order must match the getString
			// indices; _id must stay at index 20.
			String[] projection = new String[] { "server_id", "type", "email",
					"password", "imsi", "oauth_type", "imei", "data_limit",
					"data_unit", "used_data", "data_expire_date", "mobile_no",
					"provided_payment_data", "nick_name", "image_url",
					"package_id", "total_data", "usage_data",
					"pkg_expire_date", "country_code", "_id" };

			Cursor c = db.query("subscriber_profile", projection, null, null,
					null, null, null);

			if (c.moveToFirst()) {
				String id = c.getString(0);
				String userType = c.getString(1);
				String email = c.getString(2);
				String password = c.getString(3);
				String imsi = c.getString(4);
				String oauthType = c.getString(5);
				String imei = c.getString(6);
				String dataLimit = c.getString(7);
				String dataUnit = c.getString(8);
				String usedData = c.getString(9);
				String expireDate = c.getString(10);
				String mobileNo = c.getString(11);
				String isActivatePayment = c.getString(12);
				String nickName = c.getString(13);
				String imageUrl = c.getString(14);
				String dataPackageId = c.getString(15);
				String packageTotalData = c.getString(16);
				String packageUsedData = c.getString(17);
				String packageExpDate = c.getString(18);
				String countryCode = c.getString(19);
				rowId = c.getLong(20);
				c.close();
				// Arguments are passed in the Subscriber constructor's order, not the
				// projection's, so both lists must be changed together.
				subscriber = new Subscriber(email, password, imsi, imei,
						oauthType, id, userType, dataLimit, dataUnit,
						usedData, expireDate, isActivatePayment, mobileNo,
						nickName, imageUrl, dataPackageId, packageTotalData,
						packageUsedData, packageExpDate, countryCode);
				

				Log.i("SubscriberModel",
						"Subscriber existing : "
								+ subscriber.getConsumerDataPkgId());

				db.close();
				return subscriber;
			}
			c.close();
			db.close();
		} catch (Exception e) {
			Log.e("SubscriberModel",
					"Subscriber id retriving failed: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Sets a new quota and resets used_data to "0"; returns false when no row was updated,
	 * including when the table is empty and rowId stays null.
	 */
	public boolean updateDataQuota(String dataAmount, String dataUnit,
			String expireTime) {

		if(rowId == null){
			getSubscriber();
		}
		mDbHelper = new DataAnywhereDbHelper(context);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("data_limit", dataAmount);
		values.put("data_unit", dataUnit);
		values.put("data_expire_date", expireTime);
		values.put("used_data", "0");

		Integer numberOfRows = db.update("subscriber_profile", values,
				"_id= " + rowId, null);
		db.close();
		return (numberOfRows == 0) ? false : true;

	}
	/**
	 * Adds usage to the stored used_data, e.g. stored "300" plus "200" writes "500". Nothing is
	 * written when the stored value is null; a non-numeric string throws NumberFormatException to
	 * the caller.
	 */
	public void updateUsedData(String usage) {

		// Called unconditionally so subscriber and rowId reflect the current row before the sum is
		// taken.
		getSubscriber();
		String previousData = subscriber.getUsedData();
		String totalUsedData;
		if (previousData != null) {
			totalUsedData = String.valueOf(Long.valueOf(subscriber.getUsedData()) + Long.valueOf(usage));
			mDbHelper = new DataAnywhereDbHelper(context);
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("used_data", totalUsedData);
			db.update("subscriber_profile", values, "_id= " + rowId, null);
			db.close();

		}

	}
	
	/**
	 * Returns "ok" when the reply's status is Ok, the server's reason string for any other status,
	 * or a fixed retry message when the reply cannot be parsed or the fetch fails.
	 */
	public String addPaymentExtra(CreditCard c, String id) {

		JSONObject data = new JSONObject();
		String url;
		RestClient client;
		String res;

		try {
			data.put("email", c.getEmail());
			data.put("card_number", c.getCardNumber());
			data.put("country", c.getCountry());
			data.put("cvc", c.getCvv());
			data.put("exp_month", c.getExpMonth());
			data.put("exp_year", c.getExpYear());
			data.put("name", c.getName());
			data.put("phone_no", c.getPhoneNo());
			url = context.getString(R.string.base_url) + context.getString(R.string.card_info);
			Log.d(TAG, "Sending put request :::: " + url);

			client = new RestClient(context);
			res = client.execute(url, RequestMethod.POST, data, 10000);
			Log.d(TAG, "put the request : res " + res);
			JSONObject resultObj = new JSONObject(res);
			subscriber = getSubscriber();
			// These changes are made before the status check but are only written to SQLite in the
			// Ok branch.
			subscriber.setIsActivatePayment("1");
			subscriber.setMobileNumber(c.getPhoneNo());
			if (resultObj.getString("status").equalsIgnoreCase("Ok")) {

				// Writes the card's phone number as mobile_no, then marks payment data as
				// provided.
				updateSubscriberSqlite(subscriber);
				updatePaymentStatus("1");
				return "ok";
			} else {
				return resultObj.getString("reason");
			}
		} catch (JSONException e) {
		} catch (BadFetchError e) {
			e.printStackTrace();
		}
		return "Error while submitting credit card data. Retry later.";

	}
	/**
	 * Posts the caller's JSON unchanged and returns the reply's status, or null on a fetch or JSON
	 * error.
	 */
	public String topUpAccount(JSONObject data) {
		String url;
		RestClient client;
		String res;
		url = context.getString(R.string.base_url) + "/rest/topup";

		Log.d(TAG, "Sending put request :::: " + url);
		client = new RestClient(context);
		try {
			res = client.execute(url, RequestMethod.POST, data, 10000);
			Log.d(TAG, "put the request : res " + res);
			JSONObject resultObj = new JSONObject(res);
			return resultObj.getString("status");

		} catch (BadFetchError e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;

	}
	
	/**
	 * Puts the stored email into the URL path and returns the reply's suffix field, or null on a
	 * fetch or JSON error.
	 */
	public String getCreditCardData() {

		String email = getSubscriber().getEmail();
		String url = context.getString(R.string.base_url) + "/rest/card_info/"+email;
		Log.d(TAG, "Sending put request :::: " + url);
		RestClient client = new RestClient(context);
		String suffix = null;
		try {
			String res = client.execute(url, RequestMethod.GET, null, 10000);
			Log.d(TAG, "put the request : res " + res);
			JSONObject resultObj = new JSONObject(res);
			suffix = resultObj.getString("suffix");

		} catch (BadFetchError e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return suffix;

	}
	/**
	 * getSubscriber runs before the update so rowId points at the current row.
	 */
	public void updatePaymentStatus(String status) {
	
		ContentValues values = new ContentValues();
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		getSubscriber();
		values.put("provided_payment_data", status);
		db.update("subscriber_profile", values, "_id= " + rowId, null);
		db.close();

	}
	/**
	 * Stores a new data package: its id, total_data, usage_data reset to "0", and an expiry as
	 * Unix seconds. A JSONException skips the update but the database is still closed.
	 */
	public void updateConsumerDataPackage(JSONObject response) {
		ContentValues values = new ContentValues();
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		getSubscriber();
		try {
			Log.v(TAG,"updating data bundle : "+response);
			
			long expDate;
			// package "0" gives its duration in seconds, the others in days
		if(response.getString("pkg_id").equals("0"))
			{
				expDate = Long.valueOf(new Date().getTime()/1000 +  Long.valueOf((response.getString("pkg_duration"))));	
			}
		else
		{
			
			// Other packages count days: with now at 1000 s and pkg_duration "30", expiry is 1000
			// + 30*86400 = 2593000. For package "0", a duration of "3600" gives 4600.
			expDate = Long.valueOf(new Date().getTime()/1000 +  Long.valueOf((response.getString("pkg_duration")))*3600*24);
		}
			Log.v(TAG,"updating data expDate 1 : "+new Date().getTime()/1000);
			Log.v(TAG,"updating data expDate : "+expDate);
			values.put("package_id", response.getString("pkg_id"));
			values.put("total_data", response.getString("pkg_data_limit"));
			values.put("usage_data", "0");
			values.put("pkg_expire_date", String.valueOf(expDate));
			db.update("subscriber_profile", values, "_id= " + rowId, null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		db.close();

	}
	/**
	 * Converts the server's cumulative used_data into an increment and adds it to the stored
	 * usage_data. A NumberFormatException or JSONException is printed and nothing is written.
	 */
	public void updateConsumerUsage(JSONObject response) {

		Subscriber one = this.getSubscriber();
		long currentSessionData = 0;
		Log.d(TAG,"subscriber.getUsedData() usageData: "+ one.getConsumerDataPkgUsage());
		try {

			Log.d(TAG,"previousDataUsage1 usageData: "+ String.valueOf(previousDataUsage));
			Log.d(TAG,"currentSessionData1 usageData: "+  String.valueOf(currentSessionData));

			// First reading counts in full: used_data "500" gives an increment of 500 and a
			// baseline of 500. If the server reports 0, the baseline stays 0 and the next call is
			// treated as first again.
			if (previousDataUsage == 0) {
				previousDataUsage = Long.valueOf(response.getString("used_data"));
				Log.d(TAG,"previousDataUsage2 usageData: "+ String.valueOf(previousDataUsage));
				Log.d(TAG,"currentSessionData2 usageData: "+  String.valueOf(currentSessionData));
			
				currentSessionData = previousDataUsage;

			}

		else {
				Log.d(TAG,"previousDataUsage3 usageData: "+ String.valueOf(previousDataUsage));
				Log.d(TAG,"currentSessionData3 usageData: "+  String.valueOf(currentSessionData));
			
			// Later readings count only the growth: a baseline of 500 and a new reading of 800
			// give an increment of 300 and a baseline of 800.
			currentSessionData = Long.valueOf(response.getString("used_data"))
					- previousDataUsage;
				previousDataUsage = Long.valueOf(response.getString("used_data"));
				Log.d(TAG,"previousDataUsage4 usageData: "+ String.valueOf(previousDataUsage));
				Log.d(TAG,"currentSessionData4 usageData: "+  String.valueOf(currentSessionData));
		}
			long totalUsed;

			// An empty or "0" stored value, as written by updateConsumerDataPackage, means a fresh
			// package, so the server's total is stored as is; otherwise stored 1200 plus an
			// increment of 300 writes 1500.
			if (!one.getConsumerDataPkgUsage().equals("")
					&& !one.getConsumerDataPkgUsage().equals("0")) {

				totalUsed = Long.valueOf(one.getConsumerDataPkgUsage())
						+ currentSessionData;
			} else {
				totalUsed = Long.valueOf(response.getString("used_data"));
			}
			
			Log.d(TAG,"totalUsed usageData: "+ String.valueOf(totalUsed));
		
			ContentValues values = new ContentValues();
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			
			values.put("usage_data", String.valueOf(totalUsed));
			db.update("subscriber_profile", values, "_id= " + rowId, null);
			db.close();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Changes only nick_name, country_code and mobile_no, and only when a row exists; with an
	 * empty table nothing is written.
	 */
	public void updateSubscriberSqlite(Subscriber s) {
		Log.d(TAG,"Subscriber : "+s.getEmail() + " number :"+s.getMobileNumber());
		ContentValues values = new ContentValues();
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		if(getSubscriber()!=null)
		{
			values.put("nick_name", s.getNickName());
			values.put("country_code", s.getCountryCode());
			values.put("mobile_no", s.getMobileNumber());
			db.update("subscriber_profile", values, "_id= " + rowId, null);
		}
		db.close();
	}
	
	/**
	 * Sends the same body to the same URL as addSubscriber, but on "Created" it updates three
	 * columns of the existing local row instead of inserting one; the result codes match
	 * addSubscriber.
	 */
	public TaskResponses updateSubscriber(Subscriber u) {

		JSONObject data = new JSONObject();
		TaskResponses taskResponse;
		String url;
		RestClient client;
		String res;
		String mobileNo;

		try {
			data.put("email", u.getEmail());
			data.put("password", u.getPassword());
			data.put("imsi", u.getImsi());
			data.put("imei", u.getImei());

			data.put("oauth_type", u.getOauthType());
			data.put("nickname", u.getNickName());
			data.put("image_url", "");
			
			mobileNo = u.getCountryCode()+"@"+u.getMobileNumber();
			data.put("mobile", mobileNo);

			url = context.getString(R.string.base_url)
					+ context.getString(R.string.subscriber_create);

			client = new RestClient(context);
			res = client.execute(url, RequestMethod.POST, data, 10000);

			JSONObject resultObj = new JSONObject(res);
			
			if (resultObj.getString("message").equalsIgnoreCase("Created")) {

				updateSubscriberSqlite(u);
				
				taskResponse = TaskResponses.Created_201;
			} else {
				taskResponse = TaskResponses.App_Error;
			}
		} catch (JSONException e) {
			taskResponse = TaskResponses.App_Error;
		} catch (BadFetchError e) {
			e.printStackTrace();
			taskResponse = TaskResponses.Connection_Error;
		}

		return taskResponse;
	}
}
