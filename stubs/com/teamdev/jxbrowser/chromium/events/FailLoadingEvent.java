// Stand-in for the embedded Chromium browser library, which can't be had here:
// a load failed.
package com.teamdev.jxbrowser.chromium.events;

public class FailLoadingEvent extends LoadEvent
{
}
