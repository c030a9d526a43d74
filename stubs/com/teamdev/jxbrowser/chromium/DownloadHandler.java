// Stand-in for the embedded Chromium browser library, which can't be had here:
// asked whether a download may start.
package com.teamdev.jxbrowser.chromium;

public interface DownloadHandler
{
	boolean allowDownload(DownloadItem downloadItem);
}
