// Stand-in for the embedded Chromium browser library, which can't be had here:
// what to load: a URL, and for a POST its data and extra header lines.
package com.teamdev.jxbrowser.chromium;

public class LoadURLParams
{
	final String url;
	final String postData;
	final String extraHeaders;

	public LoadURLParams(String url)
	{
		this(url, null, "");
	}

	public LoadURLParams(String url, String postData, String extraHeaders)
	{
		this.url = url;
		this.postData = postData;
		this.extraHeaders = extraHeaders;
	}
}
