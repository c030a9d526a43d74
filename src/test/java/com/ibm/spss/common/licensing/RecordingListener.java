/*
 * Records each event that a LicenseManager fires, whatever its kind, in one list in arrival order,
 * so a test can later check which events came and in what order.
 */
package com.ibm.spss.common.licensing;

import com.ibm.spss.common.licensing.event.LicenseManagerActivateEvent;
import com.ibm.spss.common.licensing.event.LicenseManagerAuthenticationEvent;
import com.ibm.spss.common.licensing.event.LicenseManagerCheckLicenseEvent;
import com.ibm.spss.common.licensing.event.LicenseManagerDeactivateEvent;
import com.ibm.spss.common.licensing.event.LicenseManagerEvent;
import com.ibm.spss.common.licensing.event.LicenseManagerEventListener;
import com.ibm.spss.common.licensing.event.LicenseManagerProductUpdateEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Keeps the events that the license manager fires
class RecordingListener implements LicenseManagerEventListener
{
	/**
	 * A CopyOnWriteArrayList lets a test read the list while other threads still add to it,
	 * without ConcurrentModificationException.
	 */
	final List<LicenseManagerEvent> events = new CopyOnWriteArrayList<LicenseManagerEvent>();

	public void userAuthenticated(LicenseManagerAuthenticationEvent event)
	{
		events.add(event);
	}

	public void userActivated(LicenseManagerActivateEvent event)
	{
		events.add(event);
	}

	public void userDeactivated(LicenseManagerDeactivateEvent event)
	{
		events.add(event);
	}

	public void licenseFeatureChecked(LicenseManagerCheckLicenseEvent event)
	{
		events.add(event);
	}

	public void productUpdateAvailable(LicenseManagerProductUpdateEvent event)
	{
		events.add(event);
	}
}
