// Stand-in for the embedded Chromium browser library, which can't be had here:
// keeps the cookies that responses set, in the JDK's cookie store.
package com.teamdev.jxbrowser.chromium;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CookieStorage
{
	private final CookieStore store = new CookieManager().getCookieStore();

	void add(String url, List<Cookie> cookies)
	{
		for (Cookie cookie : cookies)
			store.add(URI.create(url), cookie.cookie);
	}

	public List<Cookie> getAllCookies()
	{
		return wrap(store.getCookies());
	}

	public List<Cookie> getAllCookies(String url)
	{
		return wrap(store.get(URI.create(url)));
	}

	public void deleteAll()
	{
		store.removeAll();
	}

	private static List<Cookie> wrap(List<HttpCookie> cookies)
	{
		List<Cookie> result = new ArrayList<Cookie>();
		for (HttpCookie cookie : cookies)
			result.add(new Cookie(cookie));
		return result;
	}
}
