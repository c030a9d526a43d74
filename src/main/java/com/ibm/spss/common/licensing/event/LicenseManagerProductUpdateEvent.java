/*
 * Event for an update check answer, reported as PRODUCT_UPDATE, whose only payload is the
 * ProductUpdateInfo passed in; productUpdateAvailable is the listener method for it.
 */
package com.ibm.spss.common.licensing.event;

import com.ibm.spss.common.licensing.ProductUpdateInfo;

public class LicenseManagerProductUpdateEvent extends LicenseManagerEvent
{
	private ProductUpdateInfo productUpdateInfo;

	public LicenseManagerProductUpdateEvent(String transactionID, ProductUpdateInfo productUpdateInfo)
	{
		this.productUpdateInfo = productUpdateInfo;
	}

	@Override
	public LicenseManagerResponseEventType getEventType()
	{
		return LicenseManagerResponseEventType.PRODUCT_UPDATE;
	}

	public ProductUpdateInfo getProductUpdateInfo()
	{
		return productUpdateInfo;
	}
}
