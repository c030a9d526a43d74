package com.ibm.spss.common.licensing.event;

import com.ibm.spss.common.licensing.ProductUpdateInfo;

public class LicenseManagerProductUpdateEvent extends LicenseManagerEvent
{
	private String transactionID;
	private ProductUpdateInfo productUpdateInfo;

	public LicenseManagerProductUpdateEvent(String transactionID, ProductUpdateInfo productUpdateInfo)
	{
		this.transactionID = transactionID;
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
