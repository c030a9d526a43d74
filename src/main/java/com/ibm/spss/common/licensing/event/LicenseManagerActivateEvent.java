/*
 * Event for an activation answer that keeps the given map of LicenseInfo values and the
 * transaction id, and reports itself as ACTIVATE. The map is stored as passed, not copied, so
 * later changes made by either side are seen by both.
 */
package com.ibm.spss.common.licensing.event;

import com.ibm.spss.common.licensing.LicenseInfo;

import java.util.HashMap;

public class LicenseManagerActivateEvent extends LicenseManagerEvent
{
	private HashMap<String, LicenseInfo> licensedFeatures;
	private String transactionID;

	public LicenseManagerActivateEvent(HashMap<String, LicenseInfo> licensedFeatures, String ibmId, String iui, String transactionID)
	{
		this.licensedFeatures = licensedFeatures;
		this.transactionID = transactionID;
	}

	@Override
	public LicenseManagerResponseEventType getEventType()
	{
		return LicenseManagerResponseEventType.ACTIVATE;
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
