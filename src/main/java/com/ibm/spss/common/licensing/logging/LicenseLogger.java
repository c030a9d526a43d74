/*
 * Logging contract with separate trace, error and warning message levels.
 */
package com.ibm.spss.common.licensing.logging;

public interface LicenseLogger
{
	void logTrace(String message);
	void logError(String message);
	void logWarning(String message);
}
