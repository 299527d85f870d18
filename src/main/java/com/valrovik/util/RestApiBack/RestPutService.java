package com.valrovik.util.RestApiBack;

import org.json.JSONObject;

class RestPutService implements RestInterface
{

	public RestResponse ExecuteRestService(JSONObject data, String url) 
	{
		return null;
	}

}
