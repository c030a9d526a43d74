// Stand-in for the embedded Chromium browser library, which can't be had here:
// the event of a load.
package com.teamdev.jxbrowser.chromium.events;

public class LoadEvent
{
}
