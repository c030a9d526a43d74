/*
 * Holds one feature's license answer as an immutable value: the constructor sets five fields once,
 * getters read them back, and toString prints them all for logs. Wrapper types let a missing
 * licensed flag, expiry date or day count stay null instead of taking a default.
 */
package com.ibm.spss.common.licensing;

import java.util.Date;

/**
 * 
 * The license state of one feature as received from the license server
 *
 */
public class LicenseInfo
{
	/**
	 * Status values a feature's license can carry; the shown code only stores and prints them.
	 */
	public enum LicenseStatus
	{
		UNKNOWN,
		LICENSED,
		NOT_LICENSED,
		LICENSE_DELETED,
		LICENSE_SUSPENDED,
		ACTIVATED,
		DEACTIVATED,
		ACTIVATED_ON_OTHER_MACHINE,
		ACTIVATION_ERROR,
		ACTIVATION_DENIED
	}

	private String featureName;
	private Boolean licensed;
	private LicenseStatus licenseStatus;
	private Date expiryDate;
	private Long expiryDaysLeft;

	public LicenseInfo(String featureName, Boolean licensed, LicenseStatus licenseStatus, Date expiryDate, Long expiryDaysLeft)
	{
		this.featureName = featureName;
		this.licensed = licensed;
		this.licenseStatus = licenseStatus;
		this.expiryDate = expiryDate;
		this.expiryDaysLeft = expiryDaysLeft;
	}

	public String getFeatureName()
	{
		return featureName;
	}

	public boolean isLicensed()
	{
		// A null flag counts as not licensed, so an answer without the flag never reads as
		// licensed.
		return (licensed != null) && licensed.booleanValue();
	}

	public LicenseStatus getLicenseStatus()
	{
		return licenseStatus;
	}

	public Date getExpiryDate()
	{
		return expiryDate;
	}

	public Long getExpiryDaysLeft()
	{
		return expiryDaysLeft;
	}

	@Override
	public String toString()
	{
		return "LicenseInfo[feature=" + featureName + ", licensed=" + isLicensed() + ", status=" + licenseStatus
				+ ", expiryDate=" + expiryDate + ", expiryDaysLeft=" + expiryDaysLeft + "]";
	}
}
