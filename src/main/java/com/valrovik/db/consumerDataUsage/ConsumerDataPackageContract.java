/*
 * Gives one spelling for the consumer_data_package table and its columns, which both the schema
 * statement in DataAnywhereDbHelper and SQL_CREATE_ENTRIES use.
 */
package com.valrovik.db.consumerDataUsage;

import android.provider.BaseColumns;

public class ConsumerDataPackageContract {

		/**
		 * Implementing BaseColumns supplies the _ID constant ("_id") used as the integer primary
		 * key.
		 */
		public static abstract class ConsumerDataPackage implements BaseColumns{
			public static final String TABLE_NAME = "consumer_data_package";
	       
			public static final String COLUMN_PKG_ID = "pkg_id";
			public static final String COLUMN_PKG_COUNTRY_CODE = "pkg_country_code";
			public static final String COLUMN_PKG_COUNTRY = "pkg_country";
			public static final String COLUMN_PKG_NAME = "pkg_name";
			public static final String COLUMN_PKG_LABLE_NAME = "pkg_lbl_name";
			public static final String COLUMN_PKG_UNITS = "pkg_units";
			public static final String COLUMN_PKG_PRICE = "pkg_price";
			public static final String COLUMN_PKG_DURATION = "pkg_duration";
	    }
}
