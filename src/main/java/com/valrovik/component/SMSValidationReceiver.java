/*
 * Handles incoming SMS and ignores any whose first PDU is not from SERVER_NUMBER. It joins every
 * PDU body into one Base64 text and parses the decoded text as JSON. The result goes out as a
 * "custom-receiver-sms" local broadcast: sms_msg is "validated_user" with the JSON under "ssids",
 * or "not_valide_user". A successful parse also sets smsRecevied and
 * BluetoothConnectivityReceiver.BLUETOOTH_DATA_PASSED.
 */
package com.valrovik.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;
import android.util.Base64;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSValidationReceiver extends BroadcastReceiver {

    /**
     * Becomes true once a message from the server number decodes to JSON, even when that JSON
     * reports an error.
     */
    public static boolean smsRecevied = false;
    public static final String SERVER_NUMBER = "+15550100000";

    public SMSValidationReceiver() {
        Log.i("SMSReceiver", "SMSReceiverSMSReceiver");
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        //---get the SMS message passed in---
        Object pdus[] = (Object[]) intent.getExtras().get("pdus");
        SmsMessage shortMessage = SmsMessage.createFromPdu((byte[]) pdus[0]);
        // The sender is checked on the first PDU only.
        if (!SERVER_NUMBER.equals(shortMessage.getOriginatingAddress())) {
            return;
        }
        String body = "";
        // A multi-part message arrives as several PDUs, whose bodies are joined in order before
        // decoding.
        for (Object pdu : pdus) {
            body += SmsMessage.createFromPdu((byte[]) pdu).getDisplayMessageBody();
        }

        Intent i = new Intent("custom-receiver-sms");
        Log.d("SMSReceiver", "SMS message sender: "
                + shortMessage.getOriginatingAddress());
        Log.d("SMSReceiver", "SMS message text: "
                + shortMessage.getDisplayMessageBody());

        // decode the base 64 message body into a string

        try {
            String data = new String(Base64.decode(body.trim().getBytes(), Base64.DEFAULT));
            //string to JSON parse
            JSONObject jObject = new JSONObject(data);
            Log.d("SMSReceiver", "jObjectjObjectjObject :" + jObject);
            Iterator<?> keys = jObject.keys();
            String isError = "";
            // Only the first key is looked at; if it equals "error" in any case, the user is
            // rejected.
            while (keys.hasNext()) {
                String key = (String) keys.next(); // First key in your json object
                jObject.getString(key);
                isError = key;
                break;
            }
            // These flags are set before the error check, so an error reply sets them too.
            BluetoothConnectivityReceiver.BLUETOOTH_DATA_PASSED = true;
            smsRecevied = true;
            if (!isError.equalsIgnoreCase("error")) {
                i.putExtra("sms_msg", "validated_user");
                i.putExtra("ssids", jObject.toString());
            } else {
                i.putExtra("sms_msg", "not_valide_user");
            }
        } catch (JSONException e) {
            i.putExtra("sms_msg", "not_valide_user");
            e.printStackTrace();
        } catch (Exception e) {
            i.putExtra("sms_msg", "not_valide_user");
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);

    }
}
