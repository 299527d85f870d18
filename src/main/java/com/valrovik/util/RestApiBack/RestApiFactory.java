/*
 * Picks the HTTP sender that matches the requested RestServiceType, runs one request through it
 * and returns the RestResponse it builds. The public SERVICE_* fields hold the enum constants, so
 * callers outside this package can choose a method without naming the package-private enum. Each
 * call creates a new sender object, and no state is kept between calls.
 */
package com.valrovik.util.RestApiBack;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class RestApiFactory 
{
	
	public static RestServiceType SERVICE_POST = RestServiceType.POST;
	public static RestServiceType SERVICE_PUT = RestServiceType.PUT;
	public static RestServiceType SERVICE_GET = RestServiceType.GET;
	public static RestServiceType SERVICE_DELETE = RestServiceType.DELETE;
	
	public static RestResponse ExecuteRestService(RestServiceType serviceType,JSONObject data,String url) 
				throws UnsupportedEncodingException, ClientProtocolException, IOException, JSONException
	{
		RestResponse response = null;
		RestInterface service = null;
		
		// A null serviceType makes this switch throw NullPointerException. Every enum constant has
		// a case, so service is never null after the switch for any other value.
		switch(serviceType)
		{
			case GET: service = new RestGetService();
					break;
			case POST: service = new RestPostService();
					break;
			case PUT: service = new RestPutService();
					break;
			case DELETE: service = new RestDeleteService();
					break;
		}
		
		
		if(service != null)
		{
			response = service.ExecuteRestService(data, url);
		}
		return response;
	}

}
