/*
 * Runs a LicenseManager against the HTTPS server that LicenseServerStandIn starts, and checks what
 * it reports while no license is saved: online state, license checks, product updates and
 * sign-out. setUp swaps in a RecordingLogger, starts the server and makes a Preferences node for
 * the test. newManager keeps its manager in a field so tearDown can shut it down. RelayBrowser
 * plays the caller's external browser, sending requests itself and counting alerts.
 */
package com.ibm.spss.common.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONObject;
import com.ibm.spss.common.licensing.LicenseManager.LicenseOnlineState;
import com.ibm.spss.common.licensing.ProductUpdateInfo.PlatformType;
import com.ibm.spss.common.licensing.ProductUpdateInfo.UpdateHistoryItem;
import com.ibm.spss.common.licensing.ProductUpdateInfo.UpdateStatus;
import com.ibm.spss.common.licensing.logging.NullLogger;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.Preferences;

import licenseserver.LicenseServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Jobs that talk to the license server stand-in, which each test starts on the port that surefire names
public class LicenseServerJobsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final RecordingLogger logger = new RecordingLogger();
	private HttpsServer server;
	private Preferences prefs;
	private LicenseManager manager;

	@Before
	public void setUp() throws Exception
	{
		LicenseManager.setLogger(logger);
		server = LicenseServerStandIn.start(Integer.parseInt(System.getProperty("licenseServerPort")));
		// The nanoTime suffix gives each test a node of its own, so what one manager saves is not
		// seen by the next test; tearDown removes the node again.
		prefs = Preferences.userRoot().node("licensing-test/" + System.nanoTime());
	}

	@After
	public void tearDown() throws Exception
	{
		if (manager != null)
			manager.shutdown();
		server.stop(0);
		prefs.removeNode();
		// The static logger is put back last, so code run by later tests in the same JVM doesn't
		// write into this test's recorder.
		LicenseManager.setLogger(new NullLogger());
	}

	private LicenseManager newManager(IExternalBrowser externalBrowser)
	{
		// Each manager a test builds gets the same prefs node and temporary folder, so a second
		// manager sees what the first one saved.
		manager = new LicenseManager(new File(tmp.getRoot(), "temp"), "Example Statistics", "1.1.0", prefs, false, 1, externalBrowser, false);
		return manager;
	}

	@Test
	public void silentCheckWithoutLicenseNeedsAuthentication()
	{
		// The fresh prefs node holds no credentials, so the server is reached, yet sign-in is
		// still required and the base feature can't run.
		LicenseManager.LicenseCheckResults results = newManager(null).performLicenseCheckSilent(null, "example-base", null);
		assertEquals(LicenseOnlineState.VALID_SERVER_REACHABLE, results.getLicenseOnlineState());
		assertTrue(results.mRequiredAuthentication);
		assertFalse(results.canRunBase());
		assertFalse(manager.hasActivationCredentialsInRegistry());
	}

	@Test
	public void onlineStateFollowsTheServerAndSavesTheTime() throws Exception
	{
		assertEquals(LicenseOnlineState.VALID_SERVER_REACHABLE, newManager(null).getLicenseOnlineState(false));
		assertNotNull(LicenseManager.getTempFile(new File(tmp.getRoot(), "cdrlicrdc"), false));

		// With the server stopped and the first manager shut down, a second manager on the same
		// prefs finds no server and must authenticate.
		server.stop(0);
		manager.shutdown();
		assertEquals(LicenseOnlineState.INVALID_SERVER_UNREACHABLE_MUST_AUTHENTICATE, newManager(null).getLicenseOnlineState(false));
	}

	@Test
	public void updateCheckThroughTheEmbeddedBrowser()
	{
		ProductUpdateInfo update = newManager(null).getProductUpdateInfo("example-part", PlatformType.LINUX, "1.1.0", false);
		assertEquals(UpdateStatus.OPTIONAL, update.getUpdateStatus());
		assertEquals("1.2.0", update.getNewBuildVersion());
		// The expected download URLs begin with the SPSS_USE_DEV_LICENSE_SERVER value; when that
		// variable is unset, base is null and the expected text starts with null.
		String base = System.getenv("SPSS_USE_DEV_LICENSE_SERVER");
		assertEquals(base + "/download/product-1.2.0-full.bin", update.getFullBuildURL());
		assertEquals(base + "/download/product-1.2.0-patch.bin", update.getPatchBuildURL());
		Iterator<UpdateHistoryItem> history = update.getUpdateHistoryIterator();
		assertEquals("1.2.0", history.next().getVersion());
		assertFalse(history.hasNext());

		// On the same manager, reporting 1.2.0, the version the server offers, turns the answer to
		// UPTODATE.
		assertEquals(UpdateStatus.UPTODATE, manager.getProductUpdateInfo("example-part", PlatformType.LINUX, "1.2.0", false).getUpdateStatus());
	}

	@Test
	public void featureQueriesAndSignOutWithoutLicense()
	{
		newManager(null);
		assertEquals(LicenseInfo.LicenseStatus.UNKNOWN, manager.getLicenseStatus("example-base"));
		assertNull(manager.getExpiryDate("example-base"));
		assertFalse(manager.deactivateFeatures());
		manager.releaseLicensingActivation();
		assertFalse(manager.hasActivationCredentialsInRegistry());
	}

	@Test
	public void externalBrowserSignInIsRefused()
	{
		RelayBrowser browser = new RelayBrowser();
		// Sign-in goes through RelayBrowser and the server refuses it; the manager must log that
		// refusal as an error and never call alertUserWithError.
		LicenseManager.LicenseCheckResults results = newManager(browser).performLicenseCheckWithUIDetailed(null, "example-base", null);
		assertFalse(results.canRunBase());
		assertFalse(manager.hasActivationCredentialsInRegistry());
		assertTrue(logger.hasErrorContaining("Unexpected license server response: Sign-in is refused"));
		assertEquals(0, browser.alerts);
	}

	// Sends each request to the license server, as a caller's external browser does
	private static class RelayBrowser implements IExternalBrowser
	{
		int alerts = 0;

		/**
		 * The feature list is ignored; authenticate is a GET of the URL as given.
		 */
		public HttpMsgResponse authenticate(String url, List<String> features)
		{
			return send(url, null);
		}

		public HttpMsgResponse postJson(String url, String jsonPayload)
		{
			return send(url, jsonPayload);
		}

		public LicenseManager.ErrorDlgButtonOption alertUserWithError(String title, String mainMessage, String detailsMessage, String linkURL,
				String[] supportingInfo, LicenseManager.AlertSeverityEnum severity, LicenseManager.ErrorDlgButtonOption[] options)
		{
			alerts++;
			return LicenseManager.ErrorDlgButtonOption.EXIT;
		}

		private HttpMsgResponse send(String url, String jsonPayload)
		{
			try
			{
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				if (jsonPayload != null)
				{
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/json");
					OutputStream out = connection.getOutputStream();
					out.write(jsonPayload.getBytes(StandardCharsets.UTF_8));
					out.close();
				}
				int status = connection.getResponseCode();
				// For a status of 400 or more, the body comes from the error stream, since
				// getInputStream throws for those codes, so the server's error text is still read.
				InputStream in = (status >= 400) ? connection.getErrorStream() : connection.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				for (int b = in.read(); b >= 0; b = in.read())
					body.write(b);
				in.close();
				// A body that JSONObject.parse rejects throws IOException, so send then returns
				// null, as it does when the connection fails.
				return new HttpMsgResponse(status, JSONObject.parse(body.toString("UTF-8")), url, connection.getContentType(), "UTF-8");
			}
			catch (IOException e)
			{
				return null;
			}
		}
	}
}
