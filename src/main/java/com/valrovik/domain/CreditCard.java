/*
 * Holds one card's details as strings, set by the constructor and read back through getters.
 * Setters can change each field except country and phone number, which stay as constructed.
 */
package com.valrovik.domain;

/**
 * Card details as typed on CreditCardPayment and sent by SubscriberManager.addPaymentExtra.
 */
public class CreditCard {

	private String email;
	private String cardNumber;
	private String country;
	/**
	 * Kept as text like the other fields, so a leading zero in the typed code is not lost.
	 */
	private String cvv;
	private String expMonth;
	private String expYear;
	private String name;
	private String phoneNo;

	/**
	 * Argument order matters: every parameter is a String, so swapping two, such as expMonth and
	 * expYear, still compiles.
	 */
	public CreditCard(String email, String cardNumber, String country, String cvv,
			String expMonth, String expYear, String name, String phoneNo) {
		this.email = email;
		this.cardNumber = cardNumber;
		this.country = country;
		this.cvv = cvv;
		this.expMonth = expMonth;
		this.expYear = expYear;
		this.name = name;
		this.phoneNo = phoneNo;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getCountry() {
		return country;
	}

	public String getCvv() {
		return cvv;
	}

	public void setCvv(String cvv) {
		this.cvv = cvv;
	}

	public String getExpMonth() {
		return expMonth;
	}

	public void setExpMonth(String expMonth) {
		this.expMonth = expMonth;
	}

	public String getExpYear() {
		return expYear;
	}

	public void setExpYear(String expYear) {
		this.expYear = expYear;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoneNo() {
		return phoneNo;
	}
}
