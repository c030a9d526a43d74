/*
 * Activation event that differs from its parent only in reporting REACTIVATE, so a listener
 * switching on getEventType can tell a reactivation apart while reading the same map and
 * transaction id.
 */
package com.ibm.spss.common.licensing.event;

import com.ibm.spss.common.licensing.LicenseInfo;

import java.util.HashMap;

public class LicenseManagerReactivateEvent extends LicenseManagerActivateEvent
{
	public LicenseManagerReactivateEvent(HashMap<String, LicenseInfo> licensedFeatures, String ibmId, String iui, String transactionID)
	{
		super(licensedFeatures, ibmId, iui, transactionID);
	}

	@Override
	public LicenseManagerResponseEventType getEventType()
	{
		return LicenseManagerResponseEventType.REACTIVATE;
	}
}
