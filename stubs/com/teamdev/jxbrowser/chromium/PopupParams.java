// Stand-in for the embedded Chromium browser library, which can't be had here:
// the popup window that a page asks to open.
package com.teamdev.jxbrowser.chromium;

public interface PopupParams
{
	String getURL();
}
