/*
 * Exposes the create and drop statements for subscriber_profile as constants, and opens
 * valrovik.db through DataAnywhereDbHelper. It inherits onCreate and onUpgrade, so the table is
 * actually created by the parent's statement. That statement lists the same columns in the same
 * order, starting with server_id after _id.
 */
package com.valrovik.db.subscriberProfile;

import android.content.Context;

import com.valrovik.db.DataAnywhereDbHelper;

/**
 * Opens the same valrovik.db at the same version as the parent. It adds no schema handling of its
 * own.
 */
public class SubscriberProfileSqlHelper extends DataAnywhereDbHelper{

	/**
	 * The leading space separates the column name from its type, giving "email TEXT".
	 */
	public static final String TEXT_TYPE = " TEXT";
    public static final String COMMA_SEP = ",";
    /**
     * Produces "CREATE TABLE subscriber_profile (_id INTEGER PRIMARY KEY,server_id TEXT,email
     * TEXT,...,country_code TEXT )". Each column but the last is followed by COMMA_SEP. Adding a
     * column means adding it here, in the contract and in the parent's statement, and raising
     * DATABASE_VERSION.
     */
    public static final String SQL_CREATE_ENTRIES =
        "CREATE TABLE " + SubscriberProfileContract.SubscriberProfile.TABLE_NAME + " (" +
        SubscriberProfileContract.SubscriberProfile._ID + " INTEGER PRIMARY KEY," +
        SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_SERVER_ID + TEXT_TYPE + COMMA_SEP +
        SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_EMAIL + TEXT_TYPE + COMMA_SEP +
        SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_IMSI + TEXT_TYPE + COMMA_SEP +
        SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_NAME + TEXT_TYPE + COMMA_SEP +
        SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_TYPE + TEXT_TYPE + COMMA_SEP +
        SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_PASSWORD + TEXT_TYPE + COMMA_SEP +
        SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_OAUTH_TYPE + TEXT_TYPE + COMMA_SEP +
        SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_IMEI + TEXT_TYPE + COMMA_SEP +
        SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_DATA_UNIT + TEXT_TYPE + COMMA_SEP +
        SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_DATA_LIMIT + TEXT_TYPE + COMMA_SEP +
        SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_USED_DATA + TEXT_TYPE + COMMA_SEP +
        SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_DATA_EXPIRE_DATE + TEXT_TYPE + COMMA_SEP +
        SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_MOBILE_NO + TEXT_TYPE + COMMA_SEP +
        SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_PAYMENT_DATA + TEXT_TYPE + COMMA_SEP +
        SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_NICK_NAME + TEXT_TYPE + COMMA_SEP +
        SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_PROFILE_IMAGE_URL + TEXT_TYPE + COMMA_SEP +
        SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_DATA_PACKAGE_ID + TEXT_TYPE + COMMA_SEP +
        SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_PACKAGE_TOTAL_DATA + TEXT_TYPE + COMMA_SEP +
        SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_PACKAGE_USAGE_DATA + TEXT_TYPE + COMMA_SEP +
        SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_PACKAGE_EXP_DATE + TEXT_TYPE + COMMA_SEP +
        SubscriberProfileContract.SubscriberProfile.COLUMN_NAME_COUNTRY_CODE + TEXT_TYPE +" )";
    

    /**
     * IF EXISTS keeps the drop from failing when the table is absent.
     */
    public static final String SQL_DELETE_ENTRIES =
    	"DROP TABLE IF EXISTS "+ SubscriberProfileContract.SubscriberProfile.TABLE_NAME;

	/**
	 * Only passes the context up, so the file name and version come from DataAnywhereDbHelper.
	 */
	public SubscriberProfileSqlHelper(Context context) {
		super(context);
	}
}
