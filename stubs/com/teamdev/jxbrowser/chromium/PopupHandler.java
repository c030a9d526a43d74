// Stand-in for the embedded Chromium browser library, which can't be had here:
// decides where a popup window that a page opens is shown.
package com.teamdev.jxbrowser.chromium;

public interface PopupHandler
{
	PopupContainer handlePopup(PopupParams params);
}
