// Stand-in for the host application's CommonState, which can't be had here:
// the application type is the one the host names in the system property application.type.
package com.spss.shared.core_tools.format;

public class CommonState
{
	public enum AppType
	{
		MODELER,
		MODELERCLOUD,
		OTHER
	}

	public static AppType getApplicationType()
	{
		for (AppType type : AppType.values())
		{
			if (type.name().equalsIgnoreCase(System.getProperty("application.type", "")))
				return type;
		}
		return AppType.OTHER;
	}
}
