// Stand-in for the embedded Chromium browser library, which can't be had here:
// hears the loads of a browser.
package com.teamdev.jxbrowser.chromium.events;

public interface LoadListener
{
	void onStartLoadingFrame(StartLoadingEvent event);

	void onProvisionalLoadingFrame(ProvisionalLoadingEvent event);

	void onFinishLoadingFrame(FinishLoadingEvent event);

	void onFailLoadingFrame(FailLoadingEvent event);

	void onDocumentLoadedInFrame(FrameLoadEvent event);

	void onDocumentLoadedInMainFrame(LoadEvent event);
}
