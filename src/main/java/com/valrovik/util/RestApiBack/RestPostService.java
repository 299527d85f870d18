/*
 * Posts the text of a JSON object to a URL and returns the status code, body and headers in a
 * RestResponse. The client is created for this call only, and its connection manager is shut down
 * after the response is copied.
 */
package com.valrovik.util.RestApiBack;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

class RestPostService implements RestInterface
{

	public RestResponse ExecuteRestService(JSONObject data, String url)
	throws ClientProtocolException, IOException, JSONException
	{
		DefaultHttpClient httpclient = new DefaultHttpClient();
	    HttpPost httppost = new HttpPost(url);

        // A null data throws NullPointerException here. No content type is passed to the entity,
        // so the body is sent as the plain JSON text.
        StringEntity se = new StringEntity(data.toString());  

        httppost.setEntity(se);
    
    
		HttpResponse response = httpclient.execute(httppost);
    
		RestResponse responseobj = null;   
		// The body must be read into responseText before shutdown. Closing the connection manager
		// first would cut the entity stream that EntityUtils reads from.
		String responseText = EntityUtils.toString(response.getEntity());
		responseobj = new RestResponse(response.getStatusLine().getStatusCode(),responseText,response.getAllHeaders());
		httpclient.getConnectionManager().shutdown();
		    
		return responseobj;
	}	
	
	
}
