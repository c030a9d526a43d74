/*
 * Event for a license check answer, reported as CHECK_USER_LICENSE, that keeps the given map of
 * LicenseInfo values and the transaction id. The listener method that takes this type is
 * licenseFeatureChecked.
 */
package com.ibm.spss.common.licensing.event;

import com.ibm.spss.common.licensing.LicenseInfo;

import java.util.HashMap;

public class LicenseManagerCheckLicenseEvent extends LicenseManagerEvent
{
	private HashMap<String, LicenseInfo> licensedFeatures;
	private String transactionID;

	public LicenseManagerCheckLicenseEvent(HashMap<String, LicenseInfo> licensedFeatures, String ibmId, String iui, String transactionID)
	{
		this.licensedFeatures = licensedFeatures;
		this.transactionID = transactionID;
	}

	@Override
	public LicenseManagerResponseEventType getEventType()
	{
		return LicenseManagerResponseEventType.CHECK_USER_LICENSE;
	}

	public HashMap<String, LicenseInfo> getLicensedFeatures()
	{
		return licensedFeatures;
	}

	public String getTransactionID()
	{
		return transactionID;
	}
}
