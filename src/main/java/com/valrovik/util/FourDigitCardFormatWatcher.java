package com.valrovik.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Groups the typed card number by four with a space between groups: 16 digits make 19 characters.
 */
public class FourDigitCardFormatWatcher implements TextWatcher {

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void afterTextChanged(Editable s) {
		String digits = s.toString().replace(" ", "");
		StringBuilder grouped = new StringBuilder();
		for (int i = 0; i < digits.length(); i++) {
			if (i > 0 && i % 4 == 0) {
				grouped.append(' ');
			}
			grouped.append(digits.charAt(i));
		}
		// replacing calls this watcher again, which then finds nothing to change
		if (!grouped.toString().equals(s.toString())) {
			s.replace(0, s.length(), grouped);
		}
	}
}
