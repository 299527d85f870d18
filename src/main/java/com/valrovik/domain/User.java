/*
 * Holds a connected user's email, nickname, data usage and timing. It can be serialized, but the
 * picture is left out.
 */
package com.valrovik.domain;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.Date;

public class User implements Serializable {

	private static final long serialVersionUID = 1L;
	private String email;
	private String nickname;
	/**
	 * Because the field is transient, it is not serialized and comes back null after
	 * deserialization.
	 */
	private transient Bitmap profilePicture;
	
	private long usage;
	private long connectedTime;
	private long lastPingTime;

	/**
	 * Leaves connectedTime, lastPingTime and usage at 0, and the strings null.
	 */
	public User() {
	}

	public User(String email, String nickname) {
		this.email = email;
		this.nickname = nickname;
		
		// The two timestamps are in milliseconds since the epoch and come from separate Date
		// objects, so they can differ by a millisecond. connectedTime has no setter, so only this
		// constructor or deserialization sets it.
		connectedTime=(new Date()).getTime();
		lastPingTime=(new Date()).getTime();
		usage=0;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public Bitmap getProfilePicture() {
		return profilePicture;
	}

	public void setProfilePicture(Bitmap profilePicture) {
		this.profilePicture = profilePicture;
	}

	public long getUsage() {
		return usage;
	}

	public void setUsage(long usage) {
		this.usage = usage;
	}

	public long getConnectedTime() {
		return connectedTime;
	}

	public long getLastPingTime() {
		return lastPingTime;
	}

	public void setLastPingTime(long lastPingTime) {
		this.lastPingTime = lastPingTime;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
