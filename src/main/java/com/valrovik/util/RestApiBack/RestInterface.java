/*
 * Contract shared by the GET, POST, PUT and DELETE senders: take a JSON payload and a URL, perform
 * one request, and return a RestResponse.
 */
package com.valrovik.util.RestApiBack;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

interface RestInterface 
{
	
    /**
     * The GET and DELETE senders never read data, so they accept null. POST and PUT call
     * data.toString() and need a non-null object.
     */
    public RestResponse ExecuteRestService(JSONObject data, String url)
    		throws UnsupportedEncodingException, ClientProtocolException, IOException, JSONException;
}
