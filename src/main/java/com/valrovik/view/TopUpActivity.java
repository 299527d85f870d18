/*
 * Lets the user pick one of up to three data packages, apply referral credit and pay, building the
 * whole screen in code from package JSON supplied by PackageManager. onCreate and onResume call
 * addView to draw the screen, and getReferralData fetches the credit balance in the background and
 * calls addView again once it arrives. The pay button leads through payFromPayPal, which checks
 * the referral code, to startPayPalPayment, which stores the chosen package and the discounted
 * price in fields. It then either finishes a free purchase or opens a dialog to pay by PayPal or
 * by card. Both payment activities report back in onActivityResult, which hands the transaction id
 * to postProcessAfterPayment to record the deduction, update the local package and post the
 * payment. Those fields must be set by startPayPalPayment before getThingToBuy or
 * postProcessAfterPayment read them.
 */
package com.valrovik.view;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.valrovik.R;
import com.valrovik.domain.Subscriber;
import com.valrovik.model.PackageManager;
import com.valrovik.model.ReferrerModel;
import com.valrovik.model.SubscriberManager;
import com.valrovik.rest.BadFetchError;
import com.valrovik.rest.RequestMethod;
import com.valrovik.rest.RestClient;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopUpActivity extends Activity{
	/**
	 * Built by addView; each button's id is a package's pkg_id, so the checked id identifies the
	 * chosen package.
	 */
	RadioGroup myRadioGroup;
	TextView dataPackageName , dataPackageExpire;
	private RelativeLayout relativeLayoutPayment;
	 RadioGroup rg;
	private Context context;
	/**
	 * Package list read once in onCreate; null makes addView show the "not available" message
	 * instead of the choices.
	 */
	JSONArray packages;
	private PackageManager packageManager;
	private static final String TAG = "TopUpActivity";
	private ProgressDialog dialogLoading;
	/**
	 * The first three entries of packages, by index; addView and startPayPalPayment read all
	 * three, and a null one throws inside their try blocks.
	 */
	JSONObject package1_data, package2_data , package3_data;
	private TextView payPalTxt ,reffer_amount;
    /**
     * Price left to pay after credit, as a string; set by startPayPalPayment and read by
     * getThingToBuy and the payment POST. The value "0" selects the free path.
     */
    private String packagePrice;
    Boolean returnToSetting = false ;
   SubscriberManager subscriberManager;
   /**
    * Set from the background referral fetch; null, before the fetch or after it fails, is treated
    * as "0" by addView and payFromPayPal.
    */
   private String referral_price,referral_code;
   ReferrerModel referrerModel;
   /**
    * Credit amount sent in the deduction request; stays "0" until startPayPalPayment applies
    * credit.
    */
   String redeemAmount = "0";
   EditText reffer_code;
   /**
    * Copied from the chosen package's JSON by startPayPalPayment and sent on by
    * postProcessAfterPayment, so they hold the last package the user tried to buy.
    */
   String selectedPackageDuration;
   String selectedPkgData;
   String selectedPkgId;
   /**
    * Request codes let onActivityResult tell the PayPal result apart from the card-payment result.
    */
   private static final int REQUEST_CODE_PAYMENT = 1;
   private static final int REQUEST_CODE_CREDIT_CARD = 999;

    /**
     * Static, so every instance of this activity shares it; sendToPayPal changes it before each
     * launch.
     */
    private static PayPalConfiguration config = new PayPalConfiguration()
            .environment("live")
            .clientId("YOUR_PAYPAL_CLIENT_ID");


    @Override
	protected void onCreate(Bundle savedInstanceState) {
    		// Context and the managers must exist before addView runs. The first addView happens
    		// with referral_price still null, so the code field is hidden until getReferralData
    		// rebuilds the screen.
    		super.onCreate(savedInstanceState);
    ActionBar actionBar = getActionBar();
actionBar.setBackgroundDrawable(new ColorDrawable(2341));

setTitle("BUY YOUR INTERNET PACK");
//TO CHANGE THE TEXT COLOR OF ACTION BAR
int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id","android");
// getIdentifier returns 0 when the platform has no such id, so the lookup is skipped in that case.
if (titleId > 0) {
    TextView yourTextView = (TextView) findViewById(titleId);
    if (yourTextView != null) {
        yourTextView.setTextColor(Color.BLACK);
    }
}


		// Application context, used for the managers and the background REST call; most views are
		// built with the activity instead.
		context = getApplicationContext();
		
		packageManager = new PackageManager(context);
		subscriberManager = new SubscriberManager(context);
		packages = packageManager.getPackages();
		referrerModel = new ReferrerModel(context);
		
		relativeLayoutPayment = new RelativeLayout(this);
		
		 payPalTxt = (TextView) findViewById(R.id.continuetoPaypal);
		 Log.d(TAG,"payPalTxt : "+payPalTxt);

		// Copies entries 0 to 2 into the three package fields. Entries past index 2 are ignored,
		// and a JSONException leaves that field null.
		if(packages != null){
			for(int i = 0;i < packages.length() ; i++){
				switch (i){
				case 0 :
					try {
						package1_data = packages.getJSONObject(0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
					
				case 1 :  
					try {
						package2_data = packages.getJSONObject(1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					break;
					
				case 2 : 
					try {
						package3_data = packages.getJSONObject(2);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					break;
				}
			}
		}
		
		
		// Draws the screen with the data on hand; getReferralData then redraws it once the credit
		// is known.
		addView();
		
		getReferralData();
	}

	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.top_up, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	} 
	
	/**
	 * Rebuilds the whole view tree from the current fields and sets it as content; it is called
	 * from onCreate, onResume and the referral callback. Views are placed with RelativeLayout
	 * rules that point at earlier views' ids, so a changed id has to be changed in every rule that
	 * names it.
	 */
	public void addView(){
		try{
			relativeLayoutPayment.setLayoutDirection(View.LAYOUT_DIRECTION_INHERIT);
			RelativeLayout.LayoutParams layout_relativeLayoutPayment = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			relativeLayoutPayment.setLayoutParams(layout_relativeLayoutPayment);
			if(packages != null){
				
				ScrollView scrollViewPayment = new ScrollView(context);
          		scrollViewPayment.setId(87873);
          		RelativeLayout.LayoutParams layout_scrollViewPayment = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
          		scrollViewPayment.setLayoutParams(layout_scrollViewPayment);
          		
          		// Clearing first keeps repeated calls from piling up children, since the root
          		// layout object is reused across calls.
          		scrollViewPayment.removeAllViews();
          		relativeLayoutPayment.removeAllViews();
          		relativeLayoutPayment.addView(scrollViewPayment);
          		
          		 RelativeLayout relativeLayoutPaymentChild = new RelativeLayout(context);
            		relativeLayoutPaymentChild.setId(7677);
            		RelativeLayout.LayoutParams layout_relativeLayoutPaymentChild = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            		relativeLayoutPaymentChild.setLayoutParams(layout_relativeLayoutPaymentChild);
            		scrollViewPayment.removeView(relativeLayoutPaymentChild);
          		
          		scrollViewPayment.addView(relativeLayoutPaymentChild);
          		
          		TextView purchace_heading = new TextView(this);
          		purchace_heading.setId(R.id.packageHeader);
				purchace_heading.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
				purchace_heading.setText("");
				
				RelativeLayout.LayoutParams layout_purchace_heading = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layout_purchace_heading.topMargin = fromDp(20);
				layout_purchace_heading.leftMargin = fromDp(10);
				purchace_heading.setLayoutParams(layout_purchace_heading);
				relativeLayoutPaymentChild.addView(purchace_heading);
				
				
				// Buttons use pkg_id as their view id. For example, pkg_id 12 becomes button id
				// 12, and startPayPalPayment compares "12" with each package's pkg_id.
				myRadioGroup = new RadioGroup(this);
				myRadioGroup.setId(R.id.myRadioGroup);
				
				RelativeLayout.LayoutParams layout_myRadioGroup = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layout_myRadioGroup.leftMargin = fromDp(80);
				layout_myRadioGroup.topMargin = fromDp(30);
				layout_myRadioGroup.addRule(RelativeLayout.BELOW, R.id.packageHeader);	
				myRadioGroup.setLayoutParams(layout_myRadioGroup);
				
				
				RadioButton first_pack = new RadioButton(this);
				// getInt throws JSONException when pkg_id is missing or not numeric; the outer
				// catch then abandons the build before setContentView.
				first_pack.setId(package1_data.getInt("pkg_id"));
				first_pack.setPadding(0, 0, 0, 0);
				first_pack.setText(Html.fromHtml("<font color=#4aa8f5><b>"+package1_data.getString("pkg_name")+"</b></font> <font color=#8b8b8b><br>"+package1_data.getString("pkg_lable_name")+"</font><br>"));
				first_pack.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
				// The first package starts checked, so the group has a selection before the user
				// touches it.
				first_pack.setChecked(true);
				RelativeLayout.LayoutParams layout_first_pack = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layout_first_pack.setMargins(0, 0, 0, 0);
				first_pack.setLayoutParams(layout_first_pack);
				myRadioGroup.addView(first_pack);
				
				
				
				RadioButton sec_pack = new RadioButton(this);
				sec_pack.setId(package2_data.getInt("pkg_id"));
				sec_pack.setPadding(0, 0, 0, 0);
				sec_pack.setText(Html.fromHtml("<font color=#4aa8f5><b>"+package2_data.getString("pkg_name")+"</b></font> <font color=#8b8b8b><br>"+package2_data.getString("pkg_lable_name")+"</font><br>"));
				sec_pack.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
				RelativeLayout.LayoutParams layout_sec_pack = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layout_sec_pack.setMargins(0, 0, 0, 0);
				sec_pack.setLayoutParams(layout_sec_pack);
				
				myRadioGroup.addView(sec_pack);
				
				RadioButton thir_pack = new RadioButton(this);
				thir_pack.setId(package3_data.getInt("pkg_id"));
				thir_pack.setPadding(0, 0, 0, 0);
				thir_pack.setText(Html.fromHtml("<font color=#4aa8f5><b>"+package3_data.getString("pkg_name")+"</b></font><font color=#8b8b8b><br>"+package3_data.getString("pkg_lable_name")+"</font>"));
				
				thir_pack.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
				RelativeLayout.LayoutParams layout_thir_pack = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layout_thir_pack.setMargins(0, 0, 0, 0);
				thir_pack.setLayoutParams(layout_thir_pack);
				myRadioGroup.addView(thir_pack);
				
	    		
	    		
	    		relativeLayoutPaymentChild.addView(myRadioGroup);
	    		
	    		
				//package_duration
	    		
	    				TextView package_duration = new TextView(this);
	    				// Numeric id that the divider's BELOW rule uses to sit under this text.
	    				package_duration.setId(67656435);
	    				
	    				package_duration.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
	    				package_duration.setText("All packages are valid until its data limit ends \n(During promotional period)");
	    				package_duration.setGravity(Gravity.CENTER_HORIZONTAL);
	    				
	    				RelativeLayout.LayoutParams layout_package_duration = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    				layout_package_duration.topMargin = fromDp(40);
	    				layout_package_duration.addRule(RelativeLayout.BELOW, R.id.myRadioGroup);
	    				package_duration.setLayoutParams(layout_package_duration);
	    				relativeLayoutPaymentChild.addView(package_duration);
	    						
				// first line horizontal
				
				ImageView imageViewLine = new ImageView(this);
          		imageViewLine.setId(R.id.imageViewLine);
          		imageViewLine.setImageResource(R.drawable.background_gradie);
          		RelativeLayout.LayoutParams layout_imageViewLine = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, fromDp(1));
          		layout_imageViewLine.topMargin = fromDp(20);
          		layout_imageViewLine.leftMargin = fromDp(30);
          		layout_imageViewLine.rightMargin = fromDp(30);
          		layout_imageViewLine.addRule(RelativeLayout.BELOW, 67656435);
          		imageViewLine.setLayoutParams(layout_imageViewLine);
          		relativeLayoutPaymentChild.addView(imageViewLine);
          		
          		
          		// referrer
          		
          		TextView reffer_txt = new TextView(this);
          		reffer_txt.setId(676564351);
          		reffer_txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
          		reffer_txt.setText("Your referred credit : ");
          		reffer_txt.setTypeface(null, Typeface.BOLD);
          		reffer_txt.setGravity(Gravity.CENTER_HORIZONTAL);
          		RelativeLayout.LayoutParams layout_reffer_txt = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
          		layout_reffer_txt.topMargin = fromDp(10);
          		layout_reffer_txt.leftMargin = fromDp(45);
          		layout_reffer_txt.addRule(RelativeLayout.BELOW, R.id.imageViewLine);
          		layout_reffer_txt.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
          		reffer_txt.setLayoutParams(layout_reffer_txt);
          		relativeLayoutPaymentChild.addView(reffer_txt);

          		// Before referral data arrives the credit shows as "$0", and the code label and
          		// input below are blanked or hidden.
          		if(referral_price == null){
          			referral_price= "0";
          		}
          		
          		 reffer_amount = new TextView(this);
          		reffer_amount.setId(676564352);
          		reffer_amount.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
          		reffer_amount.setText("$"+referral_price);
          		reffer_amount.setGravity(Gravity.CENTER_HORIZONTAL);
          		RelativeLayout.LayoutParams layout_reffer_amount = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
          		layout_reffer_amount.topMargin = fromDp(10);
          		layout_reffer_amount.leftMargin = fromDp(3);
          		layout_reffer_amount.addRule(RelativeLayout.BELOW, R.id.imageViewLine);
          		// Placed to the right of the label and baseline-aligned with it, so the amount
          		// reads on the same line.
          		layout_reffer_amount.addRule(RelativeLayout.RIGHT_OF, 676564351);
          		layout_reffer_amount.addRule(RelativeLayout.ALIGN_BASELINE, 676564351);
          		reffer_amount.setLayoutParams(layout_reffer_amount);
          		relativeLayoutPaymentChild.addView(reffer_amount);
          		
          		
          	 TextView reffer_code_txt = new TextView(this);
          		reffer_code_txt.setId(676564353);
          		reffer_code_txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
          		// With no credit the label is empty but still takes up space, so the text below
          		// keeps its position.
          		if(referral_price.equalsIgnoreCase("0") || referral_price.equalsIgnoreCase("")){
        			reffer_code_txt.setText("");
        		}else{
        			reffer_code_txt.setText("Referral Code : ");
        		}
          		
          		reffer_code_txt.setGravity(Gravity.CENTER_HORIZONTAL);
          		RelativeLayout.LayoutParams layout_reffer_code_txt = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
          		layout_reffer_code_txt.topMargin = fromDp(10);
          		layout_reffer_code_txt.leftMargin = fromDp(15);
          		layout_reffer_code_txt.addRule(RelativeLayout.BELOW, 676564351);
          		layout_reffer_code_txt.addRule(RelativeLayout.ALIGN_RIGHT, 676564351);
          		reffer_code_txt.setLayoutParams(layout_reffer_code_txt);
          		relativeLayoutPaymentChild.addView(reffer_code_txt);
          		
          		reffer_code = new EditText(this);
          		reffer_code.setId(676564354);
          		reffer_code.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
          		reffer_code.setSingleLine(true);
          		// The typed code is capped at 6 characters.
          		reffer_code.setFilters(new InputFilter [] { new InputFilter.LengthFilter(6) });
          		// Hidden with no credit, so payFromPayPal reads empty text and takes its no-credit
          		// branch.
          		if(referral_price.equalsIgnoreCase("0") || referral_price.equalsIgnoreCase("")){
        			reffer_code.setVisibility(View.GONE);
        		}
          		RelativeLayout.LayoutParams layout_reffer_code = new RelativeLayout.LayoutParams(fromDp(80), RelativeLayout.LayoutParams.WRAP_CONTENT);
          		layout_reffer_code.topMargin = fromDp(10);
          		layout_reffer_code.leftMargin = fromDp(1);
          		// Sits below the amount and right of the code label, which ties it to three
          		// earlier ids.
          		layout_reffer_code.addRule(RelativeLayout.BELOW, 676564352);
          		layout_reffer_code.addRule(RelativeLayout.RIGHT_OF, 676564353);
          		reffer_code.setLayoutParams(layout_reffer_code);
          		relativeLayoutPaymentChild.addView(reffer_code);
          		
          		TextView reffer_txt_desc = new TextView(this);
          		reffer_txt_desc.setId(676564359);
          		reffer_txt_desc.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
          		reffer_txt_desc.setText("Referral credit is given first priority when buying a package");
          		reffer_txt_desc.setTypeface(null, Typeface.BOLD);
          		reffer_txt_desc.setGravity(Gravity.CENTER_HORIZONTAL);
          		RelativeLayout.LayoutParams layout_reffer_txt_desc = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
          		layout_reffer_txt_desc.topMargin = fromDp(20);
          		layout_reffer_txt_desc.bottomMargin = fromDp(10);
          		layout_reffer_txt_desc.addRule(RelativeLayout.BELOW, 676564353);
          		reffer_txt_desc.setLayoutParams(layout_reffer_txt_desc);
          		relativeLayoutPaymentChild.addView(reffer_txt_desc);
          		
          		
				//paypal txt
				
				payPalTxt = new TextView(this);
				payPalTxt.setId(R.id.continuetoPaypal);
				payPalTxt.setBackgroundResource(R.drawable.registration_button);
				payPalTxt.setTextColor(Color.parseColor("#FFFFFF"));
				payPalTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
				payPalTxt.setText("Continue to Pay");
				payPalTxt.setGravity(Gravity.CENTER);
						          		
          		RelativeLayout.LayoutParams layout_payPalTxt = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, fromDp(40));
          		layout_payPalTxt.topMargin = fromDp(20);
          		layout_payPalTxt.leftMargin = fromDp(30);
          		layout_payPalTxt.rightMargin = fromDp(30);
          		layout_payPalTxt.addRule(RelativeLayout.BELOW, 676564359);
          		layout_payPalTxt.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
          		layout_payPalTxt.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
          		payPalTxt.setLayoutParams(layout_payPalTxt); 
          		relativeLayoutPaymentChild.addView(payPalTxt);
          		
          		// Logs the checked package and starts the referral check and payment flow in
          		// payFromPayPal.
          		payPalTxt.setOnClickListener(new View.OnClickListener() {
					
					
		  		    @Override
		  		    public void onClick(View v) {
		  		    	 
		  		    	  // get selected radio button from radioGroup
		  		      	int selectedId = myRadioGroup.getCheckedRadioButtonId();

		  		      	// find the radiobutton by returned id
		  		      	RadioButton selectedPkg = (RadioButton) findViewById(selectedId);
		  		    	Log.d(TAG,"selectedPkg.getText().toString() "+selectedPkg.getText().toString().replace(" ", "").replace("\n", ""));
		  		    	payFromPayPal();
					}

		  		});
          		
          		// Removing then re-adding puts the scroll view back as the layout's only child
          		// after the children above were attached.
          		relativeLayoutPayment.removeView(scrollViewPayment);
				relativeLayoutPayment.addView(scrollViewPayment);

						
			}else{
				
				// Shown when PackageManager returned no package list.
				TextView noPackages = new TextView(this);
				noPackages.setId(24234234);
				noPackages.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
				noPackages.setText("This Service Not Available in Your Reagion");
				noPackages.setTypeface(Typeface.SERIF, Typeface.BOLD);
				noPackages.setTextColor(Color.parseColor("#cec8c8"));
				// This second size call overrides the 20dp set above, so the text shows at 25dp.
				noPackages.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
				noPackages.setGravity(Gravity.CENTER);
				RelativeLayout.LayoutParams layout_noPackages = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layout_noPackages.topMargin = fromDp(60);
				layout_noPackages.addRule(RelativeLayout.BELOW, R.id.packageHeader);
				noPackages.setLayoutParams(layout_noPackages);
				
			relativeLayoutPayment.addView(noPackages);
			}
			// Replaces the activity's content with the tree just built on each call.
			setContentView(relativeLayoutPayment);
		}catch (Exception e){
			
		}

	}

    /**
     * Builds the PayPal charge from the discounted packagePrice in USD, with the subscriber's
     * email as the description. For example, "7.0" becomes BigDecimal 7.0.
     */
    private PayPalPayment getThingToBuy(String paymentIntent) {
    	Log.d(TAG, "packagePrice"+packagePrice);
    	SubscriberManager subscriberManager = new SubscriberManager(context);
		final Subscriber subscriber = subscriberManager.getSubscriber();
        
        return new PayPalPayment(new BigDecimal(packagePrice), "USD", subscriber.getEmail(),
                paymentIntent);
    }

    /**
     * Handles both payment routes. Only an approved PayPal state, or a card result that carries a
     * transactionId, goes on to postProcessAfterPayment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                // The confirmation's JSON holds a "response" object whose "state" and "id" are
                // read here; the id becomes the transaction id.
                PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                if (confirm != null) {
                    try {
                        Log.i(TAG, "confirm json :: "+confirm.toJSONObject().toString(4));
                      String state = confirm.toJSONObject().getJSONObject("response").getString("state");
                      String tid = confirm.toJSONObject().getJSONObject("response").getString("id");
                      
                      Log.i(TAG, "confirm state :: "+state);
                      // Any state other than "approved" leaves the screen with a failure toast and
                      // records nothing.
                      if(state.equalsIgnoreCase("approved")){
                    	  postProcessAfterPayment(tid);
                      }else{
                    	  onBackPressed();
                    	  Toast.makeText(getApplicationContext(), "Payment Failure. Please retry", Toast.LENGTH_LONG).show();
                      }

                    } catch (JSONException e) {
                        Log.e(TAG, "an extremely unlikely failure occurred: ", e);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancel records nothing, and the screen stays as it was.
                Log.i(TAG, "The user canceled.");
            } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
                Log.i(TAG,"An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
            } 
        }else if (requestCode == REQUEST_CODE_CREDIT_CARD) {
        	Log.d(TAG, "came from credit card payment");
        	if (resultCode == RESULT_OK) {
            	Log.d(TAG, "Payment successfull");
            	// The card activity must put a "transactionId" extra; without it a successful
            	// result records nothing.
            	if(data.hasExtra("transactionId")){
            		  Log.i(TAG,"transaction id passed : "+data.getStringExtra("transactionId"));
            		  postProcessAfterPayment(data.getStringExtra("transactionId"));
            	}
            }else if (resultCode == RESULT_CANCELED) {
            	Log.d(TAG, "Payment canceled");
            }
        }
    }
    

    /**
     * Converts dp to pixels for the current display and truncates. For example, 20dp at density
     * 2.0 gives 40 px.
     */
    private int fromDp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
    
    /**
     * Chooses how much credit to apply. With credit and a blank code, the user confirms paying
     * full price. With credit and a typed code, a match applies the whole balance, and a mismatch
     * asks whether to pay full price. With no credit, full price is paid at once. Only the exact
     * string "0" counts as no credit.
     */
    private void payFromPayPal(){
    	if(referral_price == null){
  			referral_price= "0";
  		}
    	String referral_edit_text = reffer_code.getText().toString();
  	  // The input is hidden when there is no credit, so the empty text here is expected in that
  	  // case.
  	  if (!referral_price.equals("0") && referral_edit_text.equalsIgnoreCase("")){
  		  
  		  new AlertDialog.Builder(this)
  	        .setTitle("Referral Code")
  	        .setMessage("Are you sure you want to continue without providing referral code")
  	        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
  	            public void onClick(DialogInterface dialog, int which) { 
  	                // continue with payment without referral code
  	            	startPayPalPayment(0);
  	            }
  	         })
  	        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
  	            public void onClick(DialogInterface dialog, int which) { 
  	                // do nothing
  	            }
  	         })
  	        .setIcon(android.R.drawable.ic_dialog_info)
  	         .show();  
  		  
  	  }else if(!referral_price.equals("0") && !referral_edit_text.equals("")){
  		  
  		  // Case-insensitive match against the code from the referral fetch.
  		  if(referral_code.equalsIgnoreCase(referral_edit_text)){
  			  // Applies the whole balance. For example, "3" becomes 3.0f, taken off the package
  			  // price in startPayPalPayment.
  			  startPayPalPayment(Float.valueOf(referral_price));
  		  }else{
  			  
  			new AlertDialog.Builder(this)
  		    .setTitle("Invalid Referral Code")
  		    .setMessage("Referral code you entered not valid. Are you sure you want to continue?")
  		    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
  		        public void onClick(DialogInterface dialog, int which) { 
  		            // continue with payment without referral code
  		        	startPayPalPayment(0);
  		        }
  		     })
  		    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
  		        public void onClick(DialogInterface dialog, int which) { 
  		            // do nothing
  		        }
  		     })
  		    .setIcon(android.R.drawable.ic_dialog_info)
  		    .show();
  		  }
  		  
  	  }else{
  		  startPayPalPayment(0);
  	  }	
    }
    
    /**
     * Runs after a confirmed or free purchase. It sends the credit deduction, stores the package
     * locally, shows a progress dialog, then posts the payment in the background. The deduction
     * and local update happen before the POST and do not depend on its outcome.
     */
    private void postProcessAfterPayment(final String transactionId){
    	try{
    		// deduct the redeemed referral credit
      		
      		JSONObject sendData = new JSONObject();
      		try {
  				sendData.put("email", subscriberManager.getSubscriber().getEmail());
  				// Amount set by startPayPalPayment, for example "3.0", or the full price when
  				// credit covered it all.
  				sendData.put("deduct", redeemAmount);
  			} catch (JSONException e) {
  				e.printStackTrace();
  			}
      		
      		referrerModel.sendRefrralDeduction(sendData);
      		
      		JSONObject jsonDataPkg = new JSONObject();
			// Values come from the last startPayPalPayment call and are stored through
			// subscriberManager.
			jsonDataPkg.put("pkg_id", selectedPkgId);
			jsonDataPkg.put("pkg_data_limit", selectedPkgData);
			jsonDataPkg.put("pkg_duration", selectedPackageDuration);
			
			subscriberManager.updateConsumerDataPackage(jsonDataPkg);
    	
    	try{
    		// The dialog is dismissed in onPostExecute; if show throws, dialogLoading keeps any
    		// older value and the dismiss there is also wrapped in try.
    		dialogLoading = ProgressDialog.show(this,
    				"",
    				"Please wait...Transaction Approving",
    				true);
    		dialogLoading.setIndeterminate(true);
    	} catch (Exception e) {

    	}
    	
    	AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>(){

            @Override
            protected Void doInBackground(Object... params) {

                // Runs off the main thread and builds its own SubscriberManager for the email.
                SubscriberManager subscriberManager = new SubscriberManager(context);
        		final Subscriber subscriber = subscriberManager.getSubscriber();
                
        		// The endpoint is the base_url string resource plus "/rest/payment".
        		final String uri = context.getString(R.string.base_url) + "/rest/payment";
                
                Log.i(TAG, "Get Provider data uri : " + uri);
                final RestClient restClient = new RestClient(context);
                try {
                	
                    JSONObject sendData = new JSONObject();
                    sendData.put("email", subscriber.getEmail());
                    // For a free purchase the transaction id is the literal "free".
                    sendData.put("tid",transactionId);
                    sendData.put("package_id", selectedPkgId);
	        		// The amount sent is the price after credit, for example "7.0", or "0" when
	        		// credit covered it all.
	        		sendData.put("amount", packagePrice);
	    			
	    			// The response is not read, and errors are printed or ignored, so
	    			// onPostExecute always reports success.
	    			restClient.execute(uri, RequestMethod.POST, sendData, 15000);
	    		} catch (BadFetchError e) {
	    			e.printStackTrace();
	    		} catch (Exception e) {
	    			
	    		}
                
            	return null;
            }
            
            @Override
            protected void onPostExecute(Void param) {
            	
            	try{
            		// Dismisses the progress dialog and tells the user the payment went through,
            		// whatever the POST returned.
            		dialogLoading.dismiss();
            		Toast.makeText(context, "Payment confirmed", Toast.LENGTH_LONG).show();
            		
            	}catch(Exception e){}
            	
                try {
                	// Calling onResume directly fetches referral data again and rebuilds the
                	// screen, so the reduced credit balance is shown.
                	onResume();
				} catch (Exception e) {
					
				}
            }
    	
    	};

    	task.execute();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Finds the chosen package by comparing the checked button id, as a string, with each
     * package's pkg_id. It copies that package's values into fields, then subtracts the credit. If
     * no package matches, packagePrice keeps its earlier value.
     */
    private void startPayPalPayment(float reducedPrice){

        int selectedId = myRadioGroup.getCheckedRadioButtonId();

    	// find the radiobutton by returned id
    	RadioButton selectedPkg = (RadioButton) findViewById(selectedId);
    	Log.i(TAG,"selectedPkg.getText().toString() "+selectedPkg.getText().toString().replace(" ", "").replace("\n", ""));

        try {
	    	if(String.valueOf(selectedId).equalsIgnoreCase(package1_data.getString("pkg_id"))){
	    		packagePrice = package1_data.getString("pkg_price");
	    		selectedPkgData = package1_data.getString("pkg_units");
	    		selectedPkgId = package1_data.getString("pkg_id");
	    		selectedPackageDuration = package1_data.getString("pkg_duration");
	    	}else if(String.valueOf(selectedId).equalsIgnoreCase(package2_data.getString("pkg_id"))){
	    		packagePrice = package2_data.getString("pkg_price");
	    		selectedPkgData = package2_data.getString("pkg_units");
	    		selectedPkgId = package2_data.getString("pkg_id");
	    		selectedPackageDuration = package2_data.getString("pkg_duration");
	    	}else if(String.valueOf(selectedId).equalsIgnoreCase(package3_data.getString("pkg_id"))){
	    		packagePrice = package3_data.getString("pkg_price");
	    		selectedPkgData = package3_data.getString("pkg_units");
	    		selectedPkgId = package3_data.getString("pkg_id");
	    		selectedPackageDuration = package3_data.getString("pkg_duration");
	    	}
	    	Log.d(TAG, "Float.valueOf(reducedPrice)"+Float.valueOf(reducedPrice));
	    	Log.d(TAG, "Float.valueOf(packagePrice)"+Float.valueOf(packagePrice));
	    	// Credit covers the price. For example, price "10" with credit 12 makes redeemAmount
	    	// "10" and packagePrice "0", which takes the free path.
	    	if(Float.valueOf(reducedPrice) >= Float.valueOf(packagePrice)){
	    		redeemAmount = packagePrice;
	    		packagePrice = "0";
	    	}else{
	    		// Partial credit. For example, price "10" with credit 3.0 gives packagePrice "7.0"
	    		// and redeemAmount "3.0"; a float result is never the string "0".
	    		packagePrice = String.valueOf(Float.valueOf(packagePrice)-Float.valueOf(reducedPrice));
	    		redeemAmount = String.valueOf(reducedPrice);
	    	}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	    	// Only the assignment in the covered case yields exactly "0", so the free path runs
	    	// only when credit covers the whole price.
	    	if(packagePrice.equals("0")){
	    		postProcessAfterPayment("free");
	    	}else{
	    		// Passes the discounted price to the dialog, which forwards it to the card
	    		// activity.
	    		Dialog paymentDialog = onCreateDialogSingleChoice(Float.valueOf(packagePrice));
	    		paymentDialog.show();
	    	}
    }
    
    
    
    /**
     * Fetches the credit balance and code off the main thread, then redraws the screen. A null
     * result or a missing key sets both fields to null, which addView and payFromPayPal treat as
     * no credit.
     */
    private void getReferralData(){
    	AsyncTask<Object, Void, JSONObject> task = new AsyncTask<Object, Void, JSONObject>(){

			@Override
			protected JSONObject doInBackground(Object... params) {
				
				return referrerModel.getReferralCredit();
			}
			
			@Override
            protected void onPostExecute(JSONObject referralData) {
				Log.i(TAG,"referralData : "+referralData);
				
				if(referralData != null ){
					try {
						// Both keys must exist; if either is missing, both fields are reset in the
						// catch block.
						referral_price = referralData.getString("balance");
						referral_code = referralData.getString("code");
					} catch (JSONException e) {
						referral_price = null;
						referral_code = null;
						e.printStackTrace();
					}
				}else{
					referral_price = null;
					referral_code = null;
				}
				
				
				// Runs on the main thread, so the view rebuild here is allowed.
				addView();
				
			}
    		
    	};
    	
    	task.execute();
    }
    
    
    /**
     * Redraws at once with the current fields and again when the new referral fetch finishes. On
     * first start this follows onCreate, so the fetch runs twice.
     */
    @Override
    protected void onResume(){
    	super.onResume();
    	getReferralData();
    	addView();
    }
    
    //for credit card payment options
    public Dialog onCreateDialogSingleChoice(final float packagePrice) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        CharSequence[] array = {
                getText(R.string.option_payment_paypal),
                getText(R.string.option_payment_stripe)
        };
        builder.setTitle(getText(R.string.title_payment_options))
               .setSingleChoiceItems(array, 0, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {

                   }
               }).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       AlertDialog d = (AlertDialog)dialog;
                        // Reads the radio choice at the moment Ok is pressed; the item listener
                        // above does nothing.
                        int position = d.getListView().getCheckedItemPosition();
                        Log.d(TAG, "selectedPosition :: "+position);
                        
                        if(position == 0){
                        	sendToPayPal();
                        }else{
                        	// The card activity returns to onActivityResult under
                        	// REQUEST_CODE_CREDIT_CARD.
                        	Intent intent = new Intent(TopUpActivity.this, com.valrovik.view.CreditCardPayment.class);
                        	intent.putExtra("package_price", packagePrice);
                        	startActivityForResult(intent, REQUEST_CODE_CREDIT_CARD);
                        }
                   }
               }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       
                   }
               });

        return builder.create();
    }
    
    /**
     * Starts the PayPal SDK screen with the shared config and a charge for the current
     * packagePrice; the result returns under REQUEST_CODE_PAYMENT.
     */
    private void sendToPayPal(){
    	PayPalPayment thingToBuy = getThingToBuy(PayPalPayment.PAYMENT_INTENT_SALE);
        Intent intent = new Intent(TopUpActivity.this, PaymentActivity.class);

        // Turns off card entry inside the PayPal screen, since cards go through the separate card
        // option.
        config.acceptCreditCards (false);
        
        intent.putExtra(PaymentActivity.EXTRA_PAYPAL_CONFIGURATION, config);

        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, thingToBuy);

        startActivityForResult(intent, REQUEST_CODE_PAYMENT);
    }

}
