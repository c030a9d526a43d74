// Stand-in for the embedded Chromium browser library, which can't be had here:
// thrown when a browser can't be created.
package com.teamdev.jxbrowser.chromium;

public class BrowserException extends RuntimeException
{
	public BrowserException(String message)
	{
		super(message);
	}
}
