// Stand-in for the embedded Chromium browser library, which can't be had here:
// a cookie that a response set.
package com.teamdev.jxbrowser.chromium;

import java.net.HttpCookie;

public class Cookie
{
	final HttpCookie cookie;

	Cookie(HttpCookie cookie)
	{
		this.cookie = cookie;
	}
}
