package com.ibm.spss.common.licensing.util;

import java.util.Locale;

/**
 * 
 * The operating system this program runs on
 *
 */
public class OSInfo
{
	public enum OSType
	{
		WIN,
		MAC,
		LINUX,
		OTHER
	}

	//
	// METHOD NAME: 	getOSType
	// DESCRIPTION: 	Returns the operating system type from the os.name property
	//
	public static OSType getOSType()
	{
		String osName = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
		if (osName.startsWith("windows"))
			return OSType.WIN;
		if (osName.startsWith("mac"))
			return OSType.MAC;
		if (osName.startsWith("linux"))
			return OSType.LINUX;
		return OSType.OTHER;
	}

	public static boolean is64Bit()
	{
		return System.getProperty("os.arch", "").contains("64");
	}
}
