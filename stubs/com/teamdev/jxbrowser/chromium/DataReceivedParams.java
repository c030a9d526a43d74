// Stand-in for the embedded Chromium browser library, which can't be had here:
// the body of a page that the browser received.
package com.teamdev.jxbrowser.chromium;

public class DataReceivedParams
{
	private final String url;
	private final String mimeType;
	private final byte[] data;

	public DataReceivedParams(String url, String mimeType, byte[] data)
	{
		this.url = url;
		this.mimeType = mimeType;
		this.data = data;
	}

	public String getURL()
	{
		return url;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public byte[] getData()
	{
		return data;
	}
}
