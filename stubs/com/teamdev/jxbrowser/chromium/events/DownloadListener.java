// Stand-in for the embedded Chromium browser library, which can't be had here:
// hears the progress of a download.
package com.teamdev.jxbrowser.chromium.events;

public interface DownloadListener
{
	void onDownloadUpdated(DownloadEvent event);
}
