// Stand-in for the embedded Chromium browser library, which can't be had here:
// loads URLs with the JDK's HttpURLConnection, each on a thread of its own. A page's body goes
// to the network delegate; an attachment, or a body that is not text, is a download.
package com.teamdev.jxbrowser.chromium;

import com.teamdev.jxbrowser.chromium.events.FailLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.FinishLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.LoadListener;
import com.teamdev.jxbrowser.chromium.events.StartLoadingEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class Browser
{
	// The data folders that live browsers hold
	private static final Set<String> dataDirsInUse = new HashSet<String>();

	private final BrowserContext context;
	private final String dataDir;
	private final CookieStorage cookieStorage = new CookieStorage();
	private final List<LoadListener> loadListeners = new CopyOnWriteArrayList<LoadListener>();
	private final Set<HttpURLConnection> connections = Collections.synchronizedSet(new HashSet<HttpURLConnection>());
	private volatile DownloadHandler downloadHandler;

	public Browser(BrowserContext context)
	{
		dataDir = new File(context.getDataDir()).getAbsolutePath();
		synchronized (dataDirsInUse)
		{
			if (!dataDirsInUse.add(dataDir))
				throw new BrowserException("The data folder is in use by another browser: " + dataDir);
		}
		new File(dataDir).mkdirs();
		this.context = context;
	}

	public BrowserContext getContext()
	{
		return context;
	}

	public CookieStorage getCookieStorage()
	{
		return cookieStorage;
	}

	// Pages run no scripts here, so they open no popups
	public void setPopupHandler(PopupHandler popupHandler)
	{
	}

	public void setDownloadHandler(DownloadHandler downloadHandler)
	{
		this.downloadHandler = downloadHandler;
	}

	public void addLoadListener(LoadListener listener)
	{
		loadListeners.add(listener);
	}

	public void loadURL(String url)
	{
		loadURL(new LoadURLParams(url));
	}

	/**
	 * Each load runs on its own thread, so two loads run side by side and finish in any order.
	 * This is unlike Chromium, where a new navigation replaces the one under way.
	 */
	public void loadURL(final LoadURLParams params)
	{
		Thread loader = new Thread(new Runnable()
		{
			public void run()
			{
				load(params);
			}
		}, "Browser load " + params.url);
		loader.setDaemon(true);
		loader.start();
	}

	// Ends the loads under way
	public void stop()
	{
		synchronized (connections)
		{
			for (HttpURLConnection connection : connections)
				connection.disconnect();
		}
	}

	public void dispose()
	{
		stop();
		synchronized (dataDirsInUse)
		{
			dataDirsInUse.remove(dataDir);
		}
	}

	private void load(LoadURLParams params)
	{
		LoggerProvider.LOGGER.info("Loading " + params.url);
		for (LoadListener listener : loadListeners)
			listener.onStartLoadingFrame(new StartLoadingEvent());
		HttpURLConnection connection = null;
		try
		{
			// HttpURLConnection follows redirects only within one protocol, unlike Chromium, which
			// also follows a redirect from http to https.
			connection = (HttpURLConnection) new URL(params.url).openConnection();
			connections.add(connection);
			for (String header : params.extraHeaders.split("\n"))
			{
				int colon = header.indexOf(':');
				if (colon > 0)
					connection.setRequestProperty(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
			}
			if (params.postData != null)
			{
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(params.postData.getBytes(Charset.forName("UTF-8")));
				out.close();
			}
			InputStream in = (connection.getResponseCode() >= 400) ? connection.getErrorStream() : connection.getInputStream();
			// Cookies are kept but never sent with later requests, unlike a real browser, which
			// sends stored cookies back to matching URLs.
			storeCookies(params.url, connection);
			String contentType = (connection.getContentType() == null) ? "" : connection.getContentType();
			String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ENGLISH);
			String disposition = connection.getHeaderField("Content-Disposition");
			boolean isText = mimeType.startsWith("text/") || mimeType.endsWith("json");
			if ((in != null) && (!isText || ((disposition != null) && disposition.trim().startsWith("attachment"))))
			{
				download(params.url, in, connection.getContentLengthLong());
			}
			else
			{
				byte[] data = (in == null) ? new byte[0] : readAll(in);
				context.getNetworkService().networkDelegate.onDataReceived(new DataReceivedParams(params.url, mimeType, data));
				for (LoadListener listener : loadListeners)
					listener.onFinishLoadingFrame(new FinishLoadingEvent());
			}
		}
		catch (IOException e)
		{
			LoggerProvider.LOGGER.info("Loading " + params.url + " failed: " + e);
			// a failed load still ends with the finish event, as the browser then shows its error page
			for (LoadListener listener : loadListeners)
			{
				listener.onFailLoadingFrame(new FailLoadingEvent());
				listener.onFinishLoadingFrame(new FinishLoadingEvent());
			}
		}
		finally
		{
			connections.remove(connection);
		}
	}

	private void download(String url, InputStream in, long totalBytes) throws IOException
	{
		String name = new File(new URL(url).getPath()).getName();
		DownloadItem item = new DownloadItem(new File(System.getProperty("java.io.tmpdir"), name.isEmpty() ? "download" : name), totalBytes);
		DownloadHandler handler = downloadHandler;
		if ((handler != null) && handler.allowDownload(item))
			item.save(in);
		else
			in.close();
	}

	private void storeCookies(String url, HttpURLConnection connection)
	{
		List<Cookie> cookies = new ArrayList<Cookie>();
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
		{
			if ("Set-Cookie".equalsIgnoreCase(header.getKey()))
			{
				for (String value : header.getValue())
				{
					for (HttpCookie cookie : HttpCookie.parse(value))
						cookies.add(new Cookie(cookie));
				}
			}
		}
		if (!cookies.isEmpty() && context.getNetworkService().networkDelegate.onCanSetCookies(url, cookies))
			cookieStorage.add(url, cookies);
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) > 0)
			data.write(buffer, 0, count);
		in.close();
		return data.toByteArray();
	}
}
