/*
 * Event for a deactivation answer: it keeps only the transaction id and reports itself as
 * DEACTIVATE.
 */
package com.ibm.spss.common.licensing.event;

public class LicenseManagerDeactivateEvent extends LicenseManagerEvent
{
	private String transactionID;

	public LicenseManagerDeactivateEvent(String ibmId, String iui, String transactionID)
	{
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
