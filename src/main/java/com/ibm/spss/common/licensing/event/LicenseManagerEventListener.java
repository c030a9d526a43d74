package com.ibm.spss.common.licensing.event;

/**
 * 
 * Receives the events that the LicenseManager raises for the responses of the license server
 *
 */
public interface LicenseManagerEventListener
{
	void userAuthenticated(LicenseManagerAuthenticationEvent event);

	void userActivated(LicenseManagerActivateEvent event);

	void userDeactivated(LicenseManagerDeactivateEvent event);

	void licenseFeatureChecked(LicenseManagerCheckLicenseEvent event);

	void productUpdateAvailable(LicenseManagerProductUpdateEvent event);
}
