/*
 * Holds one access point's SSID, passkey, longitude and latitude as plain strings. The constructor
 * sets all four together, and each field has its own getter and setter. No field is checked or
 * parsed.
 */
package com.valrovik.dto;

public class Provider {

	private String ssid;
	private String passkey;
	private String longitude;
	private String latitude;
	
	public Provider(String _ssid, String _passkey, String _longitude, String _latitude){
		ssid = _ssid;
		passkey = _passkey;
		longitude = _longitude;
		latitude = _latitude;
	}
	
	public String getSsid(){
		return ssid;
	}
	
	public void setSsid(String _ssid){
		ssid = _ssid;
	}
	
	public String getPasskey(){
		return passkey;
	}
	
	public void setPasskey(String _passkey){
		passkey = _passkey;
	}
	
	public String getLongitude(){
		return longitude;
	}
	
	public void setLongitude(String _longitude){
		longitude = _longitude;
	}
	
	public String getLatitude(){
		return latitude;
	}
	
	public void setLatitude(String _latitude){
		latitude = _latitude;
	}
	
}
