// Example host application: embeds the licensing library as a desktop application does.
// Against the license server stand-in the sign-in is refused, so the update check is not reached.
package host;

import com.ibm.spss.common.licensing.InstallationHandler;
import com.ibm.spss.common.licensing.LicenseManager;
import com.ibm.spss.common.licensing.ProductUpdateInfo.PlatformType;
import com.ibm.spss.common.licensing.logging.LicenseLogger;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JFrame;

public class LicensingExample
{
	public static void main(String[] args)
	{
		LicenseManager.setLogger(new LicenseLogger()
		{
			public void logTrace(String message)
			{
				System.out.println("TRACE " + message);
			}

			public void logError(String message)
			{
				System.out.println("ERROR " + message);
			}

			public void logWarning(String message)
			{
				System.out.println("WARNING " + message);
			}
		});

		JFrame frame = new JFrame("Licensing example");
		frame.setSize(400, 300);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);

		File tempDir = new File(System.getProperty("java.io.tmpdir"), "licensing-example");
		final LicenseManager manager = new LicenseManager(tempDir, "Example Statistics", "1.1.0",
				Preferences.userRoot().node("licensing-example"), false);
		manager.addInstallationHandler(new InstallationHandler()
		{
			public void performInstallation(File installerPath, boolean apply)
			{
				System.out.println("Install " + installerPath + (apply ? " as a patch" : " as a full installation"));
			}
		});

		if (!manager.isBaseLicensedCheckWithUI(frame, "example-base", null))
		{
			System.out.println("The product is not licensed");
			manager.shutdown();
			System.exit(1);
		}
		manager.manageProductUpdate(frame, "example-part", PlatformType.LINUX, "1.1.0", true, true, false);

		// a download may go on after the update dialog: closing the window ends the program
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				manager.shutdown();
				System.exit(0);
			}
		});
	}
}
