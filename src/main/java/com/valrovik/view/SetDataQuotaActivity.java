package com.valrovik.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.valrovik.R;
import com.valrovik.model.SubscriberManager;

import java.util.Date;

/**
 * The sharer's daily data limit. It is typed in MB and stored in bytes (1 MB = 1000000 bytes, as
 * the free 15 MB package is 15000000), since the sharer screens compare it with used_data in bytes.
 */
public class SetDataQuotaActivity extends Activity {

	Context context;
	EditText dataAmount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_data_quota);
		context = getApplicationContext();
		dataAmount = (EditText) findViewById(R.id.editDataAmount);
	}

	public void saveDataQuota(View v) {
		if (dataAmount.getText().toString().equals("")) {
			dataAmount.setError("Data amount cannot be empty");
			return;
		}
		String bytes = String.valueOf(Long.valueOf(dataAmount.getText().toString()) * 1000000);
		// A daily limit: it expires one day (in seconds) from now.
		String expireTime = String.valueOf(new Date().getTime() / 1000 + 24 * 3600);
		new SubscriberManager(context).updateDataQuota(bytes, "MB", expireTime);
		Toast.makeText(context, "Daily data limit saved", Toast.LENGTH_LONG).show();
		// Opened from settings: back to them; otherwise on to the main tabs.
		if (!"1".equals(getIntent().getStringExtra("return_setting"))) {
			Intent intent = new Intent(context, MainTabbedActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		finish();
	}
}
