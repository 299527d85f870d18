/*
 * The four HTTP methods that RestApiFactory can dispatch to.
 */
package com.valrovik.util.RestApiBack;

enum RestServiceType 
{
	GET, POST, PUT, DELETE
}
