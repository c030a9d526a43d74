// Stand-in for the embedded Chromium browser library, which can't be had here:
// shows a popup window that a page opens.
package com.teamdev.jxbrowser.chromium;

public interface PopupContainer
{
}
