// Stand-in for the embedded Chromium browser library, which can't be had here:
// a frame's document loaded.
package com.teamdev.jxbrowser.chromium.events;

public class FrameLoadEvent extends LoadEvent
{
}
