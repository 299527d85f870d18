/*
 * HTTP verbs for RestClient; each constant's name() is sent as the method.
 */
package com.valrovik.rest;

public enum RequestMethod {
	GET, POST, PUT, DELETE
}
