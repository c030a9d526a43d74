// Stand-in for the embedded Chromium browser library, which can't be had here:
// a download that streams a response body to its destination file.
package com.teamdev.jxbrowser.chromium;

import com.teamdev.jxbrowser.chromium.events.DownloadEvent;
import com.teamdev.jxbrowser.chromium.events.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadItem
{
	private final List<DownloadListener> listeners = new CopyOnWriteArrayList<DownloadListener>();
	private volatile File destinationFile;
	private final long totalBytes;
	private volatile long receivedBytes;
	private volatile long currentSpeed;
	private volatile boolean completed;
	private volatile boolean cancelled;

	DownloadItem(File destinationFile, long totalBytes)
	{
		this.destinationFile = destinationFile;
		this.totalBytes = totalBytes;
	}

	// Streams the body to the destination file; each chunk fires an update, and a last one when complete
	void save(InputStream in) throws IOException
	{
		long start = System.currentTimeMillis();
		OutputStream out = new FileOutputStream(destinationFile);
		try
		{
			byte[] buffer = new byte[64 * 1024];
			int count;
			while (!cancelled && (count = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, count);
				receivedBytes += count;
				currentSpeed = receivedBytes * 1000 / Math.max(1, System.currentTimeMillis() - start);
				fireUpdated();
			}
		}
		finally
		{
			out.close();
			in.close();
		}
		// A cancelled download fires no update and offers no way to read that it was cancelled,
		// unlike JxBrowser, whose listeners hear of the cancel.
		if (cancelled)
		{
			destinationFile.delete();
		}
		else
		{
			completed = true;
			fireUpdated();
		}
	}

	private void fireUpdated()
	{
		for (DownloadListener listener : listeners)
			listener.onDownloadUpdated(new DownloadEvent(this));
	}

	public void addDownloadListener(DownloadListener listener)
	{
		listeners.add(listener);
	}

	public File getDestinationFile()
	{
		return destinationFile;
	}

	public void setDestinationFile(File destinationFile)
	{
		this.destinationFile = destinationFile;
	}

	public long getTotalBytes()
	{
		return totalBytes;
	}

	public long getReceivedBytes()
	{
		return receivedBytes;
	}

	// Bytes a second
	public long getCurrentSpeed()
	{
		return currentSpeed;
	}

	public int getPercentComplete()
	{
		return (totalBytes > 0) ? (int) (receivedBytes * 100 / totalBytes) : 0;
	}

	public boolean isCompleted()
	{
		return completed;
	}

	public void cancel()
	{
		cancelled = true;
	}
}
