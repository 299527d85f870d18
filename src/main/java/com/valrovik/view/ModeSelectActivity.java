/*
 * Lets the user choose between finding a hotspot and making one, then stores the choice and opens
 * the next screen. Tapping an option swaps its disabled image for the enabled one, greys the other
 * option and sets the flags wifiEnable and hotspotEnable, which start in find mode. selectedMode
 * reads those flags on a worker thread. Making a hotspot registers the subscriber as a provider on
 * the server and stores type "1", while finding one resets a stored "1" to "0". The stored type
 * then decides whether MainTabbedActivity or ProviderImageViewerActivity opens.
 */
package com.valrovik.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrovik.R;
import com.valrovik.domain.Subscriber;
import com.valrovik.model.ConfigurationModel;
import com.valrovik.model.SubscriberManager;
import com.valrovik.rest.BadFetchError;
import com.valrovik.rest.RequestMethod;
import com.valrovik.rest.RestClient;

import org.json.JSONObject;

/**
 * Select view as Consumer or Provider
 *
 */
public class ModeSelectActivity extends Activity {

    Context context;
    /**
     * Shown by selectedMode and dismissed in onPostExecute, on success and on failure alike.
     */
    ProgressDialog dialogLoading;
    ImageView findHotspotDis;
    ImageView findHotspotEn;

    ImageView makeHotspotEn;
    ImageView makeHotspotDis;

    String TAG = "ModeSelectActivity";
    ConfigurationModel confModel;

    /**
     * Each handler that sets these flags sets them to opposite values; hotspotEnable selects the
     * server call in selectedMode.
     */
    boolean hotspotEnable = false;
    boolean wifiEnable = true;

