// Stand-in for the host application's BrowserLaunch, which can't be had here:
// opens a URL in the system browser where java.awt.Desktop can, else prints it.
package com.spss.uitools.help;

import java.awt.Desktop;
import java.net.URI;

public class BrowserLaunch
{
	private static final BrowserLaunch INSTANCE = new BrowserLaunch();

	public static BrowserLaunch getBrowserLaunch()
	{
		return INSTANCE;
	}

	public void openURL(String url)
	{
		try
		{
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			{
				Desktop.getDesktop().browse(new URI(url));
				return;
			}
		}
		catch (Exception e)
		{
			// fall through and print the URL
		}
		System.out.println("Open in a browser: " + url);
	}
}
