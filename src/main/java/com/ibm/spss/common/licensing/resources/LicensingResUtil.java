package com.ibm.spss.common.licensing.resources;

import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.ResourceBundle;

/**
 * 
 * Serves the localizable strings and the images of the licensing library
 *
 */
public class LicensingResUtil
{
	private static final String BUNDLE_NAME = "com.ibm.spss.common.licensing.resources.Licensing";

	//
	// METHOD NAME: 	getString
	// DESCRIPTION: 	Returns the string of the given key
	//
	public static String getString(String key)
	{
		return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
	}

	//
	// METHOD NAME: 	getAccessKey
	// DESCRIPTION: 	Returns the key code of the mnemonic character of the given key
	//
	public static int getAccessKey(String key)
	{
		String accessKey = getString(key);
		return accessKey.isEmpty() ? KeyEvent.VK_UNDEFINED : KeyEvent.getExtendedKeyCodeForChar(accessKey.charAt(0));
	}

	public static URL getImageResource(String name)
	{
		return LicensingResUtil.class.getResource(name);
	}
}
