// Stand-in for the embedded Chromium browser library, which can't be had here:
// the Swing component that shows a browser; this one renders nothing.
package com.teamdev.jxbrowser.chromium.swing;

import com.teamdev.jxbrowser.chromium.Browser;

import java.awt.Color;

import javax.swing.JPanel;

public class BrowserView extends JPanel
{
	public BrowserView(Browser browser)
	{
		setBackground(Color.white);
	}
}
