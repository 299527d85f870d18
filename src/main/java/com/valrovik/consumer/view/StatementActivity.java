/*
 * Shows a consumer's usage history. onCreate draws the screen at once without history, with the
 * available data taken from the stored subscriber and a connectivity message, and then getHistory
 * fetches the history from the REST server in an AsyncTask. When the task finishes, onPostExecute
 * rebuilds the whole screen through updateView, which lists one card per history entry, or shows
 * the message again when the fetch returned null. Failed fetches also show a toast on the UI
 * thread, and onDestroy cancels the task.
 */
package com.valrovik.consumer.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.valrovik.R;
import com.valrovik.component.ValidationComponent;
import com.valrovik.domain.Subscriber;
import com.valrovik.model.SubscriberManager;
import com.valrovik.rest.BadFetchError;
import com.valrovik.rest.RequestMethod;
import com.valrovik.rest.RestClient;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class shows the data usage details of the consumer of each provider by querying the server
 * 
 *
 */
public class StatementActivity extends Activity {
	private static final String TAG = "StatementActivity";
	Context context;
	RelativeLayout mainLayout;
	public int offSet = 0;
	private Subscriber consumer;
	private SubscriberManager subscriberManager;
	JSONArray jsonArray;
	private AsyncTask<Object, Void, JSONArray> historyTask;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this.getApplicationContext();
		subscriberManager = new SubscriberManager(context);
		// Drawing with null first puts the header and the connectivity message on screen before
		// the fetch completes.
		updateView(null);
		Log.d(TAG, "Statement   dsdsd");
		getHistory(); // get consumer history from server

	}

	/**
	 * This method populates the content view with the usage history entries.
	 * 
	 * @param jsonArray
	 */
	private void updateView(JSONArray jsonArray) {
		Log.i(TAG, "Started EarningStatementActivity");
		// Each call builds a new view tree that replaces the previous one at setContentView, so
		// the second call from onPostExecute discards the first screen.
		mainLayout = new RelativeLayout(context);
		mainLayout.setId(0);
		mainLayout.setLayoutDirection(View.LAYOUT_DIRECTION_INHERIT);
		RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		mainLayout.setLayoutParams(mainParams);

		RelativeLayout usageSummary = new RelativeLayout(context);
		// The scroll view and the no-history message are both placed below this id.
		usageSummary.setId(1);
		usageSummary.setBackgroundColor(getResources().getColor(
				R.color.light_blue2));
		RelativeLayout.LayoutParams usageParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, fromDp(150));

		usageSummary.setLayoutParams(usageParams);

		TextView summaryTitle = new TextView(context);
		summaryTitle.setId(2);
		summaryTitle.setText("Usage History");
		summaryTitle.setTextColor(getResources().getColor(R.color.white));
		summaryTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleParams.bottomMargin = fromDp(22);
		titleParams.leftMargin = fromDp(40);
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		summaryTitle.setLayoutParams(titleParams);
		usageSummary.addView(summaryTitle);

		TextView summaryValue = new TextView(context);
		summaryValue.setId(112233);
		// getCurrentAvailableData returns "0" when the stored values cannot be parsed.
		summaryValue.setText("Available Data : "
				+ getCurrentAvailableData() + "MB");
		summaryValue.setTextColor(getResources().getColor(R.color.white));
		summaryValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		RelativeLayout.LayoutParams valueParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		valueParams.bottomMargin = fromDp(22);
		valueParams.leftMargin = fromDp(40);
		valueParams.rightMargin = fromDp(20);
		valueParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		valueParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		summaryValue.setLayoutParams(valueParams);
		usageSummary.addView(summaryValue);

		mainLayout.addView(usageSummary);

		// Null means no history was fetched; an empty array instead gives an empty table and no
		// message.
		if (jsonArray != null) {
			ScrollView scroll = new ScrollView(context);
			RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			scrollParams.addRule(RelativeLayout.BELOW, usageSummary.getId());
			scroll.setLayoutParams(scrollParams);

			TableLayout tableLayout = new TableLayout(context);
			TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(
					TableLayout.LayoutParams.MATCH_PARENT,
					TableLayout.LayoutParams.MATCH_PARENT);
			tableParams.setMargins(fromDp(90), fromDp(20), fromDp(20), 0);
			tableLayout.setLayoutParams(tableParams);
			for (int j = 0; j < jsonArray.length(); j++) {

				// Each entry is read on its own, so an entry with a missing field or a non-numeric
				// value is logged and skipped while the other rows are still shown.
				try {
					String duration = jsonArray.getJSONObject(j).getString(
							"duration");
					String dateTime = jsonArray.getJSONObject(j).getString(
							"start_time");
					String dataCount = jsonArray.getJSONObject(j).getString(
							"data");
					String providerName = jsonArray.getJSONObject(j).getString(
							"sp_nickname");
					// The fixed offset 62167219200 is subtracted from the start_time seconds
					// before conversion, e.g. start_time 62167219260 gives 60, which becomes 60000
					// ms.
					Long timestamp = Long.valueOf(dateTime)
							- Long.valueOf("62167219200");
					Log.i(TAG, "timestamp : " + timestamp);
					// convert seconds to milliseconds
					Date d = new Date(Long.valueOf(String.valueOf(timestamp)) * 1000);
					// the format of your date
					SimpleDateFormat sdf = new java.text.SimpleDateFormat();
					// give a timezone reference for formatting
					TimeZone gmtTime = TimeZone.getTimeZone("GMT");
					// The default locale pattern is rendered in GMT rather than the device zone,
					// so every device shows the same time for an entry.
					sdf.setTimeZone(gmtTime);
					System.out.println("GMT Time: " + sdf.format(d));

					// A non-numeric data count throws NumberFormatException here, and the catch
					// below skips the entry.
					String usedData = ValidationComponent
							.readableFileSize(Long.valueOf(dataCount));
					TableRow tableRow = new TableRow(context);
					tableRow.setBackgroundResource(R.drawable.bg_card);
					tableRow.setPadding(0, 20, 0, 30);
					TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(
							TableLayout.LayoutParams.WRAP_CONTENT,
							TableLayout.LayoutParams.WRAP_CONTENT);
					// These margins and the row padding above are raw pixels, unlike the fromDp
					// values used elsewhere.
					rowParams.setMargins(25, 25, 25, 0);
					tableRow.setLayoutParams(rowParams);

					TextView info = new TextView(context);
					info.setPaddingRelative(fromDp(20), 0, 0, 0);
					info.setText("Sharer : " + providerName + " \n" + "Start time : " + sdf.format(d)
							+ "\n" + "Duration : "
							+ ValidationComponent.timeConversion(Long.valueOf(duration))
							+ "\n" + "Data count : " + usedData);
					info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
					info.setTextColor(Color.parseColor("#424242"));
					tableRow.addView(info);

					tableLayout.addView(tableRow);

				} catch (Exception e) {
					Log.e(TAG, "JSON ERROR :: ", e);
				}

			}

			scroll.addView(tableLayout);

			mainLayout.addView(scroll);

		} else {

			TextView textNoSess = new TextView(context);
			textNoSess.setId(335);
			textNoSess.setPaddingRelative(fromDp(20), 0, 0, 0);
			textNoSess
					.setText("Internet connectivity required to view this information");
			textNoSess.setTextColor(Color.parseColor("#cec8c8"));
			textNoSess.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			textNoSess.setGravity(Gravity.CENTER_HORIZONTAL);
			RelativeLayout.LayoutParams u = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			u.addRule(RelativeLayout.BELOW, usageSummary.getId());
			u.topMargin = fromDp(70);
			textNoSess.setLayoutParams(u);
			mainLayout.addView(textNoSess);

		}

		setContentView(mainLayout);
	}

	/**
	 * This method get the density of the device and returns the pixel value
	 * 
	 * @param i
	 * @return
	 */
	private int fromDp(int i) {
		// The cast truncates, e.g. at density 1.5, fromDp(15) is 22.5 and returns 22; at density
		// 2.0, fromDp(150) returns 300.
		int pixel = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, i, getResources()
						.getDisplayMetrics());
		return pixel;
	}

	/**
	 * This method calculates the data available to a consumer from the
	 * package data and usage values of the stored subscriber
	 * 
	 */
	private String getCurrentAvailableData() {

		// Returned unchanged when either stored value is not a number.
		String availableData = "0";
		try {

			consumer = subscriberManager
					.getSubscriber();

			// Integer division drops the remainder, e.g. package data "5500000" minus usage
			// "1200000" is 4300000, which gives "4"; usage above the package value gives a
			// negative result.
			availableData = String
					.valueOf((Long.valueOf(consumer
							.getConsumerDataPkgData()) - Long
							.valueOf(consumer
									.getConsumerDataPkgUsage())) / 1000000);

			Log.d(TAG, "available data : " + availableData);

		} catch (NumberFormatException exception) {

		}

		return availableData;

	}

	/**
	 * Get consumer history from server by the "email" of the consumer who is
	 * logged in.
	 */
	private void getHistory() {

		// doInBackground runs off the UI thread, and onPostExecute then runs on the UI thread with
		// its result.
		historyTask = new AsyncTask<Object, Void, JSONArray>() {
			protected JSONArray doInBackground(Object... myParams) {
				// Do your network or long background task here
				// You are not in the UI thread !

				Subscriber subs = new SubscriberManager(
						context).getSubscriber();

				String responseString = null;
				JSONArray result = null;
				// Without a subscriber id, no request is made and the result stays null, so the
				// screen keeps the connectivity message and no toast appears.
				if (subs.getId() != null) {

					try {
						// Builds base_url + "/rest/history/" + email + "/0/0".
						String urlHistory = context
								.getString(R.string.base_url)
								+ "/rest/history"
								+ "/"
								+ subs.getEmail()
								+ "/" + "0/0";

						Log.d(TAG, "Get Consumer History uri : " + urlHistory);

						RestClient client = new RestClient(context);
						responseString = client.execute(
								urlHistory, RequestMethod.GET, null,10000);

						// The response must parse as a JSON array; anything else raises
						// JSONException and takes the failure path.
						jsonArray = new JSONArray(
								responseString);

						Log.d(TAG,
								"Got Consumer History data jsonObject : "
										+ jsonArray);

						result = jsonArray;
					} catch (BadFetchError e) {
						Log.e(TAG,
								"Connection failed, BadFetchError: "
										+ e.getMessage());
						// Every failure path shows the toast and leaves result null, so
						// onPostExecute redraws the screen with the connectivity message.
						handleFailure();
					} catch (JSONException e) {
						Log.e(TAG,
								"Connection failed, JSONException: "
										+ e.getMessage());
						handleFailure();
					} catch (Exception e) {
						Log.e(TAG,
								"Connection failed, Exception: "
										+ e.getMessage());
						handleFailure();
					}

				}
				return result;

			}

			protected void onPostExecute(JSONArray result) {

				try {
					// Any exception during the rebuild is swallowed, which leaves the earlier
					// screen in place.
					updateView(result);
				} catch (Exception e) {

				}

			}

			// Called from doInBackground, which is why the toast is posted to the UI thread.
			private void handleFailure() {
				// Toasts must be shown on the UI thread; this is called from the background task
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							Toast toast = Toast
									.makeText(
											context,
											"You need internet connectivity to view this information",
											Toast.LENGTH_LONG);
							toast.show();
							Log.e(TAG, "handleFailure  called");
						} catch (Exception e) {
							Log.e(TAG, "handle failure exception : " + e.getMessage());
						}
					}
				});
			}

		}.execute();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel(false) does not interrupt a request already running, but once the task is
		// cancelled, AsyncTask calls onCancelled instead of onPostExecute, so updateView is not
		// run on a destroyed activity.
		historyTask.cancel(false);
	}

	/**
	 * Negative places throw; for example, round(1234, 2) uses factor 100, rounds 123400 and
	 * returns 1234.0.
	 */
	public static double round(long value, int places) {
		if (places < 0)
			throw new IllegalArgumentException();

		long factor = (long) Math.pow(10, places);
		value = Math.round((double) value * factor);
		return (double) value / factor;
	}

}
