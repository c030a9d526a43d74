/*
 * Event for a sign-in answer that carries the login id and unique id exactly as received and
 * reports itself as AUTHENTICATE.
 */
package com.ibm.spss.common.licensing.event;

public class LicenseManagerAuthenticationEvent extends LicenseManagerEvent
{
	private String ibmId;
	private String iui;

	public LicenseManagerAuthenticationEvent(String ibmId, String iui)
	{
		this.ibmId = ibmId;
		this.iui = iui;
	}

	@Override
	public LicenseManagerResponseEventType getEventType()
	{
		return LicenseManagerResponseEventType.AUTHENTICATE;
	}

	public String getIBMId()
	{
		return ibmId;
	}

	public String getIUI()
	{
		return iui;
	}
}
