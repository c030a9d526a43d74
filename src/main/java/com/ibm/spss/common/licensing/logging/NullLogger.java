/*
 * Implements the licensing logger by discarding every trace, error and warning message it is
 * given.
 */
package com.ibm.spss.common.licensing.logging;

public class NullLogger implements LicenseLogger
{

	@Override
	public void logTrace(String message)
	{
		return;
	}

	@Override
	public void logError(String message)
	{
		return;
	}


	@Override
	public void logWarning(String message)
	{
		return;
	}

}
