/*
 * Carries a subscriber's account, device and data-package details as 20 strings, with no parsing
 * or checks. Quantities such as dataLimit and usedData, dates and flags stay as text, so callers
 * must convert them. Getters return exactly what was set, including null.
 */
package com.valrovik.domain;

public class Subscriber{

    private String email;
    private String password;
    private String imsi;
    private String imei;
    private String oauthType;
    /**
     * The identifier is a String, not a number, so values are compared as text.
     */
    private String id;
    private String userType;
    private String dataLimit;
    private String dataUnit;
    private String usedData;
    private String expireDate;
    private String mobileNumber;
    /**
     * A flag held as a string: any value, such as "true" or "1", is stored as given.
     */
    private String isActivatePayment;
    private String nickName;
    private String imageUrl;
    private String consumerDataPkgId;
    private String consumerDataPkgData;
    private String consumerDataPkgUsage;
    private String consumerDataPkgExpDate;
    private String countryCode;

    /**
     * Leaves every field null until setters are called.
     */
    public Subscriber() {}
    
    /**
     * The parameter order differs from the field order: isActivatePayment comes before
     * mobileNumber. Because both are Strings, swapping them at a call site compiles and silently
     * stores each value in the other field.
     */
    public Subscriber(String email, String password, String imsi, String imei, String oauthType, String id,
			String userType, String dataLimit, String dataUnit, String usedData,
			String expireDate, String isActivatePayment, String mobileNumber,
			String nickName, String imageUrl, String consumerDataPkgId,
			String consumerDataPkgData, String consumerDataPkgUsage,
			String consumerDataPkgExpDate, String countryCode) {
		// Calls Object's constructor, which does nothing beyond what Java would do implicitly.
		super();
		this.email = email;
		this.password = password;
		this.imsi = imsi;
		this.imei = imei;
		this.oauthType = oauthType;
		this.id = id;
		this.userType = userType;
		this.dataLimit = dataLimit;
		this.dataUnit = dataUnit;
		this.usedData = usedData;
		this.expireDate = expireDate;
		this.isActivatePayment = isActivatePayment;
		this.mobileNumber = mobileNumber;
		this.nickName = nickName;
		this.imageUrl = imageUrl;
		this.consumerDataPkgId = consumerDataPkgId;
		this.consumerDataPkgData = consumerDataPkgData;
		this.consumerDataPkgUsage = consumerDataPkgUsage;
		this.consumerDataPkgExpDate = consumerDataPkgExpDate;
		this.countryCode = countryCode;
	}



	/**
	 * Returns the package expiry date exactly as it was stored, with no date parsing.
	 */
	public String getConsumerDataPkgExpDate() {
		return consumerDataPkgExpDate;
	}

	public void setConsumerDataPkgExpDate(String consumerDataPkgExpDate) {
		this.consumerDataPkgExpDate = consumerDataPkgExpDate;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getImsi() {
		return imsi;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getOauthType() {
		return oauthType;
	}

	public void setOauthType(String oauthType) {
		this.oauthType = oauthType;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getDataLimit() {
		return dataLimit;
	}

	/**
	 * Any text is accepted, including an empty string or one that is not a number.
	 */
	public void setDataLimit(String dataLimit) {
		this.dataLimit = dataLimit;
	}

	public String getDataUnit() {
		return dataUnit;
	}

	public void setDataUnit(String dataUnit) {
		this.dataUnit = dataUnit;
	}

	public String getUsedData() {
		return usedData;
	}

	public void setUsedData(String usedData) {
		this.usedData = usedData;
	}

	public String getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(String expireDate) {
		this.expireDate = expireDate;
	}

	/**
	 * Unlike the other pairs, this setter comes before its getter. Null and any string are kept
	 * unchanged.
	 */
	public void setIsActivatePayment(String isActivatePayment) {
		this.isActivatePayment = isActivatePayment;
	}

	public String getIsActivatePayment() {
		return isActivatePayment;
	}

	public String getMobileNumber() {
		return mobileNumber;
	}

	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getConsumerDataPkgId() {
		return consumerDataPkgId;
	}

	public void setConsumerDataPkgId(String consumerDataPkgId) {
		this.consumerDataPkgId = consumerDataPkgId;
	}

	/**
	 * Holds the package's total data as text, without its unit. The unit is held separately in
	 * dataUnit.
	 */
	public String getConsumerDataPkgData() {
		return consumerDataPkgData;
	}

	public void setConsumerDataPkgData(String consumerDataPkgData) {
		this.consumerDataPkgData = consumerDataPkgData;
	}

	public String getConsumerDataPkgUsage() {
		return consumerDataPkgUsage;
	}

	public void setConsumerDataPkgUsage(String consumerDataPkgUsage) {
		this.consumerDataPkgUsage = consumerDataPkgUsage;
	}

	/**
	 * Stored as given. No format or length is enforced.
	 */
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getCountryCode() {
		return countryCode;
	}

}
