// Stand-in for the embedded Chromium browser library, which can't be had here:
// a frame's load is about to start.
package com.teamdev.jxbrowser.chromium.events;

public class ProvisionalLoadingEvent extends LoadEvent
{
}
