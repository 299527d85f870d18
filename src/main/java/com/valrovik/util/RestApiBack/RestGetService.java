package com.valrovik.util.RestApiBack;

import org.json.JSONObject;

class RestGetService implements RestInterface
{

	public RestResponse ExecuteRestService(JSONObject data, String url) {
		return null;
	}

}
