// Stand-in for the embedded Chromium browser library, which can't be had here:
// the network service hands what the browser receives to its network delegate.
package com.teamdev.jxbrowser.chromium;

import com.teamdev.jxbrowser.chromium.swing.DefaultNetworkDelegate;

public class NetworkService
{
	volatile DefaultNetworkDelegate networkDelegate = new DefaultNetworkDelegate();

	public void setNetworkDelegate(DefaultNetworkDelegate networkDelegate)
	{
		this.networkDelegate = networkDelegate;
	}
}
