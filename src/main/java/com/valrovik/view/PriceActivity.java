/*
 * Shows a price screen with two actions: cancel always leaves the screen, and continue leaves it
 * only when checkBox1 is ticked, showing a toast in either case.
 */
package com.valrovik.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.valrovik.R;

public class PriceActivity extends Activity {

	Context c;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_price);
		c = getApplicationContext();
	}

	public void clickCancel(View v) {
		// Goes back and then finishes, which is also how continue leaves.
		onBackPressed();
		finish();
	}

	public void clickContinue(View v) {
		CheckBox checkbox = (CheckBox) findViewById(R.id.checkBox1);
		// Continue is gated on this checkbox; unticked, only a reminder toast is shown and the
		// activity stays open.
		if (!checkbox.isChecked()) {
			Toast.makeText(getApplicationContext(),
					"Select Check box to continue", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(getApplicationContext(), "Continue to next activity",
					Toast.LENGTH_LONG).show();
			onBackPressed();
			finish();
		}
	}
}
