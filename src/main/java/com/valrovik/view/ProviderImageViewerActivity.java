package com.valrovik.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valrovik.R;

/**
 * Shown once sharer mode is chosen: a picture for sharers; a tap goes on to the main tabs, which
 * open on the sharer tab for the saved type.
 */
public class ProviderImageViewerActivity extends Activity {

	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_provider_image_viewer);
		context = getApplicationContext();
	}

	public void showMainTabs(View v) {
		Intent intent = new Intent(context, MainTabbedActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
		finish();
	}
}
