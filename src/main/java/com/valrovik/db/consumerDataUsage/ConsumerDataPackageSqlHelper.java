/*
 * Exposes the create and drop statements for consumer_data_package as string constants, and opens
 * valrovik.db through DataAnywhereDbHelper. Because it inherits onCreate and onUpgrade, creating
 * an instance follows the parent's schema rules. SQL_CREATE_ENTRIES gives the same columns as the
 * parent's own statement, so the two must be changed together.
 */
package com.valrovik.db.consumerDataUsage;

import android.content.Context;

import com.valrovik.db.DataAnywhereDbHelper;

/**
 * Opens the same valrovik.db at the same version. It adds no onCreate or onUpgrade, so schema
 * handling is the parent's.
 */
public class ConsumerDataPackageSqlHelper extends DataAnywhereDbHelper{
	
	/**
	 * The leading space lets the type follow a column name directly, giving "pkg_id TEXT".
	 */
	public static final String TEXT_TYPE = " TEXT";
    public static final String COMMA_SEP = ",";
    /**
     * Builds "CREATE TABLE consumer_data_package (_id INTEGER PRIMARY KEY,pkg_id
     * TEXT,...,pkg_duration TEXT )". Only the last column has no COMMA_SEP after it, and " )"
     * closes the list.
     */
    public static final String SQL_CREATE_ENTRIES =
        "CREATE TABLE " + ConsumerDataPackageContract.ConsumerDataPackage.TABLE_NAME + " (" +
        ConsumerDataPackageContract.ConsumerDataPackage._ID + " INTEGER PRIMARY KEY," +
        ConsumerDataPackageContract.ConsumerDataPackage.COLUMN_PKG_ID + TEXT_TYPE + COMMA_SEP +
        ConsumerDataPackageContract.ConsumerDataPackage.COLUMN_PKG_COUNTRY_CODE + TEXT_TYPE + COMMA_SEP +
        ConsumerDataPackageContract.ConsumerDataPackage.COLUMN_PKG_COUNTRY + TEXT_TYPE + COMMA_SEP +
        ConsumerDataPackageContract.ConsumerDataPackage.COLUMN_PKG_NAME + TEXT_TYPE + COMMA_SEP +
        ConsumerDataPackageContract.ConsumerDataPackage.COLUMN_PKG_LABLE_NAME + TEXT_TYPE + COMMA_SEP +
        ConsumerDataPackageContract.ConsumerDataPackage.COLUMN_PKG_UNITS + TEXT_TYPE + COMMA_SEP +
        ConsumerDataPackageContract.ConsumerDataPackage.COLUMN_PKG_PRICE + TEXT_TYPE + COMMA_SEP +
        ConsumerDataPackageContract.ConsumerDataPackage.COLUMN_PKG_DURATION + TEXT_TYPE +" )";
    

    /**
     * IF EXISTS makes the drop succeed on a fresh file or when it is run twice.
     */
    public static final String SQL_DELETE_ENTRIES =
    	"DROP TABLE IF EXISTS "+ ConsumerDataPackageContract.ConsumerDataPackage.TABLE_NAME;
	
	public ConsumerDataPackageSqlHelper(Context context) {
		super(context);
	}
}
