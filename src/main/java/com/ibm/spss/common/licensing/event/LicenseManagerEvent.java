package com.ibm.spss.common.licensing.event;

/**
 * 
 * An event raised by the LicenseManager for a response of the license server
 *
 */
public abstract class LicenseManagerEvent
{
	public enum LicenseManagerResponseEventType
	{
		AUTHENTICATE,
		ACTIVATE,
		REACTIVATE,
		DEACTIVATE,
		CHECK_USER_LICENSE,
		PRODUCT_UPDATE
	}

	public abstract LicenseManagerResponseEventType getEventType();
}
