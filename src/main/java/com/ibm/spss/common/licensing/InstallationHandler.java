package com.ibm.spss.common.licensing;

import java.io.File;

public interface InstallationHandler
{
	/*
	 * Given the path to the downloaded install image, install the image.
	 */
	void performInstallation(File installerPath, boolean apply);
}
