/*
 * Names the configuration table and its two text columns; the row id column comes from
 * BaseColumns.
 */
package com.valrovik.configuration;

import android.provider.BaseColumns;

public class ConfigurationContract {

	public static abstract class Configuration implements BaseColumns {
		public static final String TABLE_NAME = "configuration";
		public static final String COLUMN_NAME_CONF_TYPE = "conf_type";
		public static final String COLUMN_NAME_CONF_VALUE = "conf_value";
	}

}
