// Stand-in for the embedded Chromium browser library, which can't be had here:
// the logger of the stand-in browser.
package com.teamdev.jxbrowser.chromium;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggerProvider
{
	static final Logger LOGGER = Logger.getLogger("com.teamdev.jxbrowser.chromium");

	public static void setLevel(Level level)
	{
		LOGGER.setLevel(level);
	}
}
