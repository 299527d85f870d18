/*
 * Holds one catalogue entry: the constructor sets all nine string fields, and only getters follow,
 * with none for version.
 */
package com.valrovik.domain;

/**
 * A data package from the server's catalogue: units in bytes, price in USD, duration in days.
 */
public class Package {

	private String version;
	private String id;
	private String country_code;
	private String country;
	private String name;
	private String label_name;
	/**
	 * Numbers arrive as strings, so a caller parses units to a long before passing it to
	 * ValidationComponent.readableFileSize; for example, "1500000" becomes 1500000 and shows as
	 * "1.5 MB".
	 */
	private String units;
	private String price;
	private String duration;

	public Package(String version, String id, String country_code, String country, String name,
			String label_name, String units, String price, String duration) {
		this.version = version;
		this.id = id;
		this.country_code = country_code;
		this.country = country;
		this.name = name;
		this.label_name = label_name;
		this.units = units;
		this.price = price;
		this.duration = duration;
	}

	public String getId() {
		return id;
	}

	public String getCountry_code() {
		return country_code;
	}

	public String getCountry() {
		return country;
	}

	public String getName() {
		return name;
	}

	public String getLabel_name() {
		return label_name;
	}

	public String getUnits() {
		return units;
	}

	public String getPrice() {
		return price;
	}

	public String getDuration() {
		return duration;
	}
}
