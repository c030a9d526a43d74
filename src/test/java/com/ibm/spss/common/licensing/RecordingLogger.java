/*
 * Keeps only error messages and drops trace and warning ones, so tests can ask whether any logged
 * error holds a given text.
 */
package com.ibm.spss.common.licensing;

import com.ibm.spss.common.licensing.logging.LicenseLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Keeps the errors that the license manager logs
class RecordingLogger implements LicenseLogger
{
	final List<String> errors = new CopyOnWriteArrayList<String>();

	public void logTrace(String message)
	{
	}

	public void logError(String message)
	{
		errors.add(message);
	}

	public void logWarning(String message)
	{
	}

	/**
	 * A case-sensitive substring match; false while nothing has been logged.
	 */
	boolean hasErrorContaining(String text)
	{
		for (String error : errors)
		{
			if (error.contains(text))
				return true;
		}
		return false;
	}
}
