// Stand-in for the embedded Chromium browser library, which can't be had here:
// a browser context holds the data folder and the network service of its browsers.
package com.teamdev.jxbrowser.chromium;

public class BrowserContext
{
	private final String dataDir;
	private final NetworkService networkService = new NetworkService();

	public BrowserContext(BrowserContextParams params)
	{
		this.dataDir = params.dataDir;
	}

	public String getDataDir()
	{
		return dataDir;
	}

	public NetworkService getNetworkService()
	{
		return networkService;
	}
}
