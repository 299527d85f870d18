/*
 * Shows the stored subscriber's profile and lets the user edit and save it, with two overlapping
 * layouts (view and edit) toggled by the action-bar menu. The canEdit flag joins them: the edit
 * item sets it, fills the edit fields and swaps layouts, and onPrepareOptionsMenu reads it to show
 * either the edit or the save item. Save clears the flag, validates the fields and, on success,
 * sends the update on a background task whose completion reloads the view layout and swaps back.
 * getProfileData re-reads the subscriber from SubscriberManager each time it runs, which is on
 * create, on every menu preparation and after each save attempt.
 */
package com.valrovik.view;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrovik.R;
import com.valrovik.domain.Subscriber;
import com.valrovik.domain.User;
import com.valrovik.dto.TaskResponses;
import com.valrovik.model.SubscriberManager;
import com.valrovik.util.ValrovikManager;

public class ProfileEditActivity extends Activity {

	private Context context;
	private static final String TAG = "ProfileEditActivity";
	private Subscriber subscriber;
	private SubscriberManager subscriberManager;
	/**
	 * True while the edit layout is active. It starts false, so the save item is hidden until the
	 * edit item has run editProfileData, which binds the nickName and mobileNumber fields that
	 * saveProfileData reads.
	 */
	private boolean canEdit;
	MenuItem mEditProfileMenuItem;
	MenuItem mSaveProfileMenuItem;
	User user;
	EditText nickName;
	EditText mobileNumber;
	RelativeLayout profileView;
	RelativeLayout profileEdit;
	private ProgressDialog dialogLoading;
	AutoCompleteTextView countryCode;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_edit);

		ActionBar actionBar = getActionBar();
		actionBar.show();
		actionBar.setBackgroundDrawable(new ColorDrawable(2341));
		actionBar.setTitle("Profile Viewer");
		actionBar.setDisplayHomeAsUpEnabled(true);
		Drawable upArrow = getResources().getDrawable(R.drawable.action_back_button);
		upArrow.setColorFilter(getResources().getColor(R.color.grey), PorterDuff.Mode.SRC_ATOP);
		actionBar.setHomeAsUpIndicator(upArrow);
		// Looks up the platform's action bar title view by name; getIdentifier returns 0 when no
		// such id exists, so the colour is set only when both the id and the view are found.
		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        if (actionBarTitleId > 0) {
            TextView title = (TextView) findViewById(actionBarTitleId);
            if (title != null) {
                title.setTextColor(Color.BLACK);
            }
        }
		context = getApplicationContext();
		subscriberManager = new SubscriberManager(context);
		user = new User();
		subscriber = subscriberManager.getSubscriber();
		profileView = (RelativeLayout) findViewById(R.id.layoutProfileView);
		profileEdit = (RelativeLayout) findViewById(R.id.layoutProfileEdit);
		countryCode = (AutoCompleteTextView) findViewById(R.id.editCountryCode);
		String[] countryCodes = getResources().getStringArray(R.array.countryCodes);
		ArrayAdapter adapter = new ArrayAdapter(this,R.layout.valrovik_simple_text_view,countryCodes);
		countryCode.setAdapter(adapter);
		// Suggestions appear after a single typed character.
		countryCode.setThreshold(1);
		countryCode.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int pos, long id) {
                Toast.makeText(context, " selected", Toast.LENGTH_LONG).show();
                // Keeps only the text before the first comma of the chosen entry, so a text of
                // "12,abc" becomes "12".
                String countryZipCode = countryCode.getText().toString().split(",")[0];
                countryCode.setText(countryZipCode);
            }
        });
		
		TextView emailHeader = (TextView) findViewById(R.id.textEmailHeader);
		emailHeader.setText(subscriber.getEmail());
		// Fills the view layout from the stored subscriber as soon as the screen opens.
		getProfileData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.profile_edit, menu);
		// Kept so onPrepareOptionsMenu can switch which of the two items is visible.
		mEditProfileMenuItem = menu.findItem(R.id.editProfile);
		mSaveProfileMenuItem = menu.findItem(R.id.saveProfile);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		Log.d("TAG", "Selected ID" + item.getTitle());
		switch (id) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.editProfile:

			// Set before invalidateOptionsMenu so that the rebuilt menu shows save instead of
			// edit.
			canEdit = true;
			editProfileData();
			profileView.setVisibility(View.GONE);
			profileEdit.setVisibility(View.VISIBLE);
			invalidateOptionsMenu();
			break;

		case R.id.saveProfile:
			// Cleared first so that saveProfileData can set it back to true when it rejects the
			// nickname, mobile number or country code.
			canEdit = false;
			Log.d("TAG", "Saving profile data");
			// Refreshes the view layout from the stored subscriber; the edit layout stays visible
			// until the save task completes.
			getProfileData();
			saveProfileData();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each menu rebuild reloads the profile, which also starts another image download.
		if (canEdit) {
			getProfileData();
			mEditProfileMenuItem.setVisible(false);
			mSaveProfileMenuItem.setVisible(true);
		} else if (!canEdit) {
			getProfileData();
			mEditProfileMenuItem.setVisible(true);
			mSaveProfileMenuItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Text fields are set at once, while the image arrives later from a background task. The
	 * stored image URL is Base64 encoded and is decoded without line wrapping before it is
	 * fetched.
	 */
	private void getProfileData() {
		TextView nickName = (TextView) findViewById(R.id.textNickName);
		TextView mobileNumber = (TextView) findViewById(R.id.textMobile);
		ImageView profileImage = (ImageView) findViewById(R.id.imageView1);
		subscriber = subscriberManager.getSubscriber();
		Log.d(TAG, "Image decoded url : " + new String(Base64.decode(subscriber.getImageUrl(), Base64.NO_WRAP)));
		String imageUrl = new String(Base64.decode(subscriber.getImageUrl(), Base64.NO_WRAP));

		AsyncTask<String, Void, Bitmap> getResult = new AsyncTask<String, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(String... params) {
				Bitmap image = ValrovikManager.getBitmapFromURL(params[0]);
				return image;
			}

			@SuppressLint("NewApi")
			@Override
			public void onPostExecute(Bitmap image) {

				// A missing bitmap falls back to the default image; a loaded one is drawn as a
				// circle in a 400 by 400 pixel box. getDrawable on the activity needs API 21,
				// hence the lint suppression.
				if (null == image) {
					profileImage.setImageDrawable(ProfileEditActivity.this.getDrawable(R.drawable.user_default_image));
				}
				else {
					profileImage.getLayoutParams().height = 400;
					profileImage.getLayoutParams().width = 400;
					profileImage.setImageBitmap(ValrovikManager.getCircleBitmap(image));
				}
			}
		};
		getResult.execute(imageUrl);
		nickName.setText(subscriber.getNickName());
		// Shows "+", the country code and the mobile number with its spaces removed, e.g. code
		// "44" and mobile "7700 900" give "+447700900".
		mobileNumber.setText("+"+subscriber.getCountryCode() + subscriber.getMobileNumber().replace(" ", ""));
	}

	/**
	 * Copies the stored values into the edit fields and binds the two EditText fields used later
	 * by saveProfileData.
	 */
	private void editProfileData() {
		nickName = (EditText) findViewById(R.id.editNickName);
		mobileNumber = (EditText) findViewById(R.id.editMobile);
		subscriber = subscriberManager.getSubscriber();
		nickName.setText(subscriber.getNickName());
		countryCode.setText(subscriber.getCountryCode());
		mobileNumber.setText(subscriber.getMobileNumber());
	}

	/**
	 * Checks run in order and stop at the first failure, which marks the field with an error and
	 * sets canEdit back to true so the save item stays. Each pattern must match the whole text.
	 * The length check counts spaces, so "12 34 5" has length 7 and passes with only five digits.
	 */
	private void saveProfileData() {
		if (nickName.getText().toString().equalsIgnoreCase("")) {
			nickName.setError("Nick name cannot be empty");
			canEdit = true;
		} else if (!nickName.getText().toString().matches("[a-zA-Z0-9-_]+")) {
			nickName.setError("Nick name can only contain alphanumeric characters with _ and -");
			canEdit = true;
		} else if (mobileNumber.getText().toString().equalsIgnoreCase("")) {
			mobileNumber.setError("Mobile number cannot be empty");
			canEdit = true;
		} else if (mobileNumber.getText().toString().length() < 6) {
			mobileNumber.setError("Mobile number must contain atleast 6 digits");
			canEdit = true;
		} else if (!mobileNumber.getText().toString().matches("[0-9 ]+")) {
			mobileNumber.setError("Mobile number must contain  only digits");
			canEdit = true;
		} else if (countryCode.getText().toString().equals("")) {
			countryCode.setError("Please enter country code to continue");
			canEdit = true;
		} else if (!countryCode.getText().toString().matches("[0-9 ]+")) {
			countryCode.setError("Country code must contain  only digits");
			canEdit = true;
		} else {

			// The dialog stays up until onPostExecute dismisses it.
			dialogLoading = ProgressDialog.show(this, "", "Updating. Please wait...", true);
			dialogLoading.setIndeterminate(true);
			Log.d(TAG, "nick name : " + nickName.getText().toString());
			AsyncTask<Void, Void, TaskResponses> task = new AsyncTask<Void, Void, TaskResponses>() {

				@Override
				protected TaskResponses doInBackground(Void... params) {
					// The subscriber is changed from the field text inside the background task,
					// just before updateSubscriber sends it.
					subscriber.setMobileNumber(mobileNumber.getText().toString());
					subscriber.setCountryCode(countryCode.getText().toString());
					Log.d(TAG, "subscriber.getMobileNumber() + " + subscriber.getCountryCode()+subscriber.getMobileNumber());
					subscriber.setNickName(nickName.getText().toString());
					TaskResponses taskResponses = subscriberManager.updateSubscriber(subscriber);
					return taskResponses;
				}

				@Override
				protected void onPostExecute(TaskResponses taskResponse) {
					Log.i(TAG, "Access token retrieved:" + taskResponse);
					dialogLoading.dismiss();
					// Only Created_201 counts as success; both outcomes reload the profile and
					// return to the view layout. canEdit was already cleared when save was chosen,
					// so the rebuilt menu shows the edit item again.
					if (taskResponse == TaskResponses.Created_201) {
						getProfileData();
						Toast.makeText(context, "Profile update successfully.", Toast.LENGTH_LONG).show();
					} else {
						getProfileData();
						Toast.makeText(context, "Profile update failed. Please retry later.", Toast.LENGTH_LONG).show();
					}
					profileView.setVisibility(View.VISIBLE);
					profileEdit.setVisibility(View.GONE);
					invalidateOptionsMenu();
				}
			};
			task.execute();
		}
	}
}
