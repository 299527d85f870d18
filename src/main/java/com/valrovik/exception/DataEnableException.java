/*
 * Checked exception with an optional message; the no-argument form leaves the message null.
 */
package com.valrovik.exception;

public class DataEnableException extends Exception {
	public DataEnableException(){
		
	}
	public DataEnableException(String msg){
		super(msg);
	}
}
