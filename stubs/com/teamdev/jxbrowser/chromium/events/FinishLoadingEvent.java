// Stand-in for the embedded Chromium browser library, which can't be had here:
// a load finished.
package com.teamdev.jxbrowser.chromium.events;

public class FinishLoadingEvent extends LoadEvent
{
}
