/*
 * Opens an HttpURLConnection per call, writes the JSON body for POST and PUT, and reads whichever
 * stream the status code selects. The finally block disconnects on success and on failure. I/O
 * failures surface as BadFetchError.
 */
package com.valrovik.rest;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Sends one JSON request to the server and returns the response body, whatever the HTTP status;
 * callers read their own status fields from it.
 */
public class RestClient {

	private static final String TAG = "RestClient";
	private Context context;

	public RestClient(Context context) {
		this.context = context;
	}

	public String execute(String url, RequestMethod method, JSONObject body, int timeoutMillis)
			throws BadFetchError {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method.name());
			// The same limit applies separately to connecting and to each read, so a slow response
			// can take longer than timeoutMillis overall.
			connection.setConnectTimeout(timeoutMillis);
			connection.setReadTimeout(timeoutMillis);
			connection.setRequestProperty("Accept", "application/json");
			// GET and DELETE carry no body
			if (body != null && (method == RequestMethod.POST || method == RequestMethod.PUT)) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				OutputStream out = connection.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}
			// From status 400 up, the body sits on the error stream; getErrorStream can be null
			// when there is none, which the check below turns into an empty string.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
					: connection.getErrorStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) != -1) {
					result.write(buffer, 0, read);
				}
				in.close();
			}
			return result.toString("UTF-8");
		} catch (IOException e) {
			Log.e(TAG, method + " " + url + " failed: " + e.getMessage());
			// The IOException stays the cause, so callers catching BadFetchError still see the
			// original failure.
			throw new BadFetchError(e.getMessage(), e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
