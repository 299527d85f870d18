/*
 * Sends the JSON object's text as the body of an HTTP PUT on a new DefaultHttpClient and returns
 * the status code, body and headers in a RestResponse.
 */
package com.valrovik.util.RestApiBack;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

class RestPutService implements RestInterface
{

	public RestResponse ExecuteRestService(JSONObject data, String url) throws IOException
	{
		HttpPut httpput = new HttpPut(url);
		// data must be non-null because its toString() becomes the request body.
		httpput.setEntity(new StringEntity(data.toString()));
		HttpResponse response = new DefaultHttpClient().execute(httpput);
		return new RestResponse(response.getStatusLine().getStatusCode(),EntityUtils.toString(response.getEntity()),response.getAllHeaders());
	}

}
