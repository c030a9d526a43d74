/*
 * JUnit 4 tests of LicenseManager that feed server JSON straight into processReceivedJSONMsg or
 * call its static helpers, so most tests need no network. Each test gets its own temporary folder
 * and a preferences node named with System.nanoTime(); tearDown shuts down any manager, removes
 * the node and replaces the static recording logger with a NullLogger. The signature test checks
 * that unsigned or wrongly signed license answers are refused both on receipt and when read back
 * from the preferences. The last test runs a local HTTP server to check the request sent by the
 * upload helper.
 */
package com.ibm.spss.common.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONObject;
import com.ibm.spss.common.licensing.ProductUpdateInfo.UpdateHistoryItem;
import com.ibm.spss.common.licensing.ProductUpdateInfo.UpdateStatus;
import com.ibm.spss.common.licensing.event.LicenseManagerAuthenticationEvent;
import com.ibm.spss.common.licensing.event.LicenseManagerDeactivateEvent;
import com.ibm.spss.common.licensing.event.LicenseManagerProductUpdateEvent;
import com.ibm.spss.common.licensing.logging.NullLogger;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseManagerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit makes a fresh instance for each test method, so each test gets a new recorder, which
	 * setUp installs as LicenseManager's static logger.
	 */
	private final RecordingLogger logger = new RecordingLogger();
	private Preferences prefs;
	private LicenseManager manager;

	@Before
	public void setUp() throws Exception
	{
		LicenseManager.setLogger(logger);
		// A unique node per run, so no test sees preferences left behind by another test or an
		// earlier run.
		prefs = Preferences.userRoot().node("licensing-test/" + System.nanoTime());
	}

	@After
	public void tearDown() throws Exception
	{
		// Stays null in tests that never call newManager, such as the HTTP upload test.
		if (manager != null)
			manager.shutdown();
		prefs.removeNode();
		// The logger is static, so resetting it stops later tests from logging into this test's
		// recorder.
		LicenseManager.setLogger(new NullLogger());
	}

	private LicenseManager newManager(boolean forceOffline)
	{
		// Kept in the field so that tearDown can shut the manager down; the temp folder lies under
		// the rule's root, where the cdrlicrdc folder also appears.
		manager = new LicenseManager(new File(tmp.getRoot(), "temp"), "Example Statistics", "1.1.0", prefs, false, 1, null, forceOffline);
		return manager;
	}

	@Test
	public void managerHoldsTheServerURLAndTheBrowserFolderUntilShutdown()
	{
		newManager(false);
		// With the variable unset the expected text is "null/licensing", since string
		// concatenation turns null into "null".
		assertEquals(System.getenv("SPSS_USE_DEV_LICENSE_SERVER") + "/licensing", LicenseManager.getLicenseServerURL());
		File browserFolder = new File(tmp.getRoot(), "temp/spssjxb_1");
		assertTrue(browserFolder.isDirectory());
		assertTrue(new File(tmp.getRoot(), "cdrlicrdc").isDirectory());
		manager.shutdown();
		// Shutdown deletes the spssjxb_1 folder under temp.
		assertFalse(browserFolder.exists());
	}

	@Test
	public void serverResponsesReachRegisteredListenersAsEvents() throws Exception
	{
		// The manager is forced offline; the responses below are fed in by hand.
		newManager(true);
		RecordingListener listener = new RecordingListener();
		RecordingListener removed = new RecordingListener();
		manager.addLicenseManagerEventListener(listener);
		manager.addLicenseManagerEventListener(removed);
		// The second listener is removed before any message arrives, so it must receive nothing.
		manager.removeLicenseEventResponseListener(removed);

		manager.processReceivedJSONMsg(JSONObject.parse("{\"apiVersion\":\"1\",\"responseType\":\"authenticate\",\"ibmLoginId\":\"user@example.com\",\"ibmUniqueId\":\"U123\"}"));
		manager.processReceivedJSONMsg(JSONObject.parse("{\"apiVersion\":\"1\",\"responseType\":\"deactivate\",\"transactionID\":\"42\"}"));
		// The numeric fullBuildSizeMiBi of 300 comes back as the string "300", and with no
		// patchBuildURL key that getter returns null.
		manager.processReceivedJSONMsg(JSONObject.parse("{\"apiVersion\":\"1\",\"responseType\":\"checkForUpdates\",\"transactionID\":\"43\",\"status\":\"mandatory\","
				+ "\"newBuildVersion\":\"2.0\",\"fullBuildURL\":\"https://host/full\",\"fullBuildSizeMiBi\":300,"
				+ "\"history\":[{\"buildVersion\":\"2.0\",\"status\":\"mandatory\",\"description\":\"Security fix\"}]}"));

		// One event per message, delivered in the order processed: authentication, deactivation,
		// update.
		assertEquals(3, listener.events.size());
		LicenseManagerAuthenticationEvent authentication = (LicenseManagerAuthenticationEvent) listener.events.get(0);
		assertEquals("user@example.com", authentication.getIBMId());
		assertEquals("U123", authentication.getIUI());
		assertEquals("42", ((LicenseManagerDeactivateEvent) listener.events.get(1)).getTransactionID());
		ProductUpdateInfo update = ((LicenseManagerProductUpdateEvent) listener.events.get(2)).getProductUpdateInfo();
		assertEquals(UpdateStatus.MANDATORY, update.getUpdateStatus());
		assertEquals("2.0", update.getNewBuildVersion());
		assertEquals("https://host/full", update.getFullBuildURL());
		assertEquals("300", update.getFullBuildSize());
		assertNull(update.getPatchBuildURL());
		Iterator<UpdateHistoryItem> history = update.getUpdateHistoryIterator();
		UpdateHistoryItem item = history.next();
		assertEquals("2.0", item.getVersion());
		assertEquals(UpdateStatus.MANDATORY, item.getStatus());
		assertEquals("Security fix", item.getDescription());
		assertFalse(history.hasNext());
		assertTrue(removed.events.isEmpty());
	}

	@Test
	public void licenseResponsesWithoutTheServerSignatureAreRefused() throws Exception
	{
		newManager(true);
		RecordingListener listener = new RecordingListener();
		manager.addLicenseManagerEventListener(listener);
		// The same license body serves every forged variant; only the response type and the
		// certificate change.
		String licenses = "\"licenses\":[{\"feature\":\"example-base\",\"licensed\":true,\"status\":\"activated\",\"expiryDays\":300}],"
				+ "\"trialLicense\":\"false\",\"nextActivationCheck\":\"2099-01-01T00:00:00.000Z\",\"transactionID\":\"7\"";

		// A fresh key pair unrelated to the embedded public key yields a well-formed Base64
		// signature that still cannot verify.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(generator.generateKeyPair().getPrivate());
		signature.update(("{\"apiVersion\":\"1\"," + licenses + "}").getBytes(StandardCharsets.UTF_8));
		String otherKeySignature = Base64.getEncoder().encodeToString(signature.sign());

		for (String responseType : Arrays.asList("activate", "checkUserLicense"))
		{
			// Three cases per response type, six messages in all: no certificate, a placeholder
			// that is not a signature, and the other key's signature.
			for (String certificate : Arrays.asList("", ",\"certificate\":\"<certificate>\"", ",\"certificate\":\"" + otherKeySignature + "\""))
			{
				// Cleared on each pass, so every case must log its own certificate error.
				logger.errors.clear();
				manager.processReceivedJSONMsg(JSONObject.parse("{\"apiVersion\":\"1\",\"responseType\":\"" + responseType + "\"," + licenses + certificate + "}"));
				assertTrue(responseType + certificate, logger.hasErrorContaining("certificate"));
			}
		}
		assertTrue(listener.events.isEmpty());
		assertFalse(manager.hasActivationCredentialsInRegistry());

		// a license written to the preferences without the server's signature is not read back
		prefs.node("credentials").put("json_object", "{\"apiVersion\":\"1\",\"responseType\":\"activate\"," + licenses + ",\"certificate\":\"" + otherKeySignature + "\"}");
		// Credentials written straight into the preferences are checked on reading too, so the
		// planted entry yields null and the product stays a trial.
		assertNull(manager.getCredentialsJSONFromRegistry());
		assertFalse(manager.hasActivationCredentialsInRegistry());
		assertTrue(manager.isTrialLicense());
	}

	@Test
	public void messageWithoutApiVersionIsLoggedAsUnexpected() throws Exception
	{
		newManager(true);
		manager.processReceivedJSONMsg(JSONObject.parse("{\"message\":\"Service unavailable\"}"));
		// When apiVersion is missing, the text of the message field is appended to a fixed prefix.
		assertTrue(logger.errors.contains("Unexpected license server response: Service unavailable"));
	}

	@Test
	public void forcedOfflineManagerWithoutLicenseMustAuthenticate()
	{
		newManager(true);
		// With no stored credentials and the manager forced offline, the state demands sign-in,
		// the offline days are -1, and the silent check of the base feature with no UI fails.
		assertEquals(LicenseManager.LicenseOnlineState.INVALID_SERVER_UNREACHABLE_MUST_AUTHENTICATE, manager.getLicenseOnlineState(false));
		assertEquals(-1, manager.getOfflineDaysRemaining());
		assertTrue(manager.isTrialLicense());
		assertTrue(manager.buildOfflineCredentials().isEmpty());
		assertFalse(manager.performLicenseCheckSilent(null, "example-base", null).canRunBase());
	}

	@Test
	public void activateRequestCarriesFeaturesTransactionAndClient()
	{
		newManager(true);
		// The manager built above supplies the "1.1.0" expected below as currentBuildVersion.
		String transactionID = LicenseManager.generateTransactionID();
		JSONObject request = LicenseManager.createActivateRequest(transactionID, Arrays.asList("example-base", "example-option"));
		assertEquals("activate", request.get(LicenseManager.LIC_REQUEST_TYPE));
		assertEquals(Arrays.asList("example-base", "example-option"), request.get(LicenseManager.LIC_FEATURES));
		assertEquals(transactionID, request.get(LicenseManager.LIC_TRANSACTION_ID));
		assertEquals("1", request.get(LicenseManager.LIC_CLIENTID));
		assertEquals("1.1.0", request.get("currentBuildVersion"));
	}

	@Test
	public void autoUpdateSettingIsReadFromTheDefaultSettingsFile() throws Exception
	{
		File home = tmp.newFolder("home");
		Files.write(new File(home, ".defaultsetting.ini").toPath(), "[Settings]\nSTATS_AUTO_UPDATE=YES\n".getBytes(StandardCharsets.UTF_8));
		String previousHome = System.getProperty("application.home");
		// The settings file is found through the application.home system property, so the test
		// points that property at its temp folder.
		System.setProperty("application.home", home.getAbsolutePath());
		try
		{
			assertEquals("YES", LicenseManager.getDefaultSettingValue("Settings", "STATS_AUTO_UPDATE"));
			assertTrue(newManager(true).isAutoUpdateEnabled());
		}
		finally
		{
			// System.setProperty rejects a null value, so a property that was unset before is
			// cleared instead.
			if (previousHome == null)
				System.clearProperty("application.home");
			else
				System.setProperty("application.home", previousHome);
		}
	}

	@Test
	public void cloudantConnectorPostsJsonWithBasicAuthentication() throws Exception
	{
		// An array lets the anonymous handler store the method, the Authorization header and the
		// body for the asserts after the call.
		final String[] received = new String[3];
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/db", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws java.io.IOException
			{
				received[0] = exchange.getRequestMethod();
				received[1] = exchange.getRequestHeaders().getFirst("Authorization");
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				InputStream in = exchange.getRequestBody();
				for (int b = in.read(); b >= 0; b = in.read())
					body.write(b);
				received[2] = body.toString("UTF-8");
				// Status 201 with a declared length of 2, matching the two bytes of "ok".
				exchange.sendResponseHeaders(201, 2);
				exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
				exchange.close();
			}
		});
		server.start();
		String url = "http://localhost:" + server.getAddress().getPort() + "/db";
		// Credentials are passed Base64-encoded; the expected header below shows that the helper
		// decodes them and encodes them again, joined by a colon, for Basic authentication.
		String user = Base64.getEncoder().encodeToString("reporter".getBytes(StandardCharsets.UTF_8));
		String password = Base64.getEncoder().encodeToString("secret".getBytes(StandardCharsets.UTF_8));
		try
		{
			assertTrue(LicenseManager.CloudantConnector.postJSONToRepository(url, "{\"a\":1}", user, password));
		}
		finally
		{
			server.stop(0);
		}
		assertEquals("POST", received[0]);
		assertEquals("Basic " + Base64.getEncoder().encodeToString("reporter:secret".getBytes(StandardCharsets.UTF_8)), received[1]);
		assertEquals("{\"a\":1}", received[2]);
		// Once the server has stopped, the post fails and the helper returns false rather than
		// throwing.
		assertFalse(LicenseManager.CloudantConnector.postJSONToRepository(url, "{\"a\":1}", user, password));
	}
}
