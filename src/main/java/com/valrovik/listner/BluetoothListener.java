/*
 * Callback contract that receives a JSON result when a client connects or a message arrives.
 */
package com.valrovik.listner;

import org.json.JSONObject;

public interface BluetoothListener {
	
	public void blutoothServerOnClientConnect(JSONObject _result);
	public void blutoothServerOnMessage(JSONObject _result);

}
