/*
 * Holds the name of the subscriber_profile table and the 21 column names, so the create statements
 * and any queries use matching strings. The private constructor prevents instances of the outer
 * class. The nested class holds only constants.
 */
package com.valrovik.db.subscriberProfile;

import android.provider.BaseColumns;

public class SubscriberProfileContract {

	// no need to instantiate SubscriberProfileContract class.
		private SubscriberProfileContract(){};
		
		/**
		 * BaseColumns supplies _ID, which both create statements declare as INTEGER PRIMARY KEY.
		 */
		public static abstract class SubscriberProfile implements BaseColumns{
			public static final String TABLE_NAME = "subscriber_profile";
	        public static final String COLUMN_NAME_EMAIL = "email";
	        public static final String COLUMN_NAME_TYPE = "type";
	        public static final String COLUMN_NAME_OAUTH_TYPE = "oauth_type";
	        public static final String COLUMN_NAME_IMSI = "imsi";
	        public static final String COLUMN_NAME_PASSWORD = "password";
	        public static final String COLUMN_NAME_NAME = "name";
	        public static final String COLUMN_NAME_SERVER_ID = "server_id";
	        public static final String COLUMN_NAME_IMEI = "imei";
	        public static final String COLUMN_NAME_DATA_UNIT = "data_unit";
	        /**
	         * All columns are created as TEXT, including this one and used_data, so numeric values
	         * are stored as text.
	         */
	        public static final String COLUMN_NAME_DATA_LIMIT = "data_limit";
	        public static final String COLUMN_NAME_USED_DATA = "used_data";
	        /**
	         * This column is kept apart from pkg_expire_date below, and both are present in the
	         * table.
	         */
	        public static final String COLUMN_NAME_DATA_EXPIRE_DATE = "data_expire_date";
	        public static final String COLUMN_NAME_MOBILE_NO = "mobile_no";
	        /**
	         * The constant name and the stored column name differ: queries see
	         * "provided_payment_data".
	         */
	        public static final String COLUMN_NAME_PAYMENT_DATA = "provided_payment_data";
	        public static final String COLUMN_NAME_NICK_NAME = "nick_name";
	        public static final String COLUMN_NAME_PROFILE_IMAGE_URL = "image_url";
	        public static final String COLUMN_NAME_DATA_PACKAGE_ID = "package_id";
	        public static final String COLUMN_NAME_PACKAGE_TOTAL_DATA = "total_data";
	        public static final String COLUMN_NAME_PACKAGE_USAGE_DATA = "usage_data";
	        public static final String COLUMN_NAME_PACKAGE_EXP_DATE = "pkg_expire_date";
	        public static final String COLUMN_NAME_COUNTRY_CODE = "country_code";
	    }
}
