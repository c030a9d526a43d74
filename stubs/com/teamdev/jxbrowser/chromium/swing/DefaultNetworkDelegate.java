// Stand-in for the embedded Chromium browser library, which can't be had here:
// the network delegate that accepts cookies and ignores the data received.
package com.teamdev.jxbrowser.chromium.swing;

import com.teamdev.jxbrowser.chromium.Cookie;
import com.teamdev.jxbrowser.chromium.DataReceivedParams;

import java.util.List;

public class DefaultNetworkDelegate
{
	public boolean onCanSetCookies(String url, List<Cookie> cookies)
	{
		return true;
	}

	public void onDataReceived(DataReceivedParams params)
	{
	}
}
