// Stand-in for the embedded Chromium browser library, which can't be had here:
// the parameters of a browser context: its data folder.
package com.teamdev.jxbrowser.chromium;

public class BrowserContextParams
{
	final String dataDir;

	public BrowserContextParams(String dataDir)
	{
		this.dataDir = dataDir;
	}
}
