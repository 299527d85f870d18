package com.valrovik.rest;

/**
 * Thrown by RestClient when the request cannot be made (no connection, timeout, broken stream).
 * It is not an Exception, so callers catch it beside their own exceptions.
 */
public class BadFetchError extends Throwable {

	private static final long serialVersionUID = 1L;

	public BadFetchError(String msg, Throwable cause) {
		super(msg, cause);
	}
}
