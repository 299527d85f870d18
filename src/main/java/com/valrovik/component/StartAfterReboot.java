/*
 * Launches ProviderActivity with the extra autoStart set to true whenever this receiver gets a
 * broadcast; FLAG_ACTIVITY_NEW_TASK is required because the receiver's context is not an activity.
 */
package com.valrovik.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valrovik.view.ProviderActivity;

public class StartAfterReboot extends BroadcastReceiver {
    public StartAfterReboot() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Autostart", "started");

        Intent activityIntent = new Intent(context, ProviderActivity.class);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activityIntent.putExtra("autoStart", true);
        context.startActivity(activityIntent);
        Log.i("Autostart", "started Activity");
    }
}
