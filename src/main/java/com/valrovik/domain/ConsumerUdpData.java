package com.valrovik.domain;

import java.net.InetAddress;

/**
 * Where a connected consumer's UDP pings come from, so the sharer can answer it.
 */
public class ConsumerUdpData {

	private InetAddress inetAddress;

	public ConsumerUdpData(InetAddress inetAddress) {
		this.inetAddress = inetAddress;
	}

	public InetAddress getInetAddress() {
		return inetAddress;
	}
}
