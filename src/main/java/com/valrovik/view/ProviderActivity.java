/*
 * Runs the sharer screen: it builds its whole layout in code, starts and stops a paid sharing
 * hotspot through ProviderBackgroundService or an open hotspot through NetworkUtil, lists
 * connected consumers, and sends phone-number invitations. onCreate must call createInitialView
 * first, because the listeners it then attaches use the views that method stores in fields. The
 * "MyPref" preference keys "wifyerhotspot" and "openhotspot" keep each switch's state, and
 * onCreate reads them back to restore the checkboxes. Local broadcasts drive the screen:
 * providerReceiver reacts to hotspot and data events, and providerSessionReceiver redraws the
 * consumer list through updateSessionView. switchOffHotspot undoes startValrovikHotspot,
 * unregisters both receivers and reports the reason to the server.
 */
package com.valrovik.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrovik.R;
import com.valrovik.component.ValidationComponent;
import com.valrovik.domain.Subscriber;
import com.valrovik.domain.User;
import com.valrovik.dto.ProviderStatus;
import com.valrovik.exception.DataEnableException;
import com.valrovik.model.ConfigurationModel;
import com.valrovik.model.ReferrerModel;
import com.valrovik.model.SubscriberManager;
import com.valrovik.rest.BadFetchError;
import com.valrovik.rest.RequestMethod;
import com.valrovik.rest.RestClient;
import com.valrovik.service.ProviderBackgroundService;
import com.valrovik.util.NetworkUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProviderActivity extends Activity {

	/**
	 * Holds the consumer row that updateSessionView built most recently; each pass of its loop
	 * replaces it.
	 */
	RelativeLayout userInfoLayout;
	RelativeLayout relativeLayout, rootLayout;
	/**
	 * While true, updateSessionView gives its first row no BELOW rule. It becomes false after the
	 * first row ever drawn and is set back to true only in onCreate, so rows drawn by later calls
	 * all get a BELOW rule to id viewIdCounter - 1.
	 */
	boolean initialView = true;
	public Context context;
	public CheckBox hotspotSwitch, freeHotspotSwitch;
	private boolean switchoff;
	public BluetoothDevice device;
	public boolean currentActivty = false;
	public IntentFilter filter;
	public TextView textView;
	RelativeLayout childRelLayout;
	HashMap<String, Bitmap> consumer_profPic;
	Bitmap bmp;
	/**
	 * Base id for the consumer row being built. updateSessionView resets it to 1 and adds one per
	 * row, and each row's children take ids base+1 to base+3.
	 */
	int viewIdCounter;
	/**
	 * Maps display name to that contact's numbers. It is a TreeMap, so the picker lists names in
	 * String order, where capitals sort before lowercase. The contact-book click rebuilds it
	 * before each loadContacts call.
	 */
	private TreeMap<String, List<String>> contactMap;
	private ArrayList<HashMap<String, String>> contactList;
	private ConfigurationModel confModel;
	private BluetoothAdapter bluetoothAdapter;
	private NetworkUtil networkHandler;
	private static final int NOTIFY_ME_ID = 1337;
	private static final String TAG = "ProviderActivity";

	/**
	 * Supplies the signed-in subscriber whose email is sent as "from" in invitations and used in
	 * the off-reason URL.
	 */
	private SubscriberManager subscriberManager;
	private ImageView refererSubmit, contactBook;
	private EditText refererMobile;
	private AutoCompleteTextView refererCountryCode;
	ScrollView scrollView1;
	/**
	 * The spinner shown while an invitation is sent. onPostExecute dismisses it whatever the
	 * server answers.
	 */
	private ProgressDialog dialogLoading;
	public TextView connectingInfo;
	private ListView list;
	private RelativeLayout refererLayout;

	/**
	 * Shared by several methods. Each one gets a fresh editor, writes a single key and commits it
	 * before going on.
	 */
	public SharedPreferences.Editor editor;

	/**
	 * Name of the preferences file that holds the "wifyerhotspot" and "openhotspot" flags as the
	 * strings "true" or "false".
	 */
	public static final String MY_PREFS_NAME = "MyPref";
	/**
	 * Holds the "No Sessions" label. updateSessionView removes it when consumers exist and
	 * replaces it with a new instance when the list is empty.
	 */
	TextView txtNotConnected;

	/**
	 * Set to false while startValrovikHotspot is starting sharing. It goes back to true on the
	 * "hotspot_activated" broadcast, or at once when the data limit blocks the start.
	 */
	public boolean hotspotStarted = true;

	/**
	 * Static, so the value is shared by every instance of this activity. It is set to true both
	 * when sharing starts and when the sharing checkbox is unchecked.
	 */
	public static boolean switchOn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "ProviderActivity onCreate");
		context = getApplicationContext();
		consumer_profPic = new HashMap<String, Bitmap>();

		// Must come before the listeners below: contactBook, refererSubmit and both checkboxes
		// only exist after this call. Otherwise the setOnClickListener calls would hit null
		// fields.
		createInitialView();

		networkHandler = new NetworkUtil(getApplicationContext());
		confModel = new ConfigurationModel(getApplicationContext());
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// These lookups return the checkboxes and text view that createInitialView already stored.
		// It gave them these ids and made rootLayout the content view.
		hotspotSwitch = (CheckBox) findViewById(R.id.valrovikSwitch);
		freeHotspotSwitch = (CheckBox) findViewById(R.id.openSwitch);
		connectingInfo = (TextView) findViewById(R.id.connectingInfotxt);
		subscriberManager = new SubscriberManager(context);
		initialView = true;

		contactList = new ArrayList<HashMap<String, String>>();

		// 199999 is the id createInitialView gives the mobile-number EditText, so this finds that
		// same field.
		refererMobile = ((EditText) findViewById(199999));
		refererCountryCode = ((AutoCompleteTextView) findViewById(R.id.refererCountryCode));

		// Each click reloads the address book into a new contactMap and shows the names in a
		// dialog. Picking a name fills the mobile and country-code fields, through a second dialog
		// when the contact has several numbers.
		contactBook.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				contactMap = new TreeMap<String, List<String>>();
				loadContacts();

				Log.d(TAG, "contactMap : " + contactMap.toString());
				if (contactMap.isEmpty()) {
					Toast.makeText(context,
							"Address book not contains contacts with name",
							Toast.LENGTH_LONG).show();
				} else {
					final Dialog alertDialog = new Dialog(ProviderActivity.this);
					View convertView = getLayoutInflater().inflate(
							R.layout.custom_list, null);
					alertDialog.setContentView(convertView);
					alertDialog.setTitle("Contact List");
					final ListView lv = (ListView) convertView
							.findViewById(R.id.listView1);
					// The adapter is built over a snapshot array of the names. A contact added
					// after this click only appears on the next click.
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							context, R.layout.simple_text_list_viewer,
							contactMap.keySet().toArray(new String[0]));
					lv.setAdapter(adapter);
					lv.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int position, long arg3) {
							// The picked name is always a key of contactMap, because the list was
							// built from its key set.
							String selectedFromList = (String) (lv
									.getItemAtPosition(position));

							List<String> mobileNumbers = contactMap
									.get(selectedFromList);
							Log.d(TAG, "mobileNumbers + " + mobileNumbers);
							// A list in contactMap is created with its first number, so it is
							// never empty. One number is used directly; more open a second picker
							// and the first dialog is dismissed.
							if (mobileNumbers.size() > 1) {
								alertDialog.dismiss();
								final Dialog alertDialog2 = new Dialog(
										ProviderActivity.this);
								View convertView = getLayoutInflater()
										.inflate(R.layout.custom_list, null);
								alertDialog2.setContentView(convertView);
								alertDialog2.setTitle("Contact List");
								final ListView lv2 = (ListView) convertView
										.findViewById(R.id.listView1);
								ArrayAdapter<String> adapter = new ArrayAdapter<String>(
										context,
										R.layout.simple_text_list_viewer,
										mobileNumbers);
								lv2.setAdapter(adapter);
								lv2.setOnItemClickListener(new OnItemClickListener() {
									@Override
									public void onItemClick(
											AdapterView<?> parent, View view,
											int position, long id) {
										// Normalises the picked number the same way as the
										// single-number branch below. Spaces are removed first, so
										// "+44 20 7946 0000" becomes "+442079460000" before the
										// prefix tests run.
										String mobileNumber = (String) (lv2
												.getItemAtPosition(position));
										mobileNumber = mobileNumber.replace(
												" ", "");
										if (mobileNumber.startsWith("+")) {

											// The "+" is stripped and then the first "00" found
											// anywhere is removed before the prefix lookup. So
											// "+442079460000" is looked up as "4420794600", and a
											// table entry with code 44 matches. The mobile field
											// then gets "2079460000", cut from the plus-less
											// number after the code's two digits.
											String countryCode = returnCountryCode(mobileNumber
													.replace("+", "")
													.replaceFirst("00", ""));
											if (!countryCode.equals("")) {
												refererMobile
														.setText(mobileNumber
																.replace("+", "")
																.substring(
																		countryCode
																				.length()));
												refererCountryCode
														.setText(countryCode);
											} else {
												// No table code prefixes the number, so it is kept
												// whole, "+" included, and the country code is taken
												// from the SIM instead.
												refererMobile
														.setText(mobileNumber);
												refererCountryCode
														.setText(getCountryZipCode());
											}
										} else if (mobileNumber
												.startsWith("00")) {

											// An international "00" prefix: "00911234567890" is
											// looked up as "911234567890". With a table code of 91
											// the mobile field becomes "1234567890", cut after 2 +
											// 2 characters. With no match the code is "", the
											// field keeps everything after "00", and the country
											// box is cleared.
											String countryCode = returnCountryCode(mobileNumber
													.substring(2));
											refererMobile.setText(mobileNumber
													.substring(countryCode
															.length() + 2));
											refererCountryCode
													.setText(countryCode);
										} else if (mobileNumber.startsWith("0")) {
											// A trunk "0" is dropped, so "09876543210" becomes
											// "9876543210", and the country code comes from the
											// SIM's country.
											refererMobile.setText(mobileNumber
													.substring(1));
											refererCountryCode
													.setText(getCountryZipCode());
										} else {
											// No prefix was recognised. The number is used as it
											// stands, and the SIM's country code fills the country
											// box.
											refererMobile.setText(mobileNumber
													.replace("+", ""));
											refererCountryCode
													.setText(getCountryZipCode());
										}
										alertDialog2.dismiss();
									}

								});
								alertDialog2.show();

							} else {
								// The single-number path. It applies the same four prefix rules as
								// the second picker, without opening another dialog.
								String mobileNumber = mobileNumbers.get(0)
										.replace(" ", "");
								if (mobileNumber.startsWith("+")) {
									String countryCode = returnCountryCode(mobileNumber
											.replace("+", "").replaceFirst(
													"00", ""));
									if (!countryCode.equals("")) {
										refererMobile
												.setText(mobileNumber.replace(
														"+", "").substring(
														countryCode.length()));
										refererCountryCode
												.setText(countryCode);
									} else {
										refererMobile.setText(mobileNumber);
										refererCountryCode
												.setText(getCountryZipCode());
									}
								} else if (mobileNumber.startsWith("00")) {
									String countryCode = returnCountryCode(mobileNumber
											.substring(2));
									refererMobile.setText(mobileNumber
											.substring(countryCode.length() + 2));
									refererCountryCode
											.setText(countryCode);
								} else if (mobileNumber.startsWith("0")) {
									refererMobile.setText(mobileNumber
											.substring(1));
									refererCountryCode
											.setText(getCountryZipCode());
								} else {
									refererMobile.setText(mobileNumber.replace(
											"+", ""));
									refererCountryCode
											.setText(getCountryZipCode());
								}
							}

							// Closes the name dialog once a name is handled. On the
							// several-numbers path the dialog was already dismissed before the
							// second picker opened.
							alertDialog.dismiss();
						}
					});
					alertDialog.show();
				}

			}
		});

		// The checks run in a fixed order and stop at the first failure, marking the failing field
		// with setError. The mobile number must have at least 6 characters and only digits. The
		// country code must be present and only digits. Only after all of them pass is the
		// invitation sent.
		refererSubmit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (refererMobile.getText().toString().equals("")) {
					Toast.makeText(context,
							"Please provide invitee mobile number",
							Toast.LENGTH_LONG).show();
				} else {
					try {
						if (refererMobile.getText().toString().equalsIgnoreCase("")) {
							refererMobile.setError("Mobile number cannot be empty");
						} else {
							if (refererMobile.getText().toString().length() < 6) {
								refererMobile
										.setError("Mobile number must contain atleast 6 digits");
							} else {
								if (!refererMobile.getText().toString()
										.matches("[0-9]+")) {
									refererMobile
											.setError("Mobile number must contain  only digits");
								} else {
									if (refererCountryCode
											.getText()
											.toString()
											.equals("")) {
										refererCountryCode
												.setError("Please enter country code to continue");
									} else {
										if (!refererCountryCode
												.getText()
												.toString()
												.matches("[0-9]+")) {
											refererCountryCode
													.setError("Country code must contain  only digits");
										} else {
											JSONObject refData = new JSONObject();
											refData.put(
													"from",
													subscriberManager
															.getSubscriber()
															.getEmail());
											// The invitee is sent as "<country code>@<number>"
											// with any leading trunk zero dropped. Country code
											// "91" and mobile "09876543210" give "91@9876543210".
											if (refererMobile
													.getText()
													.toString()
													.startsWith("0")) {
												refData.put(
														"to",
														refererCountryCode
																.getText()
																.toString()
																+ "@"
																+ refererMobile
																		.getText()
																		.toString()
																		.replace(
																				" ",
																				"")
																		.substring(
																				1));
											} else {
												refData.put(
														"to",
														refererCountryCode
																.getText()
																.toString()
																+ "@"
																+ refererMobile
																		.getText()
																		.toString()
																		.replace(
																				" ",
																				""));
											}
											refData.put("type", "mobile");
											// Shown before the task starts so the user cannot
											// submit twice while the request runs. It is
											// non-cancelable here, and onPostExecute closes it.
											dialogLoading = ProgressDialog
													.show(ProviderActivity.this,
															"",
															"Loading. Please wait...",
															true);
											dialogLoading
													.setIndeterminate(true);
											// doInBackground posts the JSON through ReferrerModel
											// off the main thread. onPostExecute runs on the UI
											// thread, so it may touch views. A reply of "ok", in
											// any case, counts as success; any other text is a
											// failure, and null means no answer. The mobile field
											// is cleared in all three cases.
											AsyncTask<JSONObject, Void, String> task = new AsyncTask<JSONObject, Void, String>() {

												@Override
												protected String doInBackground(
														JSONObject... params) {
													String response = new ReferrerModel(
															context)
															.sendReferrerData(params[0]);
													Log.i(TAG, "Data sent : "
															+ response);
													return response;
												}

												@Override
												protected void onPostExecute(
														String taskResponse) {
													dialogLoading.dismiss();
													refererMobile.setText("");
													if (taskResponse != null) {
														if (taskResponse
																.equalsIgnoreCase("ok")) {
															Toast.makeText(
																	context,
																	"Invitation sent successfully!",
																	Toast.LENGTH_LONG)
																	.show();
														} else {
															Toast.makeText(
																	context,
																	"Invitation sending failed. Please retry later",
																	Toast.LENGTH_LONG)
																	.show();
														}
													} else {
														Toast.makeText(
																context,
																"Sorry! Cannot invite at the moment.",
																Toast.LENGTH_LONG)
																.show();
													}

												}
											};
											task.execute(refData);
										}
									}
								}
							}
						}
					} catch (JSONException e) {

						e.printStackTrace();
					}

				}
			}
		});

		// Unregistering first stops the same receiver from being registered twice.
		// LocalBroadcastManager.getInstance returns the one app-wide instance whether it is passed
		// this or the application context. unRegisterReceivers also draws the empty "No Sessions"
		// list, which needs rootLayout to exist already.
		unRegisterReceivers();
		registerReceivers();
		// Restore preferences
		SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME,
				MODE_PRIVATE);

		String openHotspotState = prefs.getString("openhotspot", null);
		// The open-hotspot box is only checked again if the flag says "true" and tethering is
		// really on now, so a stale flag leaves it unchecked. This runs before its
		// OnCheckedChangeListener is attached, so restoring it does not create the hotspot again.
		if (openHotspotState != null) {

			Log.i(TAG, "getting tethering status 2");
			if (openHotspotState.equalsIgnoreCase("true")) {
				Log.i(TAG, "getting tethering status 3");
				if (networkHandler.isTetheringON()) {
					Log.i(TAG, "getting tethering status 5");

					freeHotspotSwitch.setChecked(true);
					hotspotSwitch.setEnabled(false);

				}

			}
		}
		String valrovikHotspotState = prefs.getString("wifyerhotspot", null);
		// The sharing flag is restored without asking the system whether sharing is running.
		// hotspotSwitch reacts only to clicks, so this setChecked does not start anything.
		if (valrovikHotspotState != null) {
			if (valrovikHotspotState.equalsIgnoreCase("true")) {
				hotspotSwitch.setChecked(true);
				freeHotspotSwitch.setEnabled(false);
				connectingInfo.setText("");

			}
		}

		// isChecked already shows the new state after the tap. When checked, the receivers are set
		// up again, because switching off unregisters them. Sharing is then refused while the
		// "ConsumerPreference" file has consumer_on set to "true". When unchecked, sharing stops
		// with reason SWITCH_OFF and the user is sent to MainTabbedActivity.
		hotspotSwitch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (hotspotSwitch.isChecked()) {
					switchoff = false;
					unRegisterReceivers();
					registerReceivers();
					SharedPreferences prefs = getSharedPreferences(
							"ConsumerPreference", MODE_PRIVATE);
					String consumerOnState = prefs.getString("consumer_on",
							null);
					boolean isConsumerOn = false;
					if (consumerOnState != null) {
						if (consumerOnState.equals("true")) {
							isConsumerOn = true;
						}
					}
					if (isConsumerOn) {
						Toast.makeText(
								context,
								"Oops, you are still in valrovik user mode. Please switch off valrovik user mode to continue",
								Toast.LENGTH_LONG).show();
						hotspotSwitch.setChecked(false);
					} else {
						// The subscriber type is saved as "1" before sharing starts.
						// becomeConsumer saves "0".
						confModel.saveSubscriberType("1");
						startValrovikHotspot();
					}
				} else {
					Log.i(TAG, "switching off hotspot");
					switchoff = true;
					switchOffHotspot(ProviderStatus.SWITCH_OFF);

					switchOn = true;
					Toast.makeText(context,
							"Sharer mode deactivated successfully.",
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(context, MainTabbedActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
					finish();
				}

			}
		});

		// Uses OnCheckedChangeListener, so setChecked calls made in code fire it too. The refusal
		// branch's setChecked(false) re-enters this listener and runs the off branch: it
		// re-enables hotspotSwitch, writes "false" and turns tethering off.
		freeHotspotSwitch
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						if (isChecked) {
							SharedPreferences prefs = getSharedPreferences(
									"ConsumerPreference", MODE_PRIVATE);
							String consumerOnState = prefs.getString(
									"consumer_on", null);
							boolean isConsumerOn = false;
							if (consumerOnState != null) {
								if (consumerOnState.equals("true")) {
									isConsumerOn = true;
								}
							}
							if (isConsumerOn) {
								Toast.makeText(
										context,
										"Oops , you are still in valrovik user mode. Please switch off valrovik user mode to continue",
										Toast.LENGTH_LONG).show();
								freeHotspotSwitch.setChecked(false);
							} else {

								// Both boxes are disabled while the hotspot is being created, so
								// the user cannot start both modes. Only the open box is
								// re-enabled afterwards. hotspotSwitch stays disabled until the
								// open hotspot is turned off.
								hotspotSwitch.setEnabled(false);
								freeHotspotSwitch.setEnabled(false);
								AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {

									@Override
									protected Void doInBackground(
											Object... params) {
										// Creating the hotspot and committing the flag run on a
										// worker thread. Only onPostExecute touches the views.
										networkHandler
												.createOpenWifiHotspot();
										editor = getSharedPreferences(
												MY_PREFS_NAME, MODE_PRIVATE)
												.edit();
										editor.putString("openhotspot", "true");
										editor.commit();
										return null;
									}

									@Override
									protected void onPostExecute(Void none) {
										freeHotspotSwitch.setEnabled(true);
										Toast.makeText(context,
												"Open Hotspot Activated",
												Toast.LENGTH_SHORT).show();

									}
								};

								task.execute();
							}
						} else {
							hotspotSwitch.setEnabled(true);
							editor = getSharedPreferences(MY_PREFS_NAME,
									MODE_PRIVATE).edit();
							editor.putString("openhotspot", "false");
							editor.commit();
							networkHandler.setWifiTetheringEnabled(false);
							Toast.makeText(context, "Open Hotspot De-activated",
									Toast.LENGTH_SHORT).show();
						}

					}
				});

		// An "autoStart" launch starts sharing and closes the screen at once. providerReceiver
		// stays registered, because onDestroy releases only the session receiver.
		if (getIntent().hasExtra("autoStart")) {
			Log.d(TAG, "STARTING VALROVIK HOTSPOT");
			startValrovikHotspot();
			finish();
		}
	}

	/**
	 * Builds the whole screen in code rather than from a layout file. The views are chained top to
	 * bottom by BELOW rules on their ids: header, sharing box, "OR" label, open-hotspot box,
	 * invitation block, "Connected Sessions" title, "No Sessions" label. Changing an id here means
	 * changing every rule and findViewById that refers to it.
	 */
	private void createInitialView() {

		rootLayout = new RelativeLayout(this);
		// Forces left-to-right so the left margins and the RIGHT_OF chain stay as laid out when
		// the device uses a right-to-left language.
		rootLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		rootLayout.setLayoutParams(rlp);

		// Set TextView header
		TextView textViewHeader = new TextView(this);
		textViewHeader.setId(R.id.header);
		textViewHeader.setText("Valrovik Provider");
		textViewHeader.setTextColor(getResources().getColor(R.color.grey));
		textViewHeader.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		textViewHeader.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		RelativeLayout.LayoutParams textViewDesc = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		textViewDesc.topMargin = fromDp(10);
		textViewDesc.leftMargin = fromDp(10);
		textViewHeader.setLayoutParams(textViewDesc);
		rootLayout.addView(textViewHeader);

		list = new ListView(context);
		list.setId(R.id.listView1);
		RelativeLayout.LayoutParams listViewparbams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		list.setLayoutParams(listViewparbams);
		rootLayout.addView(list);

		// Set TextView connectingInfo:
		connectingInfo = new TextView(this);
		connectingInfo.setId(R.id.connectingInfotxt);
		connectingInfo.setText("");
		connectingInfo.setVisibility(View.GONE);
		connectingInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		RelativeLayout.LayoutParams connectingInfoLPARAMS = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		connectingInfoLPARAMS.topMargin = fromDp(12);
		connectingInfoLPARAMS.leftMargin = fromDp(30);
		connectingInfoLPARAMS.addRule(RelativeLayout.BELOW, R.id.header);

		connectingInfo.setLayoutParams(connectingInfoLPARAMS);
		rootLayout.addView(connectingInfo);

		// set the CheckBox valrovikSwitch
		hotspotSwitch = new CheckBox(this);
		hotspotSwitch.setId(R.id.valrovikSwitch);
		hotspotSwitch.setText("Check to enable wifi sharing");
		hotspotSwitch.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		hotspotSwitch
				.setTextColor(getResources().getColor(R.color.grey));

		RelativeLayout.LayoutParams hotspotSwitchParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		hotspotSwitchParams.addRule(RelativeLayout.BELOW, R.id.header);
		hotspotSwitchParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		hotspotSwitchParams.bottomMargin = fromDp(10);
		hotspotSwitchParams.leftMargin = fromDp(10);
		hotspotSwitchParams.topMargin = fromDp(20);
		hotspotSwitch.setLayoutParams(hotspotSwitchParams);
		rootLayout.addView(hotspotSwitch);

		TextView textOR = new TextView(this);
		// The open-hotspot box is placed BELOW this hard-coded id.
		textOR.setId(98765);
		textOR.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		textOR.setTextColor(getResources().getColor(R.color.grey_700));
		textOR.setText("OR");
		RelativeLayout.LayoutParams textLPARAMSOR = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		textLPARAMSOR.bottomMargin = fromDp(10);
		textLPARAMSOR.leftMargin = fromDp(110);
		textLPARAMSOR.addRule(RelativeLayout.BELOW, R.id.valrovikSwitch);

		textOR.setLayoutParams(textLPARAMSOR);
		rootLayout.addView(textOR);

		// set the CheckBox openSwitch
		freeHotspotSwitch = new CheckBox(this);
		freeHotspotSwitch.setText("Check to open a free promotional hotspot");
		freeHotspotSwitch.setId(R.id.openSwitch);
		freeHotspotSwitch
				.setTextColor(getResources().getColor(R.color.grey));

		freeHotspotSwitch.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

		RelativeLayout.LayoutParams freeHotspotSwitchParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		freeHotspotSwitchParams
		.addRule(RelativeLayout.BELOW, 98765);
		freeHotspotSwitchParams
				.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		freeHotspotSwitchParams.leftMargin = fromDp(10);
		freeHotspotSwitchParams.bottomMargin = fromDp(20);
		freeHotspotSwitch.setLayoutParams(freeHotspotSwitchParams);
		rootLayout.addView(freeHotspotSwitch);

		refererLayout = new RelativeLayout(this);
		// The "Connected Sessions" title is placed BELOW this container id. All the invitation
		// views are children of this container.
		refererLayout.setId(112233221);

		RelativeLayout.LayoutParams refererBoxLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		refererBoxLayout.addRule(RelativeLayout.BELOW, R.id.openSwitch);
		refererLayout.setLayoutParams(refererBoxLayout);

		ImageView refererLayout1ImageView = new ImageView(this);
		refererLayout1ImageView.setId(13123131);
		refererLayout1ImageView.setImageResource(R.drawable.background_gradie);
		RelativeLayout.LayoutParams refererLayout1ImageViewLPARAMS = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, fromDp(1));
		refererLayout1ImageViewLPARAMS.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		refererLayout1ImageViewLPARAMS.leftMargin = fromDp(20);
		refererLayout1ImageViewLPARAMS.rightMargin = fromDp(20);
		refererLayout1ImageView
				.setLayoutParams(refererLayout1ImageViewLPARAMS);
		refererLayout.addView(refererLayout1ImageView);

		TextView txtRefererHeader = new TextView(this);
		// The country-code box, the mobile field, the contact-book icon and the submit icon are
		// all placed BELOW this header id.
		txtRefererHeader.setId(92345343);
		txtRefererHeader.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		txtRefererHeader.setTextColor(getResources()
				.getColor(R.color.light_blue2));
		txtRefererHeader.setText("Invite another to use valrovik and get rewarded");
		RelativeLayout.LayoutParams txtRefererHeaderLPARAMS = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		txtRefererHeaderLPARAMS.topMargin = fromDp(10);
		txtRefererHeaderLPARAMS.bottomMargin = fromDp(3);
		txtRefererHeaderLPARAMS.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		txtRefererHeaderLPARAMS.addRule(RelativeLayout.CENTER_HORIZONTAL);
		txtRefererHeader.setLayoutParams(txtRefererHeaderLPARAMS);
		refererLayout.addView(txtRefererHeader);

		refererCountryCode = new AutoCompleteTextView(this);
		refererCountryCode.setId(R.id.refererCountryCode);
		refererCountryCode.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		refererCountryCode.setHint("CC");
		// Pre-filled from the SIM's country; the result is "" when the SIM country matches no
		// table entry.
		refererCountryCode.setText(getCountryZipCode());
		refererCountryCode.setMaxLines(1);
		refererCountryCode.setGravity(Gravity.CENTER_HORIZONTAL);

		// Caps the code at 4 characters. The invitation check later requires it to be digits only.
		refererCountryCode.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		refererCountryCode.setInputType(InputType.TYPE_CLASS_PHONE);
		RelativeLayout.LayoutParams refererCountryCodeLPARAM = new RelativeLayout.LayoutParams(
				fromDp(80), RelativeLayout.LayoutParams.WRAP_CONTENT);
		refererCountryCodeLPARAM.addRule(RelativeLayout.CENTER_VERTICAL);
		refererCountryCodeLPARAM.leftMargin = fromDp(10);

		refererCountryCodeLPARAM.addRule(RelativeLayout.BELOW, 92345343);
		refererCountryCode.setLayoutParams(refererCountryCodeLPARAM);
		refererLayout.addView(refererCountryCode);

		// onResume sets this field's input type to TYPE_NULL, so it opens no keyboard by itself. A
		// tap switches it to numeric input and forces the keyboard open.
		refererCountryCode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				refererCountryCode.setInputType(InputType.TYPE_CLASS_NUMBER);
				refererCountryCode.requestFocus();
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(refererCountryCode, InputMethodManager.SHOW_FORCED);
			}
		});

		final String countryCodes[] = getResources().getStringArray(
				R.array.countryCodes);

		// Suggests full table entries after one typed character (threshold 1). The item-click
		// handler then cuts the chosen entry down to its code part.
		ArrayAdapter adapter = new ArrayAdapter<String>(this,
				R.layout.valrovik_simple_text_view, countryCodes);
		refererCountryCode.setAdapter(adapter);
		refererCountryCode.setThreshold(1);
		refererCountryCode.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, int pos,
					long id) {
				Toast.makeText(context, " selected", Toast.LENGTH_LONG).show();
				// Entries look like "<code>,<ISO>"; keep only the code
				String countryZipCode = refererCountryCode
						.getText().toString().split(",")[0];
				refererCountryCode
						.setText(countryZipCode);
			}
		});

		refererMobile = new EditText(this);
		// The same hard-coded id is used by findViewById in onCreate, the contact icon's RIGHT_OF
		// rule and the lower separator's BELOW rule.
		refererMobile.setId(199999);
		refererMobile.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		refererMobile.setHint("123 2323 123");
		refererMobile.setMaxLines(1);
		// Allows at most 15 characters, which covers the longest phone number without its country
		// code.
		refererMobile.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15) });
		refererMobile.setInputType(InputType.TYPE_CLASS_PHONE);
		RelativeLayout.LayoutParams refererMobileLPARAM = new RelativeLayout.LayoutParams(
				fromDp(180), RelativeLayout.LayoutParams.WRAP_CONTENT);
		refererMobileLPARAM.addRule(RelativeLayout.CENTER_VERTICAL);
		refererMobileLPARAM.addRule(RelativeLayout.BELOW, 92345343);
		refererMobileLPARAM.addRule(RelativeLayout.RIGHT_OF,
				R.id.refererCountryCode);
		refererMobile.setLayoutParams(refererMobileLPARAM);
		refererLayout.addView(refererMobile);

		contactBook = new ImageView(this);
		// The submit icon is placed RIGHT_OF this id, which puts it after the contact-book icon.
		contactBook.setId(2999991);

		contactBook.setBackground(getResources().getDrawable(
				R.drawable.book_add));
		contactBook.setClickable(true);
		RelativeLayout.LayoutParams contactBook_LPARAMS = new RelativeLayout.LayoutParams(
				fromDp(25), fromDp(25));
		contactBook_LPARAMS.addRule(RelativeLayout.RIGHT_OF, 199999);
		contactBook_LPARAMS.topMargin = fromDp(10);
		contactBook_LPARAMS.leftMargin = fromDp(5);
		contactBook_LPARAMS.addRule(RelativeLayout.BELOW, 92345343);
		contactBook.setLayoutParams(contactBook_LPARAMS);
		refererLayout.addView(contactBook);

		refererSubmit = new ImageView(this);
		refererSubmit.setId(299999);

		refererSubmit.setBackground(getResources().getDrawable(
				R.drawable.success_next_button));
		refererSubmit.setClickable(true);
		RelativeLayout.LayoutParams refererSubmit_LPARAMS = new RelativeLayout.LayoutParams(
				fromDp(25), fromDp(25));
		refererSubmit_LPARAMS.addRule(RelativeLayout.RIGHT_OF, 2999991);
		refererSubmit_LPARAMS.topMargin = fromDp(10);
		refererSubmit_LPARAMS.leftMargin = fromDp(5);
		refererSubmit_LPARAMS.addRule(RelativeLayout.BELOW, 92345343);
		refererSubmit.setLayoutParams(refererSubmit_LPARAMS);
		refererLayout.addView(refererSubmit);

		ImageView refererLayout2ImageView = new ImageView(this);
		refererLayout2ImageView.setId(131231312);
		refererLayout2ImageView.setImageResource(R.drawable.background_gradie);
		RelativeLayout.LayoutParams refererLayout2ImageViewLPARAMS = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, fromDp(1));
		refererLayout2ImageViewLPARAMS.addRule(RelativeLayout.BELOW, 199999);
		refererLayout2ImageViewLPARAMS.leftMargin = fromDp(20);
		refererLayout2ImageViewLPARAMS.rightMargin = fromDp(20);
		refererLayout2ImageViewLPARAMS.topMargin = fromDp(10);
		refererLayout2ImageView
				.setLayoutParams(refererLayout2ImageViewLPARAMS);
		refererLayout.addView(refererLayout2ImageView);

		rootLayout.addView(refererLayout);

		// Set TextView txtCurrentSess:
		TextView txtCurrentSess = new TextView(this);
		txtCurrentSess.setId(R.id.txtCurrentSess);
		txtCurrentSess.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		txtCurrentSess.setTextColor(getResources()
				.getColor(R.color.light_blue2));
		txtCurrentSess.setText("Connected Sessions");
		RelativeLayout.LayoutParams txtCurrentSessLPARAMS = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		txtCurrentSessLPARAMS.topMargin = fromDp(15);
		txtCurrentSessLPARAMS.leftMargin = fromDp(10);
		txtCurrentSessLPARAMS.addRule(RelativeLayout.BELOW, 112233221);
		txtCurrentSess.setLayoutParams(txtCurrentSessLPARAMS);
		rootLayout.addView(txtCurrentSess);

		txtNotConnected = new TextView(this);
		txtNotConnected.setId(R.id.txtNotConnected);
		txtNotConnected.setTextColor(Color.parseColor("#cec8c8"));
		txtNotConnected.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		txtNotConnected.setText("No Sessions");
		RelativeLayout.LayoutParams txtNotConnectedLPARAMS = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		txtNotConnectedLPARAMS.topMargin = fromDp(30);
		txtNotConnectedLPARAMS.addRule(RelativeLayout.BELOW,
				R.id.txtCurrentSess);
		txtNotConnectedLPARAMS.addRule(RelativeLayout.CENTER_HORIZONTAL);
		txtNotConnected.setLayoutParams(txtNotConnectedLPARAMS);
		rootLayout.addView(txtNotConnected);

		// rootLayout stays the content view for the whole life of the activity. updateSessionView
		// only swaps children inside it.
		setContentView(rootLayout);

	}

	/**
	 * Runs on the "started_bluetooth" message. It allows the sharing box to be toggled and keeps
	 * the open-hotspot box disabled.
	 */
	private void switchToStandBy() {
		connectingInfo.setText("");
		freeHotspotSwitch.setEnabled(false);
		hotspotSwitch.setEnabled(true);

	}

	/**
	 * Set false only when startValrovikHotspot finds used data at or above the limit.
	 * switchOffHotspot resets it to true, so the next start checks again.
	 */
	private boolean dataAvailable = true;

	/**
	 * Stops sharing in a fixed order: clear the flag, reset the data check, update the boxes, stop
	 * the service, save the state, turn off tethering, drop both receivers (which also empties the
	 * session list), and report the reason. setChecked(false) does not fire hotspotSwitch's click
	 * listener. After this no provider broadcasts reach the screen until registerReceivers runs
	 * again.
	 */
	public void switchOffHotspot(ProviderStatus status) {

		editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
		editor.putString("wifyerhotspot", "false");
		editor.commit();
		dataAvailable = true;
		try {
			hotspotSwitch.setChecked(false);
			hotspotSwitch.setEnabled(true);
			connectingInfo.setText("Valrovik Sharer Disable");
			freeHotspotSwitch.setEnabled(true);

			// Kept in its own try block, so a failing stopService does not skip turning off
			// tethering or reporting to the server.
			try {
				context.stopService(new Intent(context,
						ProviderBackgroundService.class));
			} catch (Exception Ef) {
				Log.e(TAG, "De activating failed 1.");
			}
			confModel.saveProviderHotspotState(false);
			networkHandler.setWifiTetheringEnabled(false);
			unRegisterReceivers();
			sendProviderOffReason(status);

		} catch (Exception eX) {
			Log.e(TAG, "De activating failed.");
		}
	}

	// Reads the hotspot state through the hidden isWifiApEnabled method
	public static boolean isSharingWiFi(final WifiManager manager) {
		// Any failure counts as not sharing, and so does a null result, because unboxing it throws
		// inside the try.
		try {
			final Method method = manager.getClass().getDeclaredMethod(
					"isWifiApEnabled");
			method.setAccessible(true);
			return (Boolean) method.invoke(manager);
		} catch (final Throwable ignored) {
		}
		return false;
	}

	/**
	 * Saves subscriber type "0" and turns off tethering through a new NetworkUtil. Unlike
	 * switchOffHotspot, it does not touch the "wifyerhotspot" flag, the background service or the
	 * receivers.
	 */
	public void becomeConsumer(View view) {
		// should switch to consumer mode
		confModel.saveSubscriberType("0");
		(new NetworkUtil(context)).setWifiTetheringEnabled(false);
		Toast.makeText(context, "You choose to become consumer",
				Toast.LENGTH_LONG).show();
		Log.i(TAG, "Selected : consumer");

		Intent intent = new Intent(context, MainTabbedActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		finish();

	}

	/**
	 * Converts dp to pixels and drops any fraction. At density 2.0, fromDp(10) is 20 px; at
	 * density 1.5, fromDp(1) is 1.5, stored as 1.
	 */
	private int fromDp(int dp) {
		return (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				dp, getResources().getDisplayMetrics());
	}

	/**
	 * Rebuilds the consumer list from scratch on every call, with one 60 dp row per map entry. The
	 * rows follow the HashMap's iteration order, which is not fixed, so the order can change
	 * between updates. An empty map shows the "No Sessions" label instead.
	 */
	public void updateSessionView(HashMap<String, User> consumers) {
		this.viewIdCounter = 1;

		// Removes the list from the last call before a new scroll view is made. Otherwise each
		// update would stack another list on the screen.
		rootLayout.removeView(scrollView1);

		scrollView1 = new ScrollView(this);

		Log.i(TAG,
				"consumers.1232132 : cosumer : " + consumers.isEmpty() + "");

		if (!consumers.isEmpty()) {
			Log.i(TAG, "consumers.1232132 : ");
			rootLayout.removeView(txtNotConnected);
			Log.i(TAG, "consumers. qqqq");
			scrollView1.removeAllViews();
			scrollView1.setId(R.id.scrollView1);

			Log.i(TAG, "consuy : " + consumers.isEmpty() + "consumer : "
					+ consumers);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.BELOW, R.id.txtCurrentSess);
			layoutParams.topMargin = fromDp(20);
			layoutParams.bottomMargin = fromDp(5);
			scrollView1.setLayoutParams(layoutParams);

			/** -----------------------------Relative Layout---------------------------------- **/
			childRelLayout = new RelativeLayout(this);
			childRelLayout.setId(R.id.childRelLayout);
			RelativeLayout.LayoutParams layoutParamsrelLayout = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			childRelLayout.setLayoutParams(layoutParamsrelLayout);

			// Each row takes id k and its children take k+1, k+2 and k+3. For the first row that
			// is 1, 2, 3, 4; for the second it is 2, 3, 4, 5. The ids overlap across rows, but a
			// RelativeLayout resolves rules only among its own children. So a row's BELOW rule
			// finds the previous row, and a child's rule finds its siblings.
			for (String email : consumers.keySet()) {
				User consumer = consumers.get(email);
				Log.i(TAG, "consumer email : " + email);

				// Create Relative Layout
				userInfoLayout = new RelativeLayout(this);
				userInfoLayout.setId(0 + viewIdCounter);
				RelativeLayout.LayoutParams peopleBoxLayout = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, fromDp(60));

				peopleBoxLayout.leftMargin = fromDp(8);
				peopleBoxLayout.rightMargin = fromDp(8);
				peopleBoxLayout.topMargin = fromDp(10);
				if (!initialView) {
					Log.i(TAG, "initialView : " + email);
					peopleBoxLayout.addRule(RelativeLayout.BELOW, (0
							+ viewIdCounter - 1));
				}

				userInfoLayout.setLayoutParams(peopleBoxLayout);

				// Add a profile ImageView:
				ImageView imageViewProfile = new ImageView(context);
				imageViewProfile.setId(1 + viewIdCounter);
				// A user with no profile picture gets the default image as the view's background
				// instead.
				if (consumer.getProfilePicture() != null) {
					imageViewProfile.setImageBitmap(consumer
							.getProfilePicture());
				} else {
					imageViewProfile.setBackground(getResources().getDrawable(
							R.drawable.user_default_image));
				}

				RelativeLayout.LayoutParams imageViewProfileLPARAMS = new RelativeLayout.LayoutParams(
						fromDp(50),
						RelativeLayout.LayoutParams.MATCH_PARENT);
				imageViewProfileLPARAMS.topMargin = fromDp(2);
				imageViewProfileLPARAMS.rightMargin = fromDp(5);

				imageViewProfileLPARAMS
						.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				imageViewProfileLPARAMS.leftMargin = fromDp(2);
				imageViewProfile.setLayoutParams(imageViewProfileLPARAMS);
				userInfoLayout.addView(imageViewProfile);

				// Set TextView NAME
				TextView textViewName = new TextView(this);
				textViewName.setId(2 + viewIdCounter);
				textViewName.setText(consumer.getNickname());
				textViewName.setTextColor(this.getResources().getColor(
						R.color.cyan_800));
				textViewName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
				RelativeLayout.LayoutParams textViewNameLPARAMS = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				textViewNameLPARAMS.addRule(RelativeLayout.RIGHT_OF,
						1 + viewIdCounter);
				textViewNameLPARAMS.topMargin = fromDp(2);
				textViewName.setLayoutParams(textViewNameLPARAMS);
				userInfoLayout.addView(textViewName);

				// Set TextView USAGE STATUS
				TextView usageData = new TextView(this);
				usageData.setId(3 + viewIdCounter);
				long duration = (new Date().getTime() - consumer
						.getConnectedTime()) / 1000 / 60;
				if (duration > 1) {
				} else {
				}
				// Shows the consumer's usage through readableFileSize, and the time since
				// getConnectedTime in seconds through timeConversion. A consumer who connected
				// 90000 ms ago is passed 90.
				usageData
						.setText("Provided data : "
								+ ValidationComponent.readableFileSize(consumer
										.getUsage())
								+ "\nDuration : "
								+ ValidationComponent
										.timeConversion((new Date().getTime() - consumer
												.getConnectedTime()) / 1000));
				usageData.setTextColor(Color.parseColor("#FFA22D"));
				usageData.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

				RelativeLayout.LayoutParams usageDataLPARAMS = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				usageDataLPARAMS.addRule(RelativeLayout.RIGHT_OF,
						1 + viewIdCounter);
				usageDataLPARAMS.addRule(RelativeLayout.BELOW, 2 + viewIdCounter);
				usageData.setLayoutParams(usageDataLPARAMS);
				userInfoLayout.addView(usageData);

				// Add ImageView line after each object added
				ImageView imageViewLine = new ImageView(this);
				// Every row's separator uses the same resource id. This is harmless, because each
				// separator's only sibling rule is its BELOW rule to its own row's usage text.
				imageViewLine.setId(R.id.imageViewLine);
				imageViewLine
						.setImageResource(R.drawable.background_gradie);
				RelativeLayout.LayoutParams imageViewLineLPARAMS = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						fromDp(1));
				imageViewLineLPARAMS.topMargin = fromDp(20);
				imageViewLineLPARAMS.bottomMargin = fromDp(20);

				imageViewLineLPARAMS.addRule(RelativeLayout.BELOW,
						3 + viewIdCounter);
				imageViewLine.setLayoutParams(imageViewLineLPARAMS);
				userInfoLayout.addView(imageViewLine);

				childRelLayout.addView(userInfoLayout);

				initialView = false;
				viewIdCounter++;
			}

			// The scroll view holds a single child, childRelLayout, which holds all the rows. It
			// is attached under "Connected Sessions" only after every row is built.
			scrollView1.addView(childRelLayout);
			rootLayout.addView(scrollView1);

		}

		else {
			// The scroll view here is the new empty one made above; the visible list was already
			// removed at the top of the method. The "No Sessions" label is then replaced with a
			// fresh bold serif copy.
			scrollView1.removeAllViews();
			rootLayout.removeView(scrollView1);

			rootLayout.removeView(txtNotConnected);
			txtNotConnected = new TextView(this);
			txtNotConnected.setId(R.id.txtNotConnected);
			txtNotConnected.setTypeface(Typeface.SERIF, Typeface.BOLD);
			txtNotConnected.setTextColor(Color.parseColor("#cec8c8"));
			txtNotConnected.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
			txtNotConnected.setText("No Sessions");
			RelativeLayout.LayoutParams txtNotConnectedLPARAMS = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			txtNotConnectedLPARAMS.topMargin = fromDp(30);
			txtNotConnectedLPARAMS.addRule(RelativeLayout.BELOW,
					R.id.txtCurrentSess);
			txtNotConnectedLPARAMS.addRule(RelativeLayout.ABOVE,
					199999);
			txtNotConnectedLPARAMS
					.addRule(RelativeLayout.CENTER_HORIZONTAL);
			txtNotConnected.setLayoutParams(txtNotConnectedLPARAMS);
			rootLayout.addView(txtNotConnected);

			setContentView(rootLayout);

		}

	}

	/**
	 * Writes "true" to the sharing flag before knowing whether the start will work, and disables
	 * both boxes until a broadcast or an error path enables them again. The used-data check comes
	 * first. Then mobile data is turned on if needed. Only when mobile data reports on is the
	 * background service asked to "switch_on_hotspot".
	 */
	public void startValrovikHotspot() {
		hotspotStarted = false;
		hotspotSwitch.setEnabled(false);
		freeHotspotSwitch.setEnabled(false);
		editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
		editor.putString("wifyerhotspot", "true");
		editor.commit();
		switchOn = true;
		connectingInfo.setText("");
		Log.i(TAG, "Activating Sharer");
		Toast.makeText(context, "Sharer mode activating. Please wait.",
				Toast.LENGTH_SHORT).show();

		/** Check data availabilty **/

		Subscriber subscriber = (new SubscriberManager(context))
				.getSubscriber();
		Log.i(TAG, "subscriber.getDataLimit() " + subscriber.getDataLimit());
		// The limit check runs only when both the limit and the used amount are non-empty. Limit
		// "500" with used "200" leaves 300 and continues; used "500" leaves 0 and blocks the
		// start. A non-numeric value makes Long.valueOf throw NumberFormatException, and nothing
		// here catches it.
		if ((subscriber.getDataLimit() != null)
				&& !subscriber.getDataLimit().equals("")) {
			Long dataLimit = Long.valueOf(subscriber.getDataLimit());
			Log.i(TAG, "subscriber.getDataLimit() " + subscriber.getUsedData());
			if ((subscriber.getUsedData() != null)
					&& !subscriber.getUsedData().equals("")) {
				Long availableData = Long.valueOf(subscriber.getDataLimit())
						- Long.valueOf(subscriber.getUsedData());
				Log.i(TAG, "availableData :: " + availableData);
				if (availableData <= 0) {
					dataAvailable = false;
				}
			}
		}
		if (dataAvailable) {
			// If mobile data cannot be turned on from code, the flag and both boxes are reset and
			// a dialog offers the system data-usage settings screen. The later isMobileDataOn
			// check then fails, so no service is started.
			if (!networkHandler.isMobileDataOn()) {
				try {
					networkHandler.setMobileDataEnabled(context, true);
				} catch (DataEnableException e) {
					editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE)
							.edit();
					editor.putString("wifyerhotspot", "false");
					editor.commit();
					hotspotSwitch.setChecked(false);
					hotspotSwitch.setEnabled(true);
					freeHotspotSwitch.setEnabled(true);
					new AlertDialog.Builder(this)
							.setTitle("Switch on mobile data")
							.setMessage(
									"You should switch on your mobile data before continue.")
							.setPositiveButton("Switch on",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent();
											intent.setComponent(new ComponentName(
													"com.android.settings",
													"com.android.settings.Settings$DataUsageSummaryActivity"));
											startActivity(intent);

										}
									})
							.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Do nothing

										}
									}).setIcon(android.R.drawable.ic_dialog_alert).show();

				}
			}
			boolean locationEnable = true;
			// Checked again after the enable attempt. If mobile data is still reported off here,
			// the service is not started and nothing else is done.
			if (networkHandler.isMobileDataOn() && locationEnable) {

				hotspotSwitch.setChecked(true);
				connectingInfo.setText("");
				Intent intent = new Intent(context,
						ProviderBackgroundService.class);
				intent.putExtra("provider_act", "switch_on_hotspot");
				startService(intent);

			}
		} else {
			// The data limit blocked the start. switchOffHotspot clears the flag and the switches,
			// and sets dataAvailable back to true so the next start checks again.
			hotspotStarted = true;
			switchOffHotspot(ProviderStatus.UNKNOWN);
			Toast.makeText(
					context,
					"Yikes! Your daily data limit has exceeded.\nTo change, goto 'Sharer Preferences'",
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Draws an opaque oval, then paints the bitmap with SRC_IN, which keeps its pixels only where
	 * the oval is. The result is a circular crop, with transparent corners, the same size as the
	 * input. The input bitmap is recycled, so callers must not use it afterwards. Any exception,
	 * such as a null input, returns null.
	 */
	private Bitmap getCircleBitmap(Bitmap bitmap) {
		final Bitmap output;
		try {
			output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
					Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(output);

			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight());
			final RectF rectF = new RectF(rect);

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(Color.RED);
			canvas.drawOval(rectF, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);

			bitmap.recycle();
		} catch (Exception iex) {
			iex.printStackTrace();
			return null;
		}
		return output;
	}

	/**
	 * Sends the user to the home screen instead of finishing, so the activity and its registered
	 * receivers stay alive in the background.
	 */
	@Override
	public void onBackPressed() {
		Intent setIntent = new Intent();
		setIntent.setAction(Intent.ACTION_MAIN);
		setIntent.addCategory(Intent.CATEGORY_HOME);
		startActivity(setIntent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the list receiver is released: after autoStart or becomeConsumer no other screen
		// may be left, and providerReceiver still stops sharing on "data_expired".
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				providerSessionReceiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the input type on every resume, so the keyboard does not pop up for the
		// country-code field. Tapping the field sets numeric input again.
		refererCountryCode.setInputType(InputType.TYPE_NULL);
		Log.i(TAG, "onResume");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onStop");

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i(TAG, "onRestart");

	}

	/**
	 * Listens for two actions: "custom-receiver-provider-session" goes to providerSessionReceiver,
	 * and "custom-receiver-provider" goes to providerReceiver. The callers in onCreate and the
	 * sharing-box click call unRegisterReceivers first, so each receiver is registered only once.
	 */
	public void registerReceivers() {
		try {
			LocalBroadcastManager.getInstance(context)
					.registerReceiver(providerSessionReceiver,
							new IntentFilter("custom-receiver-provider-session"));
			LocalBroadcastManager.getInstance(context).registerReceiver(
					providerReceiver,
					new IntentFilter("custom-receiver-provider"));

		} catch (Exception eX) {
			Log.i(TAG,
					"providerSessionReceiver, providerReceiver already registered : "
							+ eX.getMessage());
		}
	}

	/**
	 * Maps "provider_msg" values to UI changes. An activation failure and an expired quota both
	 * end sharing through switchOffHotspot, with reasons UNKNOWN and DATA_LIMIT_EXCEED. Any value
	 * not listed is ignored. Senders must include the extra, because a switch on a null String
	 * throws NullPointerException.
	 */
	private BroadcastReceiver providerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			Intent sess_intent = new Intent(context, MainTabbedActivity.class);
			sess_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			sess_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			String message = intent.getStringExtra("provider_msg");
			Log.i(TAG, "got provider receiver message :- " + message);
			switch (message) {
			case "hotspot_activated":
				Log.i(TAG, "Activated Bluetooth Server. 2");
				// Only the sharing box is re-enabled. The open-hotspot box stays disabled while
				// sharing runs.
				hotspotSwitch.setEnabled(true);
				hotspotStarted = true;
				connectingInfo.setText("");
				Toast.makeText(context, "Sharer activated successfully",
						Toast.LENGTH_SHORT).show();

				break;
			case "hotspot_failed":
				Toast.makeText(context, "Sharer activating failed. Please retry.", Toast.LENGTH_SHORT)
						.show();
				switchOffHotspot(ProviderStatus.UNKNOWN);
				break;

			case "data_expired":
				Log.i(TAG, "Data limit reached");
				Toast.makeText(context, "Your data quota exceeded or expired",
						Toast.LENGTH_SHORT).show();
				switchOffHotspot(ProviderStatus.DATA_LIMIT_EXCEED);
				break;
			case "data_off":
				Toast.makeText(context, "Your internet connection failed",
						Toast.LENGTH_SHORT).show();
				// Lost connectivity clears the consumer list but leaves sharing, the flag and the
				// receivers as they are.
				updateSessionView(new HashMap<String, User>());

				break;

			case "consumer_disconnected":
				break;
			// Only logged here. The list itself is redrawn when providerSessionReceiver gets its
			// own "consumer_connected" message.
			case "consumer_connected":
				Log.i(TAG,
						"Consumer connected : "
								+ intent.getStringExtra("consumer_email"));

				break;
			case "started_bluetooth":
				Log.i(TAG, "Activated Bluetooth Server. 1");
				switchToStandBy();
				break;

			}

		}
	};
	/**
	 * Connect, disconnect and usage messages all redraw the list from the "consumers" extra, a
	 * serialized HashMap from email to User. Senders must include that extra: a null map fails on
	 * the isEmpty() call in updateSessionView.
	 */
	public BroadcastReceiver providerSessionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("provider_msg");
			Log.i(TAG, "Got provider session receiver message: " + message);
			HashMap<String, User> consumers = null;

			switch (message) {
			case "consumer_connected":
				consumers = (HashMap<String, User>) intent
						.getSerializableExtra("consumers");
				updateSessionView(consumers);
				break;
			case "consumer_disconnected":
				consumers = (HashMap<String, User>) intent
						.getSerializableExtra("consumers");
				updateSessionView(consumers);

				break;

			case "consumer_usage_data":
				consumers = (HashMap<String, User>) intent
						.getSerializableExtra("consumers");
				updateSessionView(consumers);

				break;
			default:
				Log.i(TAG, "unhandle event received " + message);
			}
		}
	};

	/**
	 * Also empties the consumer list, because nothing will update it while the receivers are off.
	 * Any exception is only logged, so the list is not cleared if unregistering throws.
	 */
	private void unRegisterReceivers() {
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					providerSessionReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					providerReceiver);
			updateSessionView(new HashMap<String, User>());
		} catch (Exception eX) {
			Log.i(TAG,
					"providerSessionReceiver, providerReceiver not registered : "
							+ eX.getMessage());
		}
	}

	/**
	 * Compares the SIM's upper-cased ISO country with the second comma-separated field of each
	 * countryCodes entry, and returns the first field of the first match. For example, SIM "in"
	 * becomes "IN", which would match an entry "91,IN" and return "91". With no SIM country, or no
	 * match, it returns "". Every entry must contain a comma, or g[1] throws.
	 */
	public String getCountryZipCode() {
		String CountryZipCode = "";
		TelephonyManager manager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		String countryID = manager.getSimCountryIso().toUpperCase();
		String[] rl = this.getResources().getStringArray(R.array.countryCodes);
		for (int i = 0; i < rl.length; i++) {
			String[] g = rl[i].split(",");
			if (g[1].trim().equals(countryID.trim())) {
				CountryZipCode = g[0];
				break;
			}
		}
		return CountryZipCode;
	}

	/**
	 * Reads every phone row as a display name and number, and appends the number to that name's
	 * list, so duplicate numbers are kept. contactMap must be set before the call. On an empty
	 * cursor moveToFirst fails, but the do-while still runs once. getString then throws
	 * CursorIndexOutOfBoundsException, which is caught, and the map stays empty.
	 */
	private void loadContacts() {
		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String[] projection = { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER };

		Cursor people = getContentResolver().query(uri, projection, null, null,
				null);

		int indexName = people
				.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		int indexNumber = people
				.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

		people.moveToFirst();
		do {
			try {
				String name = people.getString(indexName);
				String number = people.getString(indexNumber);
				// A row without a display name cannot be listed by name.
				if (name == null) {
					// In a do-while, continue jumps to the moveToNext() test, so skipping a
					// nameless row still moves the cursor on.
					continue;
				}
				List<String> contactList = contactMap.get(name);
				if (contactList == null) {
					contactList = new ArrayList<String>();
					contactMap.put(name, contactList);
				}
				contactList.add(number);
			} catch (CursorIndexOutOfBoundsException e) {
				Log.e(TAG, "contact exception :" + e.getMessage());
			}
		} while (people.moveToNext());
		people.close();
	}

	/**
	 * Returns the code of the first table entry that the number starts with, in array order, or ""
	 * when none does. A shorter code listed earlier wins over a longer code that shares its start.
	 * The match uses the trimmed code, but the returned value is untrimmed.
	 */
	private String returnCountryCode(String refererMobile) {
		String[] rl = this.getResources().getStringArray(R.array.countryCodes);
		String countryCode = "";
		for (int i = 0; i < rl.length; i++) {
			String[] g = rl[i].split(",");
			if (refererMobile.startsWith(g[0].trim())) {
				countryCode = g[0];
				break;
			}
		}
		return countryCode;
	}
	/**
	 * Builds the off report: the device's Bluetooth address, provider flag "1", status "0", and a
	 * reason string taken from the status enum. A worker thread PUTs it to base_url +
	 * "/rest/subscriber/" + the subscriber email, with 15000 as the timeout argument. The reply is
	 * parsed only to be logged; fetch and JSON errors are printed, and the UI is not told.
	 */
	private void sendProviderOffReason(final ProviderStatus status) {
		final JSONObject sendData = new JSONObject();
		try {
			sendData.put("bluetooth_mac",
					BluetoothAdapter.getDefaultAdapter().getAddress());
			sendData.put("is_provider", "1");
			sendData.put("status", "0");
			switch (status) {
			case DATA_LIMIT_EXCEED:
				sendData.put("reason", "data_limit_exceed");

				break;
			case FORCED_CLOSE:
				sendData.put("reason", "forced_closed");
				break;
			case SWITCH_OFF:
				sendData.put("reason", "switch_off");
				break;
			case UNKNOWN:
				sendData.put("reason", "unknown");

				break;
			}
		} catch (JSONException e2) {
			e2.printStackTrace();
		}

		// The network call runs off the main thread, because it is started from switchOffHotspot,
		// which runs on the UI thread.
		AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {

			@Override
			protected Void doInBackground(Object... params) {
				try {
					String uri = context.getString(R.string.base_url)
							+ "/rest/subscriber/"
							+ subscriberManager.getSubscriber().getEmail();
					Log.i(TAG, "Get Provider data uri : " + uri);
					RestClient restClient = new RestClient(context);
					String result = restClient.execute(uri, RequestMethod.PUT,
							sendData, 15000);
					JSONObject jsonObject = new JSONObject(result);
					Log.i(TAG, "Get Provider data jsonObject : " + jsonObject);

				} catch (BadFetchError e1) {
					e1.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		task.execute();
	}
}
