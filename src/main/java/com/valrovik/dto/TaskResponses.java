package com.valrovik.dto;

/*
 * This enum represents the response status we get from server API.
 */
public enum TaskResponses {	
	
	/**
	 * Names ending in a number carry that HTTP status code; the other values have none.
	 */
	Not_Found_404,
	Internal_Error_500,
	Ok_200,
	Created_201,
	App_Error,
	Bad_Request_400,
	Conflict_409,
	Db_Save_Error,
	Connection_Error;

}
