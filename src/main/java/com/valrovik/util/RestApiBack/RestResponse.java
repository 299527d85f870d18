/*
 * Holds a status code, body and headers from one response; the headers are stored but have no
 * getter.
 */
package com.valrovik.util.RestApiBack;

import org.apache.http.Header;

public class RestResponse
{
	private int status;
	private String body;
	private Header[] headers;

	public RestResponse(int status, String body, Header[] headers)
	{
		this.status = status;
		this.body = body;
		this.headers = headers;
	}

	public int getStatus() {
		return status;
	}

	public String getBody() {
		return body;
	}
}