    /**
     * Two versions of the continue text; the click listeners hide continueDisable and show
     * continueEnable.
     */
    TextView continueDisable;
    TextView continueEnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_select_2);

        context = getApplicationContext();

        findHotspotDis = (ImageView) findViewById(R.id.valrovik_find_hotspot_disable);
        findHotspotEn = (ImageView) findViewById(R.id.valrovik_find_hotspot_enable);

        makeHotspotEn = (ImageView) findViewById(R.id.valrovik_make_hotspot_enable);
        makeHotspotDis = (ImageView) findViewById(R.id.valrovik_make_hotspot_disable);

        confModel = new ConfigurationModel(context);
        continueDisable = (TextView) findViewById(R.id.textView2);
        continueEnable = (TextView) findViewById(R.id.textView1);

        // The listeners sit on the disabled images, so tapping a greyed option enables it and
        // greys the other one.
        findHotspotDis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continueDisable.setVisibility(View.GONE);
                continueEnable.setVisibility(View.VISIBLE);

                findHotspotEn.setVisibility(View.VISIBLE);
                findHotspotDis.setVisibility(View.GONE);

                makeHotspotDis.setVisibility(View.VISIBLE);
                makeHotspotEn.setVisibility(View.GONE);

                wifiEnable = true;
                hotspotEnable = false;
            }
        });
        makeHotspotDis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continueDisable.setVisibility(View.GONE);
                continueEnable.setVisibility(View.VISIBLE);

                findHotspotEn.setVisibility(View.GONE);
                findHotspotDis.setVisibility(View.VISIBLE);

                makeHotspotDis.setVisibility(View.GONE);
                makeHotspotEn.setVisibility(View.VISIBLE);

                wifiEnable = false;
                hotspotEnable = true;
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mode_select, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only make-hotspot mode contacts the server. Find mode reports success at once after turning a
     * stored provider type "1" into "0", and the destination then depends on the stored type.
     */
    public void selectedMode(View view) {
        dialogLoading = ProgressDialog.show(this, "",
                "Loading. Please wait...", true);
        // The dialog is indeterminate and shown before the task starts.
        dialogLoading.setIndeterminate(true);
        dialogLoading.show();

        AsyncTask<Object, Void, Boolean> task = new AsyncTask<Object, Void, Boolean>() {


            @Override
            protected Boolean doInBackground(Object... params) {
                if (hotspotEnable) {

                    SubscriberManager subscriberManager = new SubscriberManager(context);
                    Subscriber subscriber = subscriberManager.getSubscriber();

                    JSONObject subscriberJsonObject = new JSONObject();
                    // With no subscriber id, both the request and the save are skipped and the
                    // task still returns true, so the destination follows whatever type was stored
                    // before.
                    if (subscriber.getId() != null) {
                        try {
                            ConfigurationModel conf = new ConfigurationModel(context);

                            String sub_type = conf.getSubscriberType();
                            // The body is is_provider "1" and an empty bluetooth_mac, sent by PUT
                            // to /rest/subscriber/ plus the email, with 15000 passed as the
                            // timeout.
                            subscriberJsonObject.put("is_provider", "1");
                            subscriberJsonObject.put("bluetooth_mac", "");

                            String uri = context.getString(R.string.base_url) + "/rest/subscriber/" + subscriber.getEmail();
                            Log.d(TAG, "Put provider data uri : " + uri);

                            RestClient restClient = new RestClient(context);
                            final String result = restClient.execute(uri, RequestMethod.PUT, subscriberJsonObject, 15000);
                            Log.i(TAG, "result : " + result);
                            // The type is saved only after execute returns without throwing; a
                            // thrown error returns false and keeps the old type.
                            confModel.saveSubscriberType("1");


                        } catch (BadFetchError e) {
                            Log.e(TAG, "Test Exception : ", e);
                            return false;
                        } catch (Exception e) {
                            Log.e(TAG, "Test Exception 2 : ", e);
                            return false;
                        }
                    }
                } else if (confModel.getSubscriberType().equals("1")) {
                    // Find mode replaces a provider type saved earlier, so the tabs open.
                    confModel.saveSubscriberType("0");
                }

                // A true result covers find mode and the no-id case as well as a completed
                // request.
                return true;
            }

            @Override
            protected void onPostExecute(final Boolean success) {
                //Hide Loader
                dialogLoading.dismiss();


                // In find mode a type saved earlier as "1" has been turned into "0", so only
                // make-hotspot mode leads to ProviderImageViewerActivity.
                if (!success) {

                    // On failure only a toast is shown; the activity stays open so the user can
                    // choose again.
                    Toast.makeText(context, "Connection error. Please try later", Toast.LENGTH_LONG).show();
                } else {

                    String subscriberType = new ConfigurationModel(context).getSubscriberType();
                    Log.d(TAG, "SELECTED MODE : " + subscriberType);

                    // Types "0" and empty both open the tabbed screen; any other value, such as
                    // "1", opens ProviderImageViewerActivity.
                    if (subscriberType.equalsIgnoreCase("0") || subscriberType.equalsIgnoreCase("")) {
                        Intent intent = new Intent(context, MainTabbedActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started through
                        // the application context rather than an activity; CLEAR_TOP removes any
                        // activities above an existing MainTabbedActivity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                        finish();
                    } else {
                        // This branch does not call finish, so going back returns to this screen.
                        Intent intent = new Intent(context, ProviderImageViewerActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }

                }
            }

        };

        task.execute();
    }

    /**
     * Shows find mode as enabled whichever view calls it, but changes the flags only when the
     * caller is the disabled find image; the continue texts are left as they are.
     */
    public void showEnableFindHotspot(View v) {

        findHotspotDis.setVisibility(View.GONE);
        findHotspotEn.setVisibility(View.VISIBLE);
        makeHotspotDis.setVisibility(View.VISIBLE);
        makeHotspotEn.setVisibility(View.GONE);

        switch (v.getId()) {

            case R.id.valrovik_find_hotspot_disable:
                Log.i(TAG, "ID valrovik_find_hotspot_disable>>> " + v.getId());
                wifiEnable = true;
                hotspotEnable = false;
                break;

        }

    }

    /**
     * Mirrors showEnableFindHotspot for make mode; the flags change only when the caller is the
     * disabled make image.
     */
    public void showEnableMakeHotspot(View v) {
        findHotspotDis.setVisibility(View.VISIBLE);
        findHotspotEn.setVisibility(View.GONE);

        makeHotspotDis.setVisibility(View.GONE);
        makeHotspotEn.setVisibility(View.VISIBLE);

        switch (v.getId()) {
            case R.id.valrovik_make_hotspot_disable:
                Log.i(TAG, "444 ID valrovik_make_hotspot_disable>>> " + v.getId());
                wifiEnable = false;
                hotspotEnable = true;

                break;
        }

    }

    /**
     * Asks the user to choose an option without changing any state.
     */
    public void doNothing(View v) {
        Toast.makeText(context,"Please select an option",Toast.LENGTH_LONG).show();
    }
}
