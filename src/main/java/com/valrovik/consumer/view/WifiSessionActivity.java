/*
 * Shows the providers a consumer is connected to and the data received from each, redrawn from
 * in-process broadcasts. onCreate registers consumerSessionReceiver for the
 * "custom-receiver-consumer-session" action and draws a "Not Connected" screen, and onDestroy
 * unregisters the receiver. Each broadcast whose "action" extra is "consumer_usage_data" carries a
 * serialized User, which becomes a one-entry map from nickname to usage divided by 1000 and is
 * passed to updateView. updateView replaces the whole content view on every call, so the screen
 * shows only the provider from the latest broadcast.
 */
package com.valrovik.consumer.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valrovik.R;
import com.valrovik.domain.User;

import java.util.HashMap;

/**
 * This shows the list of connected providers to a consumer and also the amount of data downloaded from each of those providers
 * 
 *
 */
public class WifiSessionActivity extends Activity {
	public static final String TAG = "WifiSessionActivity";
	
	
	RelativeLayout sessionLayout, relativeLayout,mainLayout;
	
	/**
	 * Stays true until the first card is added and is never reset, so from then on every card, in
	 * this and later calls, gets a BELOW rule pointing at id y - 1.
	 */
	boolean initialView=true;

	/**
	 * {@inheritDoc}
	 */
	@Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		
		 // Registered before the first draw so that broadcasts sent while the activity is alive
		 // reach it; only broadcasts sent through LocalBroadcastManager in this process are
		 // delivered.
		 LocalBroadcastManager.getInstance(this).registerReceiver(consumerSessionReceiver,
			      new IntentFilter("custom-receiver-consumer-session"));
	     updateView(null);
		 
	 }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the registration made in onCreate so the manager no longer holds this receiver
		// after the activity ends.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(consumerSessionReceiver);
	}
	 
	 /**
	 * Receives the consumer session broadcast and refreshes the view with the usage data of the connected providers
	 */
	private BroadcastReceiver consumerSessionReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {

		    // Get extra data included in the Intent
		    String message = intent.getStringExtra("action");
		    Log.d(TAG, "Got message: " + message);

		    // A switch on a null string throws NullPointerException, so every broadcast to this
		    // action must carry the "action" extra.
		    switch(message){

		    case "consumer_usage_data" :
		    
	    		Log.d(TAG, "Loading Usage data: " + message );
	    		// The extra must be a User; any other serialized type fails the cast.
	    		User provider = (User) intent.getSerializableExtra("provider");
	    		HashMap<String, String> connectedProvider = new HashMap<>();
	    		// The divided usage becomes the value that updateView shows with a " KB" suffix.
	    		connectedProvider.put(provider.getNickname(), String.valueOf(provider.getUsage() / 1000));
	    		updateView(connectedProvider);
	    		
	    	
		    	break;

		    // Other action values leave the screen unchanged.
		    default:

		    	break;
		    }


		  }
		};
		/**
		 * Update the view using the values of the hashmap
		 * @param connectedProvider
		 */
		 public void updateView(HashMap<String,String> connectedProvider){
			 // Counts cards from 1, and each card's ids derive from it: card y, number box y + 1,
			 // name y + 2, usage y + 3, e.g. 1, 2, 3 and 4 for the first card.
			 int y= 0;
			 Log.i(TAG, "getResources().getDisplayMetrics().density"+getResources().getDisplayMetrics().scaledDensity);
			 RelativeLayout relativeLayout = new RelativeLayout(getApplicationContext());
			 relativeLayout.setLayoutDirection(RelativeLayout.LAYOUT_DIRECTION_INHERIT);		
			 RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(
					 	RelativeLayout.LayoutParams.MATCH_PARENT,
					 	RelativeLayout.LayoutParams.MATCH_PARENT);
			 relativeLayout.setLayoutParams(relParams);
			 
			 TextView title = new TextView(this);
			 // The scroll view is placed below this header id.
			 title.setId(R.id.header);
			 title.setText(getResources().getString(R.string.tp_wifi_session_stm));
			 title.setTextColor(getResources().getColor(R.color.grey));
			 title.setTextSize(TypedValue.COMPLEX_UNIT_SP,25);		
			 RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			 layout.leftMargin = fromDp(10);		
			 title.setLayoutParams(layout);
			 relativeLayout.addView(title);
			 
			 ScrollView scrollView = new ScrollView(this);
			 RelativeLayout.LayoutParams scrollViewLayoutParams = new RelativeLayout.LayoutParams(
					 RelativeLayout.LayoutParams.MATCH_PARENT,
					 RelativeLayout.LayoutParams.MATCH_PARENT);
			 scrollViewLayoutParams.addRule(RelativeLayout.BELOW,R.id.header);
			 scrollViewLayoutParams.topMargin = fromDp(10);
			 
			 scrollView.setLayoutParams(scrollViewLayoutParams);
			 
			 // Holds either the provider cards or the "Not Connected" text and is the only child
			 // of the scroll view.
			 RelativeLayout childRelLayout = new RelativeLayout(
						getApplicationContext());
				childRelLayout.setId(R.id.childRelLayout);
				RelativeLayout.LayoutParams childRelLayoutParam = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				childRelLayout.setLayoutParams(childRelLayoutParam);
			 
			 if(connectedProvider != null){
				 for(String key : connectedProvider.keySet()){
					Log.i(TAG,"Consumer Background Service : email, "+key);
					y++;
	    				RelativeLayout userInfoLayout = new RelativeLayout(getApplicationContext());
	    				userInfoLayout.setId(y+0);
	    				userInfoLayout.setBackgroundResource(R.drawable.bg_card);
	    				RelativeLayout.LayoutParams userInfoLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,  fromDp(100));
	    				userInfoLayoutParams.leftMargin = fromDp(8);
	    				userInfoLayoutParams.rightMargin = fromDp(8);
	    				userInfoLayoutParams.topMargin = fromDp(5);
	    				// In a later call the first card, y = 1, is placed below id 0; a second
	    				// card in the same map, y = 2, would go below id 1.
	    				if(!initialView){
	    				userInfoLayoutParams.addRule(RelativeLayout.BELOW, y+0 -1);
	    				}
	  	        	userInfoLayout.setLayoutParams(userInfoLayoutParams);
	  	        	
	  	        	TextView userNumber = new TextView(getApplicationContext());
	  	        	userNumber.setId(y+1);
	  	        	userNumber.setBackgroundColor(Color.parseColor("#00BCD4"));
	  	        	userNumber.setGravity(Gravity.CENTER);
	  	        	// The box shows the card's position, 1 for the first entry.
	  	        	userNumber.setText(String.valueOf(y));
	  	        	userNumber.setTextColor(getResources().getColor(R.color.grey));
	  	        	userNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
	  	        	RelativeLayout.LayoutParams userNumberLayoutParam = new RelativeLayout.LayoutParams(fromDp(80),  fromDp(180));
	  	        	userNumberLayoutParam.leftMargin = fromDp(2);
	  	        	userNumber.setLayoutParams(userNumberLayoutParam);
	  	        	userInfoLayout.addView(userNumber);
	  	        	
	  	        	TextView nameText = new TextView(getApplicationContext());
	  	        	nameText.setId(y+2);
	  	        	nameText.setText( key);
	  	        	nameText.setTextColor(getResources().getColor(R.color.cyan_800));
	  	        	nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
	  	        	RelativeLayout.LayoutParams nameTextLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,  RelativeLayout.LayoutParams.WRAP_CONTENT);
	  	        	// The name sits to the right of the number box, and the usage below it further
	  	        	// down sits to the right of the box and under the name.
	  	        	nameTextLayoutParams.addRule(RelativeLayout.RIGHT_OF, y+1);
	  	        	nameTextLayoutParams.leftMargin = fromDp(20);
	  	        	nameTextLayoutParams.topMargin = fromDp(2);
	  	        	nameText.setLayoutParams(nameTextLayoutParams);
	  	        	userInfoLayout.addView(nameText);
	  	        	
	  	        	TextView usageData = new TextView(getApplicationContext());
	  	        	usageData.setId(y+3);
	  	        	usageData.setTextColor(Color.parseColor("#FFA22D"));
	  	        	// Appends " KB" to the value stored by the receiver, the usage already divided
	  	        	// by 1000.
	  	        	usageData.setText( connectedProvider.get(key)+" KB");
	  	        	usageData.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
	  	        	RelativeLayout.LayoutParams usageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,  RelativeLayout.LayoutParams.WRAP_CONTENT);
	  	        	usageParams.addRule(RelativeLayout.RIGHT_OF, y+1);
	  	        	usageParams.addRule(RelativeLayout.BELOW, y+2);
	  	        	usageParams.leftMargin = fromDp(20);
	  	        	usageData.setLayoutParams(usageParams);
	  	        	userInfoLayout.addView(usageData);
	  	        	
	  	        	childRelLayout.addView(userInfoLayout);
	  	        	initialView=false;
			 }
	        	
			 }else{
			    // A null map, as passed from onCreate, shows "Not Connected" centred with a 200 dp
			    // top margin.
			    TextView notConnectedView = new TextView(this);
		    	notConnectedView.setId( 999);
		    	notConnectedView.setText("Not Connected");
		    	notConnectedView.setTypeface(Typeface.SERIF, Typeface.BOLD);
		    	notConnectedView.setTextColor(Color.parseColor("#cec8c8"));
		    	notConnectedView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
		    	notConnectedView.setGravity(Gravity.CENTER);
		    	RelativeLayout.LayoutParams noSessionParams = new RelativeLayout.LayoutParams(
		    			RelativeLayout.LayoutParams.MATCH_PARENT,
		    			RelativeLayout.LayoutParams.MATCH_PARENT);
		    	noSessionParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		    	noSessionParams.topMargin=fromDp(200);
		    	notConnectedView.setLayoutParams(noSessionParams);

		    	childRelLayout.addView(notConnectedView);
			 }
			 
			 scrollView.addView(childRelLayout);
			
			 relativeLayout.addView(scrollView);   
			
			 // Replaces whatever the previous call displayed.
			 setContentView(relativeLayout);
		 }
		 
		 /**
			 * Converts a dp value to pixels using the display metrics of the device
			 * 
			 * @param i
			 * @return
			 */
			private int fromDp(int i) {
				// Same conversion as in StatementActivity; the cast truncates fractional pixels,
				// e.g. 1.5 × 15 = 22.5 gives 22.
				int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, i, getResources().getDisplayMetrics());
				return pixel;
			}
}
