/*
 * Shows a subscriber's usage history as a scrolling list of cards, building every view in code
 * rather than from a layout file. onCreate first draws the screen with no data, which puts the
 * connectivity notice under the blue header. getHistory then fetches the history on a worker
 * thread and hands the parsed JSON array to updateView on the UI thread, which rebuilds and
 * replaces the whole view. A null array, from a failed fetch or a subscriber with no id, leaves
 * the notice in place. Each record becomes one card with nickname, GMT start time, duration and
 * data used.
 */
package com.valrovik.view;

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

public class EarningStatementActivity extends Activity {

    /**
     * Application context used for every view, the REST client and the toasts; it is set in
     * onCreate before anything reads it.
     */
    Context context;

    /**
     * Last parsed history, written by the background task in getHistory.
     */
    JSONArray jsoArray;
    RelativeLayout relative_layout1;
    private final static String TAG = "EarningStatementActivity";
    public int offSet = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();

        // Drawing before the fetch gives the screen content at once; updateView runs again when
        // getHistory finishes.
        updateView(null);
        getHistory();
    }


    /**
     * Builds a new view tree on every call and installs it with setContentView, so a second call
     * discards the earlier cards. A null array selects the connectivity notice. Any non-null
     * array, even an empty one, selects the scrolling table, which for an empty array has no rows.
     */
    private void updateView(JSONArray dataArray) {
        Log.i(TAG, "Started " + TAG);

        relative_layout1 = new RelativeLayout(context);
        relative_layout1.setId(0);
        relative_layout1.setLayoutDirection(View.LAYOUT_DIRECTION_INHERIT);

        RelativeLayout.LayoutParams rl1layoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
        relative_layout1.setLayoutParams(rl1layoutParams);


        RelativeLayout relative_layout2 = new RelativeLayout(context);
        // Id 1 marks the header; both the scroll view and the notice are placed below it by that
        // id.
        relative_layout2.setId(1);
        relative_layout2.setBackgroundColor(getResources().getColor(R.color.light_blue2));
        RelativeLayout.LayoutParams rl2layoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        fromDp(150));
        relative_layout2.setLayoutParams(rl2layoutParams);

        TextView textView1 = new TextView(context);
        textView1.setId(2);
        textView1.setText("Usage History");
        textView1.setTextColor(getResources().getColor(R.color.white));
        textView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        RelativeLayout.LayoutParams rl2LayoutParamsText =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

        rl2LayoutParamsText.bottomMargin = fromDp(22);
        rl2LayoutParamsText.leftMargin = fromDp(40);
        // Pins the title to the bottom of the 150 dp header, 22 dp above its edge and 40 dp in
        // from the left.
        rl2LayoutParamsText.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        textView1.setLayoutParams(rl2LayoutParamsText);

        relative_layout2.addView(textView1);

        relative_layout1.addView(relative_layout2);

        if (dataArray != null) {
            ScrollView scrollView = new ScrollView(context);
            RelativeLayout.LayoutParams scrollViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            scrollViewLayoutParams.addRule(RelativeLayout.BELOW, 1);
            scrollView.setLayoutParams(scrollViewLayoutParams);

            TableLayout tableLayout = new TableLayout(context);
            TableLayout.LayoutParams tblLayoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.MATCH_PARENT);
            tblLayoutParams.setMargins(fromDp(90), fromDp(20), fromDp(20), 0);   //(left, top, right, bottom)
            tableLayout.setLayoutParams(tblLayoutParams);

            // Each element is read as an object with duration, start_time, data and nickname
            // values. A missing key or a non-numeric number throws, and the catch below drops only
            // that row.
            for (int i = 0; i < dataArray.length(); i++) {
                try {
                    //id	duration	start_time	data	nickname
                    String duration = dataArray.getJSONObject(i).getString("duration");
                    String startTime = dataArray.getJSONObject(i).getString("start_time");
                    String dataCount = dataArray.getJSONObject(i).getString("data");
                    String nickname = dataArray.getJSONObject(i).getString("nickname");

                    Log.i(TAG, "duration : " + duration);
                    Log.i(TAG, "startTime : " + startTime);
                    Log.i(TAG, "data : " + dataCount);
                    Log.i(TAG, "nickname : " + nickname);

                    // start_time counts seconds from year 0; shift it to the Unix epoch
                    Long timestamp = Long.valueOf(startTime) - (Long.valueOf("62167219200"));
                    Log.i(TAG, "timestamp : " + timestamp);

                    // Seconds become milliseconds here; for example, a start_time of 62167219260
                    // gives a timestamp of 60 and a Date of 60000 ms, which is one minute past
                    // midnight on 1 January 1970 GMT.
                    Date d = new Date(Long.valueOf(String.valueOf(timestamp)) * 1000);
                    // With no pattern, SimpleDateFormat uses the default locale's short date and
                    // time style; setting GMT makes the shown time the same whatever zone the
                    // device is in.
                    SimpleDateFormat gmt = new SimpleDateFormat();
                    TimeZone gmtTime = TimeZone.getTimeZone("GMT");
                    gmt.setTimeZone(gmtTime);
                    System.out.println("GMT Time: " + gmt.format(d));

                    // The data value is parsed as a long and formatted by
                    // ValidationComponent.readableFileSize; a non-numeric value throws
                    // NumberFormatException and the row is skipped.
                    String used_data = ValidationComponent.readableFileSize(Long.valueOf(dataCount));

                    Log.i(TAG, "gregorianCalendar.setTime(d) : " + gmt.format(d));


                    TableRow tableRow1 = new TableRow(context);
                    tableRow1.setBackgroundResource(R.drawable.bg_card);
                    // Padding and margins for the row are raw pixels, unlike the dp-converted
                    // values elsewhere, so they look smaller on denser screens.
                    tableRow1.setPadding(0, 20, 0, 30);
                    TableLayout.LayoutParams layoutRow = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                            TableLayout.LayoutParams.WRAP_CONTENT);
                    layoutRow.setMargins(25, 25, 25, 0);
                    tableRow1.setLayoutParams(layoutRow);


                    //----------------------------------------------------
                    //      first text
                    //----------------------------------------------------
                    TextView tbl_txt2 = new TextView(context);
                    tbl_txt2.setPaddingRelative(fromDp(20), 0, 0, 0);
                    // Duration is parsed as a long and formatted by
                    // ValidationComponent.timeConversion; all four values share one TextView,
                    // split by line breaks.
                    tbl_txt2.setText("User : " + nickname + " \nStart Time: " + gmt.format(d) + "\nDuration : " + ValidationComponent.timeConversion(Long.valueOf(duration)) + "\nUsed data : " + used_data);
                    tbl_txt2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    tbl_txt2.setTextColor(Color.parseColor("#424242"));
                    tableRow1.addView(tbl_txt2);
                    //add to table

                    tableLayout.addView(tableRow1);


                } catch (Exception e) {
                    // A failure in one record, whether in JSON or number parsing, is logged and
                    // the loop moves on, so other records still appear.
                    Log.e(TAG, "JSON ERROR :: ", e);
                }


            }

            // A ScrollView takes a single child, so the table holding every card is added as that
            // one child.
            scrollView.addView(tableLayout);
            relative_layout1.addView(scrollView);

        } else {
            // no internet

            TextView textNoSess = new TextView(context);
            textNoSess.setId(335);
            textNoSess.setPaddingRelative(fromDp(20), 0, 0, 0);
            textNoSess.setText("Internet connectivity required to view this information");
            textNoSess.setTextColor(Color.parseColor("#cec8c8"));
            textNoSess.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            textNoSess.setGravity(Gravity.CENTER_HORIZONTAL);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Uses the same header anchor as the list branch, 70 dp further down.
            lp.addRule(RelativeLayout.BELOW, 1);
            lp.topMargin = fromDp(70);
            textNoSess.setLayoutParams(lp);
            relative_layout1.addView(textNoSess);
        }

        // Replaces whatever content view was set before, including one from an earlier call.
        setContentView(relative_layout1);
    }

    /**
     * Converts density-independent pixels to pixels for the current screen and truncates toward
     * zero; on a display with density 2.0, fromDp(150) gives 300, and at 1.5 it gives 225.
     */
    private int fromDp(int dp) {
        int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());

        return pixel;
    }

    /**
     * Fetches the history off the UI thread; the result reaches updateView through onPostExecute,
     * which runs on the UI thread, so views are only built there.
     */
    private void getHistory() {

        new AsyncTask<Object, Void, JSONArray>() {

            @Override
            protected JSONArray doInBackground(Object... params) {

                JSONArray jsonArray = null;

                // If the subscriber's id is null, the request is skipped entirely and the task
                // returns null.
                SubscriberManager subscriberManager = new SubscriberManager(context);
                Subscriber subscriber = subscriberManager.getSubscriber();
                if (subscriber.getId() != null) {

                    try {
                        // The path is base_url, then /rest/history/, then the subscriber's email,
                        // then /1/0.
                        String uri = context.getString(R.string.base_url) + "/rest/history/" + subscriber.getEmail() + "/1/0";
                        Log.d(TAG, "Get Provider History uri : " + uri);

                        RestClient restClient = new RestClient(context);
                        // Blocks this worker thread for the request, with 10000 passed as the
                        // timeout.
                        final String result = restClient.execute(uri, RequestMethod.GET, null, 10000);

                        // A body that is not a JSON array throws JSONException, which leaves
                        // jsonArray null.
                        jsoArray = new JSONArray(result);
                        Log.d(TAG, "Got Provider History data jsonObject : " + jsoArray);
                        jsonArray = jsoArray;
                    } catch (BadFetchError e) {
                        Log.e(TAG, "Connection failed, BadFetchError: " + e.getMessage());
                        handleFailure();
                    } catch (JSONException e) {
                        Log.e(TAG, "Connection failed, JSONException: " + e.getMessage());
                        handleFailure();
                    } catch (Exception e) {
                        Log.e(TAG, "Connection failed, Exception: " + e.getMessage());
                        handleFailure();
                    }
                }
                // A null result here means no subscriber id, or a failed request or parse.
                return jsonArray;
            }

            @Override
            protected void onPostExecute(final JSONArray data) {
                try {
                    // Any exception while rebuilding the view is swallowed, so the screen keeps
                    // what it showed before.
                    updateView(data);
                } catch (Exception e) {
                }
            }

            // Called on the worker thread, so the toast is posted to the UI thread. An exception
            // is only logged, so doInBackground still goes on to return null.
            private void handleFailure() {
                try {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(context, "You need internet connectivity to view this information", Toast.LENGTH_LONG).show();
                        }
                    });
                    Log.e(TAG, "handleFailure  called");
                } catch (Exception e) {
                    Log.e(TAG, "handle failure exception : " + e.getMessage());
                }

            }

        }.execute();

    }

    /**
     * Scales value by 10 to the power decimal_place, rounds, then divides back; since value is
     * already whole, round(5, 2) gives 500, then 500.0, then 5.0. A negative decimal_place throws
     * IllegalArgumentException, and large values or places can overflow the long product.
     */
    public static double round(long value, int decimal_place) {
        long input, powered = 0;
        double output;
        if (decimal_place < 0)
            throw new IllegalArgumentException();
        powered = (long) Math.pow(10, decimal_place);
        input = value * powered;
        output = Math.round((double) input);
        output = output / powered;

        return output;
    }

}
