/*
 * Settings screen whose button handlers open other screens and whose mode dialog switches the
 * subscriber between user mode (type "0") and provider mode (type "1"). The Ok handler of the
 * dialog records the chosen label in checkedItem and shows dialogLoading. Provider mode then stops
 * the consumer service and sends a PUT in an AsyncTask. User mode updates preferences and stops
 * tethering and the provider service on the UI thread. Both paths end by opening
 * MainTabbedActivity and finishing this activity, and the fields are shared between the Ok handler
 * and the task's onPostExecute.
 */
package com.valrovik.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.valrovik.R;
import com.valrovik.consumer.view.StatementActivity;
import com.valrovik.domain.Subscriber;
import com.valrovik.model.ConfigurationModel;
import com.valrovik.model.SubscriberManager;
import com.valrovik.rest.BadFetchError;
import com.valrovik.rest.RequestMethod;
import com.valrovik.rest.RestClient;
import com.valrovik.service.ConsumerBackgroundService;
import com.valrovik.service.ProviderBackgroundService;
import com.valrovik.util.NetworkUtil;

import org.json.JSONObject;

public class SettingActivity extends Activity{
	private static final String TAG = "SettingActivity";
	
	/**
	 * Application context, so every activity started through it needs FLAG_ACTIVITY_NEW_TASK,
	 * which Android requires when starting an activity from outside an Activity context.
	 */
	Context context;
	/**
	 * Set by the Ok handler before either branch runs, and read later in onPostExecute and in the
	 * log lines of the user-mode branch.
	 */
	Object checkedItem;
	/**
	 * Holds the parsed server reply from the provider request; it stays null when that request
	 * fails or is skipped, and it is only logged.
	 */
	public JSONObject jsonObject;
	/**
	 * Created in the Ok handler and dismissed either in onPostExecute or directly in the user-mode
	 * branch.
	 */
	ProgressDialog dialogLoading;

