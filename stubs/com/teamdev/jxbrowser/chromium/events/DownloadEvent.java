// Stand-in for the embedded Chromium browser library, which can't be had here:
// a download made progress or completed.
package com.teamdev.jxbrowser.chromium.events;

import com.teamdev.jxbrowser.chromium.DownloadItem;

public class DownloadEvent
{
	private final DownloadItem downloadItem;

	public DownloadEvent(DownloadItem downloadItem)
	{
		this.downloadItem = downloadItem;
	}

	public DownloadItem getDownloadItem()
	{
		return downloadItem;
	}
}
