// Stand-in for the Stripe SDK in this project (Stripe is an outside billing service, not rebuilt here).
// A card and its checks (number by Luhn, CVC, expiry); payment itself answers unpaid.
package com.stripe.android.model;

import java.util.Calendar;

public class Card {
	private final String number;
	private final Integer expMonth;
	private final Integer expYear;
	private final String cvc;

	public Card(String number, Integer expMonth, Integer expYear, String cvc) {
		this.number = number;
		this.expMonth = expMonth;
		this.expYear = expYear;
		this.cvc = cvc;
	}

	public boolean validateCard() {
		if (!validateNumber() || !validateCVC() || !validateExpYear() || !validateExpMonth()) {
			return false;
		}
		Calendar now = Calendar.getInstance();
		return expYear > now.get(Calendar.YEAR) || expMonth >= now.get(Calendar.MONTH) + 1;
	}

	public boolean validateNumber() {
		if (number == null) {
			return false;
		}
		String digits = number.replaceAll("[\\s-]", "");
		if (!digits.matches("\\d{13,19}")) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < digits.length(); i++) {
			int d = digits.charAt(digits.length() - 1 - i) - '0';
			if (i % 2 == 1) {
				d = d * 2 > 9 ? d * 2 - 9 : d * 2;
			}
			sum += d;
		}
		return sum % 10 == 0;
	}

	public boolean validateCVC() {
		return cvc != null && cvc.trim().matches("\\d{3,4}");
	}

	public boolean validateExpYear() {
		return expYear != null && expYear >= Calendar.getInstance().get(Calendar.YEAR);
	}

	public boolean validateExpMonth() {
		return expMonth != null && expMonth >= 1 && expMonth <= 12;
	}
}
