/*
 * Builds the SQL that creates and drops the configuration table from the names in
 * ConfigurationContract, and updates a single row by its id through the database that
 * DataAnywhereDbHelper provides.
 */
package com.valrovik.configuration;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.valrovik.db.DataAnywhereDbHelper;

public class ConfigurationSqlHelper extends DataAnywhereDbHelper {
	public static final String TEXT_TYPE = " TEXT";
	public static final String COMMA_SEP = ",";
	/**
	 * Expands to "CREATE TABLE configuration (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT
	 * NULL,conf_type TEXT,conf_value TEXT )".
	 */
	public static final String SQL_CREATE_ENTRIES = 
			"CREATE TABLE " + ConfigurationContract.Configuration.TABLE_NAME + " (" +
					ConfigurationContract.Configuration._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" + COMMA_SEP +
					ConfigurationContract.Configuration.COLUMN_NAME_CONF_TYPE + TEXT_TYPE + COMMA_SEP +
					ConfigurationContract.Configuration.COLUMN_NAME_CONF_VALUE + TEXT_TYPE + 
					" )";

	public static final String SQL_DELETE_ENTRIES = 
			"DROP TABLE IF EXISTS " + ConfigurationContract.Configuration.TABLE_NAME;

	/**
	 * 
	 * @param context
	 */
	public ConfigurationSqlHelper(Context context) {
		super(context);
	}

	/**
	 * 
	 * @param id
	 * @param colName
	 * @param value
	 */
	public void updateRow(long id, String colName, String value) {
		// Gets the data repository in write mode
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(ConfigurationContract.Configuration.COLUMN_NAME_CONF_TYPE, colName);
		contentValues.put(ConfigurationContract.Configuration.COLUMN_NAME_CONF_VALUE, value);
		// Overwrites both the type and the value of the row whose _id equals id; if no row
		// matches, nothing changes and the returned count is ignored.
		db.update(ConfigurationContract.Configuration.TABLE_NAME, contentValues, ConfigurationContract.Configuration._ID + "="
				+ id, null);
	}

}