	public boolean asyncSuccess = true;
	public SharedPreferences.Editor editor;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		context = getApplicationContext();
		
	}

	/**
	 * The "return_setting" extra set to "1" lets SetDataQuotaActivity tell it was opened from this
	 * screen.
	 */
	public void setDataQuota(View v){
		Intent i = new Intent(this, SetDataQuotaActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("return_setting", "1");
		context.startActivity(i);
	}
	
	public void showDialogButtonClick(View v){
		Dialog dialog = onCreateDialogSingleChoice();
		dialog.show();
	}
	
	/**
	 * The stored subscriber type doubles as the preselected list index, so "0" checks the first
	 * item and "1" the second.
	 */
	public Dialog onCreateDialogSingleChoice() {
		final ConfigurationModel confModel = new ConfigurationModel(context);
		String subType = confModel.getSubscriberType();
		
		// No stored type yet is treated as user mode, so the first item is checked.
		if(subType.equalsIgnoreCase("")){
			subType = "0";
		}
		
		//Initialize the Alert Dialog
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    
		// Item order must match the type values: index 0 is user mode ("0") and index 1 is
		// provider mode ("1"). The Ok handler compares the label text, so renaming an item also
		// means changing the string it is compared against.
		final CharSequence[] items = {"Find me a Hotspot", "Make me a Hotspot"};

	    // Set the dialog title
	    builder.setTitle("Select Valrovik Mode")
	    // Specify the list array, the items to be selected by default (null for none),
	    // and the listener through which to receive callbacks when items are selected
	            .setSingleChoiceItems(items, Integer.parseInt(subType), new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    
	                }
	            })
	    // Set the action buttons
	            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int id) {
	                	
	                	// The choice is read from the dialog's list view at Ok time, because the
	                	// single-choice listener above does nothing.
	                	ListView lw = ((AlertDialog)dialog).getListView();
					    checkedItem = lw.getAdapter().getItem(lw.getCheckedItemPosition());
					    
					    dialogLoading = ProgressDialog.show(SettingActivity.this, "",
			                    "Loading. Please wait...", true);
					    dialogLoading.setIndeterminate(true);
					    dialogLoading.show();
					    
	                	if(checkedItem.toString().equalsIgnoreCase("Make me a Hotspot")){
	                	
	                		Log.d(TAG, "Calling async");
							// Stopping the consumer service happens before the request, and any
							// exception from it is only logged.
							try{
								stopService(new Intent(context, ConsumerBackgroundService.class));
							}catch(Exception e){
								Log.d(TAG, "Services already stopped");
							}
							AsyncTask<Object, Void, Boolean> aTask = new AsyncTask<Object, Void, Boolean>() {
				
								@Override
								protected Boolean doInBackground(Object... params) {
									// A subscriber with no id skips the request entirely and still
									// returns true, so the success toast is shown.
									Subscriber s = (new SubscriberManager(context)).getSubscriber();
									JSONObject sendData = new JSONObject();
									if (s.getId() != null) {
										try {
											// Marks the subscriber as a provider on the server,
											// with an empty bluetooth_mac.
											sendData.put("is_provider", "1");
											sendData.put("bluetooth_mac", "");
											String uri = context.getString(R.string.base_url) + "/rest/subscriber/" + s.getEmail();
											Log.d(TAG, "Get Provider data uri : " + uri);
				
											RestClient rc = new RestClient(context);
											// PUT to the subscriber resource addressed by email,
											// with 10000 as the RestClient timeout argument.
											String result = rc.execute(uri,
													RequestMethod.PUT, sendData, 10000);
											Log.i(TAG, "result : " + result);
											// The type is saved right after the request returns
											// and before parsing. A reply that is not valid JSON
											// therefore returns false while the type is already
											// "1".
											confModel.saveSubscriberType("1");
											jsonObject = new JSONObject(result);
				
										} catch (BadFetchError e) {
											Log.d(TAG,
													"Test Exception 2 : ",
													e);
											return false;
										} catch (Exception e) {
											Log.d(TAG, "Test Exception : ",
													e);
											return false;
										}
									}
									return true;
								}
				
								protected void onPostExecute(final Boolean success) {
									// onPostExecute runs on the UI thread, so it can safely
									// dismiss the dialog and show toasts.
									dialogLoading.dismiss();
									
									if(!success)
									{
										
										Toast.makeText(context, "Check your mobile data connection.", Toast.LENGTH_LONG).show();
									}
									else
									{
										Toast.makeText(context, "You chose to share the wifi with others", Toast.LENGTH_LONG).show();
									}
									Log.i(TAG, "Response setting :: " + jsonObject);
									Log.i(TAG, "Selected : "
											+ checkedItem.toString());
									// Navigation happens on both success and failure; only the
									// toast text differs.
									Intent i = new Intent(context, MainTabbedActivity.class);
									i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(i);
									finish();
									
								}
							};
							
				
							aTask.execute();
						}
						else{
							// User mode clears the "wifyerhotspot" flag and saves type "0"
							// synchronously, with no server call.
							editor = getSharedPreferences("MyPref",
									MODE_PRIVATE).edit();
							editor.putString("wifyerhotspot", "false");
							editor.commit();
							
							confModel.saveSubscriberType("0");
							dialogLoading.dismiss();
							Toast.makeText(context, "You chose to become a wifi user", Toast.LENGTH_LONG).show();
							try{
								SharedPreferences prefs = getSharedPreferences(
										"MyPref", Context.MODE_PRIVATE);
								// "openhotspot" is only rewritten when it currently reads "true";
								// a missing key leaves preferences untouched.
								String restoredText2 = prefs.getString("openhotspot",
										null);
								if (restoredText2 != null) {
									if (restoredText2.equalsIgnoreCase("true")) {
										editor = getSharedPreferences("MyPref",
												MODE_PRIVATE).edit();
										editor.putString("openhotspot", "false");
										editor.commit();
									}
								}
								NetworkUtil nu = new NetworkUtil(context);
								// Tethering is turned off before the provider service is stopped.
								// An exception from either is logged, and the branch still
								// navigates away.
								nu.setWifiTetheringEnabled(false);
								Intent stopServiceIntent = new Intent(context, ProviderBackgroundService.class);
								stopService(stopServiceIntent);
							}catch(Exception e){
								Log.e(TAG, "Error while stopping the provider service");
							}
							Log.i(TAG, "Response setting :: " + jsonObject);
							Log.i(TAG, "Selected : "
									+ checkedItem.toString());
							Intent i = new Intent(context, MainTabbedActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(i);
							finish();
							
						}
					    Log.d(TAG, "asyncSuccess : " + asyncSuccess);
	                }
	            })
	            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int id) {
	                    // User cancelled the dialog
	                	
	                }
	            });

	    // Create the AlertDialog object and return it
	    return builder.create();
	}
	
	public void showTransactionResource(View v){
		Log.d(TAG, "TopUpActivity");
		Intent i = new Intent(this, TopUpActivity.class);
		i.putExtra("settings", true);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
	
	public void selectPaymentMode(View v){
		Intent i = new Intent(this, PaymentReceiveModeActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
	
	public void inviteUsers(View v){
		Intent i = new Intent(this, ReferralActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
	
	/**
	 * Back goes to the home screen instead of finishing, so this activity stays in its task.
	 */
	@Override
	  public void onBackPressed() {

	        Intent startMain = new Intent(Intent.ACTION_MAIN);
	        startMain.addCategory(Intent.CATEGORY_HOME);
	        startActivity(startMain);
	      
	  }
	
	public void showConsumerUsage(View v){
		Intent i = new Intent(context, StatementActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}
	
	public void showProviderHistory(View v){
		Intent i = new Intent(context, EarningStatementActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}
	
	public void gotoFaq(View v)
	{
		// The view's tag must hold a URL string, because a tag that is not a String makes this
		// cast throw.
		String url = (String) v.getTag();
		Intent i = new Intent();
		i.setAction(Intent.ACTION_VIEW);
		i.addCategory(Intent.CATEGORY_BROWSABLE);
		i.setData(Uri.parse(url)); 
		startActivity(i);
		
	}
	
	public void gotoTerms(View v)
	{
		String url = (String) v.getTag();
		Intent i = new Intent();
		i.setAction(Intent.ACTION_VIEW);
		i.addCategory(Intent.CATEGORY_BROWSABLE);
		i.setData(Uri.parse(url)); 
		startActivity(i);
		
	}
	
	public void showProfilePage(View v){
		Intent i = new Intent(context, ProfileEditActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}
	
}
