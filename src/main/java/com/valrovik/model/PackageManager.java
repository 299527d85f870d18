/*
 * Fetches data packages from the server's packages endpoint and inserts each one as a row of the
 * local consumer_data_package table. It reads them back either all at once as a JSON array or one
 * by pkg_id as a Package object. updatePackageFromServer starts a background task and returns at
 * once. Parsing and saving happen later in onPostExecute on the main thread, so getPackages called
 * right afterwards may not see the new rows. The packages and rowId fields are overwritten for
 * each row processed and end up holding the last one.
 */
package com.valrovik.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.valrovik.R;
import com.valrovik.db.consumerDataUsage.ConsumerDataPackageSqlHelper;
import com.valrovik.rest.BadFetchError;
import com.valrovik.rest.RequestMethod;
import com.valrovik.rest.RestClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageManager {

	Context context;

	private static final String TAG = "PackageManager";

	ConsumerDataPackageSqlHelper consumerDataPackageHelper;

	/**
	 * Replaced by each entry parsed in updatePackageFromServer's post-execute step, so it holds
	 * the last package saved.
	 */
	public com.valrovik.domain.Package packages;

	/**
	 * Set to the _id of each row read by getPackages, so after a call it holds the id of the last
	 * row returned.
	 */
	long rowId;

	public PackageManager(Context context) {
		this.context = context;
		consumerDataPackageHelper = new ConsumerDataPackageSqlHelper(
				this.context);
	}

	/**
	 * Launches the fetch asynchronously and returns false immediately, whatever the later outcome
	 * of the request.
	 */
	public boolean updatePackageFromServer() {

		AsyncTask<Object, Void, String> getPackages = new AsyncTask<Object, Void, String>() {
			// Stays null when the request throws BadFetchError, which onPostExecute then treats as
			// a load failure.
			String result = null;

			@Override
			protected String doInBackground(Object... arg0) {
				JSONObject data = null;
				try {
					String uri = context.getString(R.string.base_url)
							+ "/rest/packages/0";
					Log.d(TAG, "Get Provider data uri : " + uri);

					RestClient restClient = new RestClient(context);
					// GET request with a null body, because data is never assigned.
					result = restClient.execute(uri, RequestMethod.GET, data,
							10000);

				} catch (BadFetchError ex) {
					ex.printStackTrace();
				}
				return result;
			}

			@Override
			protected void onPostExecute(String _res) {

				// A null result shows a short toast and saves nothing.
				if (_res == null) {
					Toast.makeText(context, "Error Loading Packages",
							Toast.LENGTH_SHORT).show();
				} else {
					JSONObject _packages;
					try {
						_packages = new JSONObject(_res);
						Log.i(TAG, "Package data : " + _packages);
						// Expects a top-level object with a data array of packages and a version
						// string shared by all of them. A missing key throws JSONException, which
						// ends the loop but leaves rows already saved in place.
						JSONArray packagesArray = _packages.getJSONArray("data");
						for (int i = 0; i < packagesArray.length(); i++) {
							JSONObject pkgDataJsonObject = (JSONObject) (packagesArray.get(i));
							// Package constructor order is version, id, country_code, country,
							// name, label_name, units, price, duration; swapping arguments
							// silently swaps stored columns.
							packages = new com.valrovik.domain.Package(
									_packages.getString("version"),
									pkgDataJsonObject.getString("id"),
									pkgDataJsonObject.getString("country_code"),
									pkgDataJsonObject.getString("country"),
									pkgDataJsonObject.getString("name"),
									pkgDataJsonObject.getString("label_name"),
									pkgDataJsonObject.getString("units"),
									pkgDataJsonObject.getString("price"),
									pkgDataJsonObject.getString("duration"));

							// Inserted without looking for an existing row with the same pkg_id.
							savePackageData(packages);
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

				}

			}
		};
		getPackages.execute();

		return false;
	}

	/*
	 * This function write one package data into the DB.
	 */
	public void savePackageData(com.valrovik.domain.Package _package) {

		ContentValues values = new ContentValues();
		SQLiteDatabase db = consumerDataPackageHelper.getWritableDatabase();
		// Only eight package fields are written; version is not stored, which is why getPackage
		// rebuilds packages with a fixed version.
		values.put("pkg_id", _package.getId());
		values.put("pkg_country",
				_package.getCountry());
		values.put("pkg_country_code",
				_package.getCountry_code());
		values.put("pkg_duration",
				_package.getDuration());
		values.put("pkg_lbl_name",
				_package.getLabel_name());
		values.put("pkg_name", _package.getName());
		values.put("pkg_price", _package.getPrice());
		values.put("pkg_units", _package.getUnits());

		db.insert("consumer_data_package", "null", values);
		db.close();
	}

	/*
	 * To Read the table having all packages information and return it.
	 */
	public JSONArray getPackages() {
		// Stays null only if an exception occurs; an empty table yields an empty array.
		JSONArray packages = null;
		try {
			SQLiteDatabase db = consumerDataPackageHelper
					.getReadableDatabase();
			String projection[] = {
					"pkg_id",
					"pkg_name",
					"pkg_lbl_name",
					"pkg_country",
					"pkg_country_code",
					"pkg_duration",
					"pkg_price",
					"pkg_units",
					"_id" };

			Cursor cursor = db.query("consumer_data_package", // The table to query
					projection, // The columns to return
					null, // The columns for the WHERE clause
					null, // The values for the WHERE clause
					null, // don't group the rows
					null, // don't filter by row groups
					null // The sort order
			);

			String pkg_id;
			String pkg_name;
			String pkg_lable_name;
			String pkg_country;
			String pkg_country_code;
			String pkg_duration;
			String pkg_price;
			String pkg_units;
			JSONObject _pkg;
			int i = 0;

			packages = new JSONArray();
			// No sort order is given, so rows come back in the table's own order. Values are read
			// by index matching the projection, with _id last at index 8.
			while (cursor.moveToNext()) {
				pkg_id = cursor.getString(0);
				pkg_name = cursor.getString(1);
				pkg_lable_name = cursor.getString(2);
				pkg_country = cursor.getString(3);
				pkg_country_code = cursor.getString(4);
				pkg_duration = cursor.getString(5);
				pkg_price = cursor.getString(6);
				pkg_units = cursor.getString(7);
				rowId = cursor.getLong(8);
				_pkg = new JSONObject();

				_pkg.put("pkg_id", pkg_id);
				_pkg.put("pkg_name", pkg_name);
				// The output key is spelled pkg_lable_name, not the column name pkg_lbl_name, and
				// callers must use this spelling.
				_pkg.put("pkg_lable_name", pkg_lable_name);
				_pkg.put("pkg_country", pkg_country);
				_pkg.put("pkg_country_code", pkg_country_code);
				_pkg.put("pkg_duration", pkg_duration);
				_pkg.put("pkg_price", pkg_price);
				_pkg.put("pkg_units", pkg_units);

				// Each row is placed at the next index: 0, 1, 2 and so on.
				packages.put(i++, _pkg);
			}
			Log.i(TAG, "packages _ 2 : " + packages);
			cursor.close();
			db.close();
		} catch (Exception e) {
			Log.e(TAG, "Packages retriving failed: " + e.getMessage());
			// Any failure while querying or building JSON discards partial results and returns
			// null.
			return null;
		}
		return packages;
	}

	/*
	 * To get package data on the basis of pakage id.
	 */
	public com.valrovik.domain.Package getPackage(String pakg_id) {

		Log.d(TAG, "pakg_id :: " + pakg_id);

		SQLiteDatabase db = consumerDataPackageHelper.getReadableDatabase();

		// Columns are read back by position, so reordering this array requires changing the
		// getString indexes below.
		String[] columns = { "pkg_id",
				"pkg_name",
				"pkg_lbl_name",
				"pkg_country",
				"pkg_country_code",
				"pkg_duration",
				"pkg_price",
				"pkg_units" };

		// selection criteria
		String selection = "pkg_id=?";

		// selection criteria
		String[] selectionArgs = { pakg_id };

		// query:
		Cursor cursor = db.query("consumer_data_package", // table
				columns, // columns to return
				selection, // columns for WHERE clause
				selectionArgs, // values for WHERE clause
				null, // group the rows
				null, // filter by row groups
				null); // sort order

		com.valrovik.domain.Package p = null;
		// Only the first matching row is used; with no match, p stays null and null is returned.
		if (cursor.moveToFirst()) {
			String pkg_id1 = cursor.getString(0);
			String name = cursor.getString(1);
			String label_name = cursor.getString(2);
			String country = cursor.getString(3);
			String country_code = cursor.getString(4);
			String duration = cursor.getString(5);
			String price = cursor.getString(6);
			String units = cursor.getString(7);

			Log.d(TAG, "pkg_id :: " + pkg_id1);

			// The version argument is fixed at "1" because the table holds no version column.
			p = new com.valrovik.domain.Package("1", pkg_id1, country_code, country, name,
					label_name, units, price, duration);

		}
		cursor.close();

		return p;
	}
}
