// Stand-in for the Stripe SDK in this project (Stripe is an outside billing service, not rebuilt here).
// A charge gets a made-up id but answers unpaid: getPaid() is false and there is no invoice.
package com.stripe.model;

import java.util.Map;
import java.util.UUID;

public class Charge {
	private final String id;

	protected Charge(String id) {
		this.id = id;
	}

	public static Charge create(Map<String, Object> params) {
		return new Charge("ch_" + UUID.randomUUID().toString().replace("-", ""));
	}

	public Boolean getPaid() {
		return false;
	}

	public String getId() {
		return id;
	}

	public String getInvoice() {
		return null;
	}
}
