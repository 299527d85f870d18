/*
 * Sends an HTTP DELETE to the URL on a new DefaultHttpClient and wraps the status code, the body
 * text and the headers in a RestResponse. The data argument is ignored.
 */
package com.valrovik.util.RestApiBack;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

class RestDeleteService implements RestInterface
{
	public RestResponse ExecuteRestService(JSONObject data, String url) throws IOException
	{
		HttpResponse response = new DefaultHttpClient().execute(new HttpDelete(url));
		// EntityUtils.toString reads the whole response body into one string before the
		// RestResponse is built.
		return new RestResponse(response.getStatusLine().getStatusCode(),EntityUtils.toString(response.getEntity()),response.getAllHeaders());
	}
}
