package com.valrovik.component;

import java.text.DecimalFormat;
import java.util.Locale;

public class ValidationComponent {

	/**
	 * Bytes in decimal units, as packages count them (1 MB = 1000000 bytes): 1500000 gives "1.5 MB".
	 */
	public static String readableFileSize(long bytes) {
		if (bytes <= 0) {
			return "0 B";
		}
		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		int digitGroups = Math.min((int) (Math.log10(bytes) / 3), units.length - 1);
		return new DecimalFormat("#,##0.#").format(bytes / Math.pow(1000, digitGroups)) + " "
				+ units[digitGroups];
	}

	/**
	 * Seconds as hours, minutes and seconds: 3725 gives "01:02:05".
	 */
	public static String timeConversion(long seconds) {
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60,
				seconds % 60);
	}
}
