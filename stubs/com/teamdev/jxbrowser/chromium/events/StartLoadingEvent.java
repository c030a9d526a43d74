// Stand-in for the embedded Chromium browser library, which can't be had here:
// a load started.
package com.teamdev.jxbrowser.chromium.events;

public class StartLoadingEvent extends LoadEvent
{
}
