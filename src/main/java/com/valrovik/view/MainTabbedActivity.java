/*
 * Hosts the main screen as tabs in a TabHost, with each tab running its own activity:
 * ProviderActivity under the tab tagged Consumer, ConsumerActivity under Sessions, and
 * SettingActivity under Settings. The stored subscriber type picks the opening tab. A tab-change
 * listener slides the new tab's content in from the side that matches the direction of travel, and
 * keeps the last index in currentTab for the next comparison.
 */
package com.valrovik.view;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;

import com.valrovik.R;
import com.valrovik.consumer.view.ConsumerActivity;
import com.valrovik.model.ConfigurationModel;

public class MainTabbedActivity extends TabActivity {

    TabHost tabHost;

    Resources resources;
    /**
     * Index of the tab shown before the latest change; the listener compares against it to pick
     * the slide direction.
     */
    Integer currentTab = 0;
    Context context;
    String sub_type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tabbed);
        context = getApplicationContext();

        getIntent();

        ConfigurationModel confModel = new ConfigurationModel(context);
        // Read once here; only the value "1" selects the first tab below.
        sub_type = confModel.getSubscriberType();

        resources = getResources();

        // TabActivity expects the layout to hold a TabHost with the framework id tabhost.
        tabHost = (TabHost) findViewById(android.R.id.tabhost);

        // create tabs
        TabSpec hotspotSpec = tabHost.newTabSpec("Consumer");
        TabSpec wifiSpec = tabHost.newTabSpec("Sessions");
        tabHost.newTabSpec("Statement");
        TabSpec profileSpec = tabHost.newTabSpec("Settings");

        hotspotSpec.setIndicator("", resources.getDrawable(R.drawable.hotspot_tab_selector));
        Intent hotspotIntent = new Intent(this, ProviderActivity.class);
        hotspotSpec.setContent(hotspotIntent);

        wifiSpec.setIndicator("", resources.getDrawable(R.drawable.wifi_tab_selector));

        Intent act_intent = new Intent(this, ConsumerActivity.class);
        wifiSpec.setContent(act_intent);

        profileSpec.setIndicator("", resources.getDrawable(R.drawable.settings_tab_selector));
        Intent settingIntent = new Intent(this, SettingActivity.class);
        profileSpec.setContent(settingIntent);

        // Adding all TabSpec to TabHost
        tabHost.addTab(hotspotSpec);
        // Tabs get their indexes in the order they are added: the Consumer-tagged spec is 0,
        // Sessions is 1, Settings is 2.
        tabHost.addTab(wifiSpec);
        tabHost.addTab(profileSpec);

        getTabHost().setOnTabChangedListener(new OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                View currentView = getTabHost().getCurrentView();
                // Moving to a higher index slides in from the right, otherwise from the left;
                // going from tab 0 to tab 2 slides from the right, and currentTab then becomes 2.
                if (getTabHost().getCurrentTab() > currentTab) {
                    currentView.setAnimation(inFromRightAnimation());
                } else {
                    currentView.setAnimation(inFromLeftAnimation());
                }
                currentTab = getTabHost().getCurrentTab();
                setTabColor(tabHost);
            }
        });

        setTabColor(tabHost);
        // A subscriber type of "1" opens tab 0, which runs ProviderActivity; any other value opens
        // tab 1, which runs ConsumerActivity.
        if (sub_type.equals("1")) {
            Log.i("MainTabbedAct", "sub_type.equals 1 " + sub_type.equals("1"));
            tabHost.setCurrentTab(0);
        } else {
            Log.i("MainTabbedAct", "sub_type.equals 1 " + sub_type.equals("1"));
            tabHost.setCurrentTab(1);
        }

    }

    /**
     * Paints every tab indicator google_blue, then gives the current tab the same colour again, so
     * selected and unselected tabs share one background.
     */
    public void setTabColor(TabHost tabhost) {
        for (int i = 0; i < tabhost.getTabWidget().getChildCount(); i++) {
            tabhost.getTabWidget().getChildAt(i).setBackgroundColor(resources.getColor(R.color.google_blue));
        }
        if (tabhost.getCurrentTab() == 0) {
            tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab()).setBackgroundColor(resources.getColor(R.color.google_blue));
        } else {
            tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab()).setBackgroundColor(resources.getColor(R.color.google_blue));
        }
    }

    public Animation inFromRightAnimation() {

        // Starts one parent width to the right (+1.0f of the parent) and moves to its own place
        // along x, with no vertical movement; it lasts 150 ms and accelerates, so it speeds up
        // toward the end.
        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromRight.setDuration(150);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }

    /**
     * Slides from one parent width to the left (-1.0f) to its place in 150 ms.
     */
    public Animation inFromLeftAnimation() {
        Animation inFromLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromLeft.setDuration(150);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }

    @Override
    public void onPause() {
        Log.d("MainTabbedActivity", "Called on pause");
        // Asks for a fade instead of the default animation for the window change under way.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_tabbed, menu);
        // Returning true lets the inflated menu be shown.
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
            // The settings item is consumed here with no action taken.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
