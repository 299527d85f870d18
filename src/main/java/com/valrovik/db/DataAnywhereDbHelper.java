/*
 * Sets up the SQLite file valrovik.db with three tables: subscriber_profile, configuration and
 * consumer_data_package. SQLiteOpenHelper calls onCreate the first time the file is opened. It
 * calls onUpgrade when the stored version is lower than DATABASE_VERSION. On upgrade, all three
 * tables are dropped and rebuilt, so stored rows do not survive a version bump. Two of the tables
 * take their table and column names from the contract classes, so the statements here match
 * queries that use those constants.
 */
package com.valrovik.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valrovik.db.consumerDataUsage.ConsumerDataPackageContract;
import com.valrovik.db.subscriberProfile.SubscriberProfileContract;

/**
 * Owns the single file valrovik.db with three tables. Both SQL helper subclasses open this same file
 * at the same version, so creating and upgrading the schema happens only here.
 */
public class DataAnywhereDbHelper extends SQLiteOpenHelper {
	// If you change the database schema, you must increment the database version.
	public static final int DATABASE_VERSION = 2;
	public static final String DATABASE_NAME = "valrovik.db";
	
	public DataAnywhereDbHelper(Context context) {
		// A null factory makes SQLiteOpenHelper use its default cursor factory. A device whose
		// file is still at version 1 goes through onUpgrade the first time the database is opened
		// with this code.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	public void onCreate(SQLiteDatabase db) {
		// The _ID column is INTEGER PRIMARY KEY, so it aliases the rowid and gets a fresh value
		// when an insert leaves it out. Every other column has TEXT affinity, so a number stored
		// in data_limit is kept as text, and comparisons sort lexically ('10' comes before '9').
		db.execSQL("CREATE TABLE "+SubscriberProfileContract.SubscriberProfile.TABLE_NAME+" ("+
                SubscriberProfileContract.SubscriberProfile._ID + " INTEGER PRIMARY KEY," +
                SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_SERVER_ID + " TEXT," +
                SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_EMAIL + " TEXT," +
                SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_IMSI + " TEXT," +
                SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_NAME + " TEXT," +
                SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_TYPE + " TEXT," +
                SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_PASSWORD + " TEXT," +
                SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_OAUTH_TYPE + " TEXT," +
                SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_IMEI + " TEXT," +
                SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_DATA_UNIT + " TEXT," +
                SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_DATA_LIMIT + " TEXT," +
                SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_USED_DATA + " TEXT," +
                SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_DATA_EXPIRE_DATE + " TEXT," +
                SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_MOBILE_NO + " TEXT," +
                SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_PAYMENT_DATA + " TEXT," +
                SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_NICK_NAME + " TEXT," +
                SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_PROFILE_IMAGE_URL + " TEXT," +
                SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_DATA_PACKAGE_ID + " TEXT," +
                SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_PACKAGE_TOTAL_DATA + " TEXT," +
                SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_PACKAGE_USAGE_DATA + " TEXT," +
                SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_PACKAGE_EXP_DATE + " TEXT," +
                SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_COUNTRY_CODE + " TEXT" + " )");
		
		// This table has no contract class, so its name and columns exist only as literals here
		// and in the drop below. AUTOINCREMENT keeps ids of deleted rows from being handed out
		// again.
		db.execSQL("CREATE TABLE configuration ("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "conf_type TEXT," +
                "conf_value TEXT" + " )");
		
		// The columns and their order match ConsumerDataPackageSqlHelper.SQL_CREATE_ENTRIES, so a
		// change made here must be made there too.
		db.execSQL("CREATE TABLE "+ConsumerDataPackageContract.ConsumerDataPackage.TABLE_NAME+" ("+
                ConsumerDataPackageContract.ConsumerDataPackage._ID + " INTEGER PRIMARY KEY," +
                ConsumerDataPackageContract.ConsumerDataPackage.COLUMN_PKG_ID + " TEXT," +
                ConsumerDataPackageContract.ConsumerDataPackage.COLUMN_PKG_COUNTRY_CODE + " TEXT," +
                ConsumerDataPackageContract.ConsumerDataPackage.COLUMN_PKG_COUNTRY + " TEXT," +
                ConsumerDataPackageContract.ConsumerDataPackage.COLUMN_PKG_NAME + " TEXT," +
                ConsumerDataPackageContract.ConsumerDataPackage.COLUMN_PKG_LABLE_NAME + " TEXT," +
                ConsumerDataPackageContract.ConsumerDataPackage.COLUMN_PKG_UNITS + " TEXT," +
                ConsumerDataPackageContract.ConsumerDataPackage.COLUMN_PKG_PRICE + " TEXT," +
                ConsumerDataPackageContract.ConsumerDataPackage.COLUMN_PKG_DURATION + " TEXT" + " )");
	}
	
	/**
	 * Both version numbers are ignored, so every upgrade path, for example 1 to 2, wipes the data
	 * the same way. IF EXISTS lets the drop pass when a table was never created in the older
	 * version.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS "+SubscriberProfileContract.SubscriberProfile.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS configuration");
		db.execSQL("DROP TABLE IF EXISTS "+ConsumerDataPackageContract.ConsumerDataPackage.TABLE_NAME);
		// Rebuilds the tables right away, so the schema is in place again before the open call
		// returns.
		onCreate(db);
	}
}
