package com.ibm.spss.common.licensing.event;

public class LicenseManagerDeactivateEvent extends LicenseManagerEvent
{
	private String ibmId;
	private String iui;
	private String transactionID;

	public LicenseManagerDeactivateEvent(String ibmId, String iui, String transactionID)
	{
		this.ibmId = ibmId;
		this.iui = iui;
		this.transactionID = transactionID;
	}

	@Override
	public LicenseManagerResponseEventType getEventType()
	{
		return LicenseManagerResponseEventType.DEACTIVATE;
	}

	public String getTransactionID()
	{
		return transactionID;
	}
}
