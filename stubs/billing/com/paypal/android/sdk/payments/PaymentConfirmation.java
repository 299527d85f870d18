// Stand-in for the PayPal SDK in this project (PayPal is an outside billing service, not rebuilt here).
// The confirmation PaymentActivity would return; the stand-in never returns one (it answers unpaid),
// only a test may build one and hand it to a caller.
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentConfirmation implements Parcelable {
	private final String id;
	private final String state;

	public PaymentConfirmation(String id, String state) {
		this.id = id;
		this.state = state;
	}

	public JSONObject toJSONObject() {
		try {
			JSONObject response = new JSONObject();
			response.put("id", id);
			response.put("state", state);
			return new JSONObject().put("response", response);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(state);
	}

	public static final Parcelable.Creator<PaymentConfirmation> CREATOR = new Parcelable.Creator<PaymentConfirmation>() {
		public PaymentConfirmation createFromParcel(Parcel in) {
			return new PaymentConfirmation(in.readString(), in.readString());
		}

		public PaymentConfirmation[] newArray(int size) {
			return new PaymentConfirmation[size];
		}
	};
}
