package com.valrovik.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valrovik.configuration.ConfigurationSqlHelper;
import com.valrovik.db.DataAnywhereDbHelper;

/**
 * Stores single-value settings as rows of the configuration table, keyed by conf_type. Each getter
 * caches the row _id that its matching saver later updates.
 */
public class ConfigurationModel {
	
	DataAnywhereDbHelper mDbHelper;
	SQLiteDatabase rDb;
	SQLiteDatabase wDb;
	Context c;
	ConfigurationSqlHelper confSqlHelper;
	
	Long subType_Id;
	Long hotspot_Id;
	Long consumer_Id;
	Long ccData_Id;
	
	/**
	 * Both handles are opened once and kept for the object's lifetime.
	 */
	public ConfigurationModel(Context c) {
		this.c = c;
		mDbHelper = new DataAnywhereDbHelper(c);
		rDb = mDbHelper.getReadableDatabase();
		wDb = mDbHelper.getWritableDatabase();
		confSqlHelper = new ConfigurationSqlHelper(c);
	}

	public void saveSubscriberType(String sub_type) {
		Log.d("ConfigurationModel", "Saving subType : " + sub_type);
		ContentValues values = new ContentValues();
		values.put("conf_type", "sub_type");
		values.put("conf_value", sub_type);
		// The lookup must run first because it fills subType_Id, which updateRow needs. An empty
		// result means no row or a failed query, and either way a new row is inserted.
		if(getSubscriberType().equalsIgnoreCase("")){
			Log.d("ConfigurationModel", "Saving new subType;");
			wDb.insert("configuration", "null", values);
		} else {
			Log.d("ConfigurationModel", "Updating subType;");
			confSqlHelper.updateRow(subType_Id, "sub_type", sub_type);
		}
	}

	/**
	 * Returns the stored value, or an empty string when there is no row or the query throws.
	 */
	public String getSubscriberType() {
		Log.d("ConfigurationModel", "getting subType");
		try {
			// Define a projection that specifies which columns from the
			// database
			// you will actually use after this query.
			String[] projection = {
				    "_id",
				    "conf_value"
				    };
			String selection = "conf_type = ? ";
			String[] selectionArgs = { "sub_type" };
			Cursor cursor = rDb.query("configuration", // The table to query
					projection, // The columns to return
					selection, // The columns for the WHERE clause
					selectionArgs, // The values for the WHERE clause
					null, // don't group the rows
					null, // don't filter by row groups
					null // The sort order
			);
			// Only the first matching row is read; any extra rows with the same conf_type are
			// ignored.
			if (cursor.moveToFirst()) {
				Log.i("ConfigurationModel", "subType = " + cursor.getString(1));
				// Saved so that saveSubscriberType can update this exact row.
				subType_Id = cursor.getLong(0);
				String subType = cursor.getString(1);
				cursor.close();
				return subType;
			}
			cursor.close();
	
		} catch (Exception e) {
			Log.e("ConfigurationModel", "subType retriving failed: "
					+ e.getMessage());
		}
		return "";
	}
	
	/**
	 * Same lookup-then-insert-or-update pattern as saveSubscriberType, keyed by "hotspot_state".
	 */
	public void saveProviderHotspotState(boolean status) {
		Log.d("ConfigurationModel", "Saving providerHotspotState : " + status);
		ContentValues values = new ContentValues();
		values.put("conf_type", "hotspot_state");
		// Booleans are stored as the text "true" or "false", so getters return those strings
		// rather than booleans.
		values.put("conf_value", status?"true":"false");
		if(getProviderHotspotState().equalsIgnoreCase("")){
			Log.d("ConfigurationModel", "Saving providerHotspotState;");
			wDb.insert("configuration", "null", values);
		} else {
			Log.d("ConfigurationModel", "Updating providerHotspotState;");
			confSqlHelper.updateRow(hotspot_Id, "hotspot_state", status?"true":"false");
		}
	}
	
	public String getProviderHotspotState() {
		Log.d("ConfigurationModel", "getting ProviderHotspotState");
		try {
			// Define a projection that specifies which columns from the
			// database
			// you will actually use after this query.
			String[] projection = {
				    "_id",
				    "conf_value"
				    };
			String selection = "conf_type = ? ";
			String[] selectionArgs = { "hotspot_state" };
			Cursor cursor = rDb.query("configuration", // The table to query
					projection, // The columns to return
					selection, // The columns for the WHERE clause
					selectionArgs, // The values for the WHERE clause
					null, // don't group the rows
					null, // don't filter by row groups
					null // The sort order
			);
			if (cursor.moveToFirst()) {
				Log.i("ConfigurationModel", "hotspot_state = " + cursor.getString(1));
				hotspot_Id = cursor.getLong(0);
				Log.i("ConfigurationModel", "hotspot_id = " + hotspot_Id);
				String hotspotState = cursor.getString(1);
				cursor.close();
				return hotspotState;
			}
			cursor.close();
	
		} catch (Exception e) {
			Log.e("ConfigurationModel", "hotspot_state retriving failed: "
					+ e.getMessage());
		}
		return "";
	}
	
	
	/**
	 * Same pattern keyed by "consumer_state". getConsumerState must run before updateRow so that
	 * consumer_Id is set.
	 */
	public void saveConsumerState(boolean status) {
		Log.d("ConfigurationModel", "Saving Consumer State : " + status);
		ContentValues values = new ContentValues();
		values.put("conf_type", "consumer_state");
		values.put("conf_value", status?"true":"false");
		if(getConsumerState().equalsIgnoreCase("")){
			Log.d("ConfigurationModel", "Saving Consumer State");
			wDb.insert("configuration", "null", values);
		} else {
			Log.d("ConfigurationModel", "Updating Consumer State");
			confSqlHelper.updateRow(consumer_Id, "consumer_state", status?"true":"false");
		}
	}
	
	public String getConsumerState() {
		Log.d("ConfigurationModel", "getting ProviderHotspotState");
		try {
			// Define a projection that specifies which columns from the
			// database
			// you will actually use after this query.
			String[] projection = {
				    "_id",
				    "conf_value"
				    };
			String selection = "conf_type = ? ";
			String[] selectionArgs = { "consumer_state" };
			Cursor cursor = rDb.query("configuration", // The table to query
					projection, // The columns to return
					selection, // The columns for the WHERE clause
					selectionArgs, // The values for the WHERE clause
					null, // don't group the rows
					null, // don't filter by row groups
					null // The sort order
			);
			if (cursor.moveToFirst()) {
				Log.i("ConfigurationModel", "consumer_state = " + cursor.getString(1));
				consumer_Id = cursor.getLong(0);
				Log.i("ConfigurationModel", "consumer_id = " + consumer_Id);
				String consumerState = cursor.getString(1);
				cursor.close();
				return consumerState;
			}
			cursor.close();
	
		} catch (Exception e) {
			Log.e("ConfigurationModel", "hotspot_state retriving failed: "
					+ e.getMessage());
		}
		return "";
	}
	
	/**
	 * Same pattern keyed by "is_cc_provide". The value is stored exactly as passed.
	 */
	public void saveCreditCardDataStatus(String ccProvided) {
		Log.d("ConfigurationModel", "Saving subType : " + ccProvided);
		ContentValues values = new ContentValues();
		values.put("conf_type", "is_cc_provide");
		values.put("conf_value", ccProvided);
		// This call fills ccData_Id before the update branch uses it.
		if(getCreditCardDataStatus().equalsIgnoreCase("")){
			Log.d("ConfigurationModel", "Saving new subType;");
			wDb.insert("configuration", "null", values);
		} else {
			Log.d("ConfigurationModel", "Updating subType;");
			confSqlHelper.updateRow(ccData_Id, "is_cc_provide", ccProvided);
		}
	}
	
	public String getCreditCardDataStatus() {
		Log.d("ConfigurationModel", "getting CreditCardDataStatus");
		try {
			// Define a projection that specifies which columns from the
			// database
			// you will actually use after this query.
			String[] projection = {
				    "_id",
				    "conf_value"
				    };
			String selection = "conf_type = ? ";
			String[] selectionArgs = { "is_cc_provide" };
			Cursor cursor = rDb.query("configuration", // The table to query
					projection, // The columns to return
					selection, // The columns for the WHERE clause
					selectionArgs, // The values for the WHERE clause
					null, // don't group the rows
					null, // don't filter by row groups
					null // The sort order
			);
			if (cursor.moveToFirst()) {
				Log.i("ConfigurationModel", "is_cc_provide = " + cursor.getString(1));
				ccData_Id = cursor.getLong(0);
				Log.i("ConfigurationModel", "is_cc_provide = " + ccData_Id);
				String ccProvided = cursor.getString(1);
				cursor.close();
				return ccProvided;
			}
			cursor.close();
	
		} catch (Exception e) {
			Log.e("ConfigurationModel", "cc data status retrieving failed: "
					+ e.getMessage());
		}
		return "";
	}
}
