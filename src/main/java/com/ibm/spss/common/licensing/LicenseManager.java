package com.ibm.spss.common.licensing;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.spss.common.licensing.LicenseInfo.LicenseStatus;
import com.ibm.spss.common.licensing.ProductUpdateInfo.PlatformType;
import com.ibm.spss.common.licensing.ProductUpdateInfo.UpdateStatus;
import com.ibm.spss.common.licensing.event.LicenseManagerActivateEvent;
import com.ibm.spss.common.licensing.event.LicenseManagerAuthenticationEvent;
import com.ibm.spss.common.licensing.event.LicenseManagerCheckLicenseEvent;
import com.ibm.spss.common.licensing.event.LicenseManagerDeactivateEvent;
import com.ibm.spss.common.licensing.event.LicenseManagerEvent;
import com.ibm.spss.common.licensing.event.LicenseManagerEvent.LicenseManagerResponseEventType;
import com.ibm.spss.common.licensing.event.LicenseManagerEventListener;
import com.ibm.spss.common.licensing.event.LicenseManagerProductUpdateEvent;
import com.ibm.spss.common.licensing.event.LicenseManagerReactivateEvent;
import com.ibm.spss.common.licensing.logging.LicenseLogger;
import com.ibm.spss.common.licensing.logging.NullLogger;
import com.ibm.spss.common.licensing.resources.LicensingResUtil;
import com.ibm.spss.common.licensing.ui.dialogs.IBMIdLogOutProgressDialog;
import com.ibm.spss.common.licensing.ui.dialogs.IBMIdLoginDialog;
import com.ibm.spss.common.licensing.ui.panels.ProductUpdatePanel;
import com.ibm.spss.common.licensing.util.CertificateHelper;
import com.ibm.spss.common.licensing.util.OSInfo;
import com.ibm.spss.common.licensing.util.PassEncrypt;
import com.spss.shared.core_tools.format.CommonState;
import com.spss.uitools.help.BrowserLaunch;
import com.spss.uitools.util.IniHandler;
import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.BrowserContext;
import com.teamdev.jxbrowser.chromium.BrowserContextParams;
import com.teamdev.jxbrowser.chromium.BrowserException;
import com.teamdev.jxbrowser.chromium.Cookie;
import com.teamdev.jxbrowser.chromium.DataReceivedParams;
import com.teamdev.jxbrowser.chromium.LoadURLParams;
import com.teamdev.jxbrowser.chromium.swing.DefaultNetworkDelegate;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.Timer;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.apache.commons.codec.binary.Base64;

/**
 * Create instances only through the public constructors; the no-argument one is private. Call
 * shutdown when finished so the embedded browser is disposed and its data directory deleted. The
 * string constants below are the JSON keys and values shared with the license server protocol, so
 * renaming one changes the wire format.
 */
public class LicenseManager {
	
	// public constants
	public static final String LIC_API_VERSION_ID 	= "apiVersion";
	/**
	 * Sent as apiVersion in every request. processReceivedJSONMsg compares a response's apiVersion
	 * with it and only logs a warning on mismatch, and CertificateHelper is constructed from its
	 * integer value, 1.
	 */
	public static final String LIC_API_VERSION   	= "1";
	
	// json object property keys
	public static final String LIC_REQUEST_TYPE 		= "requestType";
	public static final String LIC_RESPONSE_TYPE  		= "responseType";
	/**
	 * Each request carries a random ID from generateTransactionID under this key. Listener threads
	 * compare the echoed ID with the one they sent and log an error on a mismatch, but they still
	 * accept the response.
	 */
	public static final String LIC_TRANSACTION_ID  		= "transactionID";
	
	/**
	 * Key of the array of requested feature names, filled from the caller's feature list in
	 * createActivateRequest and checkLicenseStatus.
	 */
	public static final String LIC_FEATURES 			= "features";

	private static final String LIC_FEATURE  			= "feature";
	/**
	 * Key of the per-feature array in a received or stored credentials message. For each element,
	 * createLicensedFeatureMap reads the keys feature, licensed, status, expirationDate and
	 * expiryDays.
	 */
	private static final String LIC_LICENSES  			= "licenses";
	private static final String LIC_LICENSED  			= "licensed";
	
	private static final String LIC_EXPIRY_DAYS_LEFT 	= "expiryDays";
	private static final String LIC_EXPIRY_DATE    		= "expirationDate";
	/**
	 * Server date after which offline use ends; getOfflineDaysRemaining counts the days from now
	 * to this date.
	 */
	private static final String LIC_OFFLINE_EXPIRY_DATE = "nextActivationCheck";
	private static final String LIC_IS_TRIAL_LICENSE    = "trialLicense";
	private static final String LIC_CURRENT_TIME  		= "currentTime";

	private static final String LIC_IBM_LOGIN_ID  		= "ibmLoginId";
	private static final String LIC_IBM_UNIQUE_ID 		= "ibmUniqueId";

	private static final String LIC_PART_NUMBER	  		= "partNo";
	private static final String LIC_OPERATING_SYSTEM 	= "os";
	private static final String LIC_LANGUAGE	  		= "language";
	public static final String LIC_CLIENTID 			= "clientId";
	private static final String LIC_CURRENT_PRODUCT_VERSION	    = "currentBuildVersion";
	/**
	 * The status key has two uses: inside each licenses element it holds a per-feature license
	 * status, and at the top level of an update-check response it holds the update status.
	 */
	private static final String LIC_UPDATE_STATUS	  	= "status";
	private static final String LIC_NEW_BUILD_VERSION	= "newBuildVersion";
	private static final String LIC_FULL_BUILD_URL	  	= "fullBuildURL";
	private static final String LIC_FULL_BUILD_SIZE  	= "fullBuildSizeMiBi";
	private static final String LIC_PATCH_BUILD_URL	  	= "patchBuildURL";
	private static final String LIC_PATCH_BUILD_SIZE  	= "patchBuildSizeMiBi";
	private static final String LIC_HISTORY  			= "history";
	private static final String LIC_HISTORY_VERSION   	= "buildVersion";
	private static final String LIC_HISTORY_DESCRIPTION = "description";
	/**
	 * Responses that carry this key are checked with CertificateHelper. The stored credentials
	 * keep it, so every later read from preferences can verify them again.
	 */
	private static final String LIC_CERTIFICATE	  		= "certificate";

	private static final String LIC_MACHINEIDS  		= "ids";
	/**
	 * Key of the machine description object with computerName, hostName, os, osName and machineID.
	 * determineClientIDs or buildMachineObject builds it, and it is sent with every request type
	 * except the plain license check.
	 */
	public static final String LIC_MACHINEINFO  		= "machineInfo";
	private static final String LIC_COMPUTERNAME  		= "computerName";
	private static final String LIC_HOSTNAME  			= "hostName";
	private static final String LIC_OS 		  			= "os";
	private static final String LIC_OSNAME 	 			= "osName";
	private static final String LIC_MACHINEID  			= "machineID";

	private static final String LIC_STATUSID  			= "statusId";
	private static final String LIC_STATUSMSG 			= "statusMsg";
	private static final String LIC_MESSAGE 			= "message";

	/**
	 * The same strings serve as requestType in requests and as responseType in responses.
	 * checkLicenseStatus picks one according to the LicenseManagerResponseEventType it is given.
	 */
	public static final String LIC_RESPONSETYPE_ACTIVATE 		= "activate";
	public static final String LIC_RESPONSETYPE_AUTHENTICATE 	= "authenticate";
	private static final String LIC_RESPONSETYPE_DEACTIVATE 	= "deactivate";
	public static final String LIC_RESPONSETYPE_CHECKLICENSE 	= "checkUserLicense";
	private static final String LIC_RESPONSETYPE_CHECKUPDATES 	= "checkForUpdates";
	private static final String LIC_RESPONSETYPE_MACHINEIDINFO 	= "debugSaveMachineIDInfo";
	private static final String LIC_RESPONSETYPE_REACTIVATE 	= "reactivate";
	/**
	 * Request type written by buildOfflineCredentials to mark the reduced credentials object it
	 * passes to the external UI.
	 */
	private static final String LIC_RESPONSETYPE_OFFLINE 	= "offline";

	/**
	 * Wire names of the LicenseStatus values. convertToLicenseStatus and convertToStatusString map
	 * between these strings and the enum; an unknown string becomes UNKNOWN, and an unmatched enum
	 * value becomes notLicensed.
	 */
	private static final String LIC_STATUS_LICENSED 	 		= "licensed";
	private static final String LIC_STATUS_LICENSE_DELETED 	 	= "licenseDeleted";
	private static final String LIC_STATUS_LICENSE_SUSPENDED 	= "licenseSuspended";
	private static final String LIC_STATUS_NOT_LICENSED  		= "notLicensed";
	private static final String LIC_STATUS_ACTIVATED 	 		= "activated";
	private static final String LIC_STATUS_DEACTIVATED 	 		= "deactivated";
	private static final String LIC_STATUS_ACTIVATED_ON_OTHER_MACHINE 	= "activatedOnOtherMachine";
	private static final String LIC_STATUS_ACTIVATION_ERROR 	= "activationError";
	private static final String LIC_STATUS_ACTIVATION_DENIED 	 = "activationDenied";
	
	/**
	 * Header text passed with every JSON post made through the embedded browser's LoadURLParams;
	 * the trailing newline ends the header line.
	 */
	public final static String MIMETYPE_JSON = "Content-Type: application/json\n";
	
	//
	// METHOD NAME: 	LicenseManager
	// DESCRIPTION: 	Default constructor.
	//					
	//
	private LicenseManager() {
	}

	// Constructor:
	public LicenseManager(File tempDir, Preferences productRootPrefs) {
		// All shorter constructors end in the eight-argument one. This one passes JxBrowser
		// logging off, an empty product name and version, client id 1, no external browser and
		// forceOffline false.
		this(tempDir, productRootPrefs, false);
	}

	public LicenseManager(File tempDir, Preferences productRootPrefs, boolean enableJxBrowserLogging) {
		this(tempDir, "", "", productRootPrefs, enableJxBrowserLogging);
	}

	public LicenseManager(File tempDir, String productName, String productVersion, Preferences productRootPrefs, boolean enableJxBrowserLogging) {
		// Client id 1 equals the static default of mApplicationTypeId. A null external browser
		// selects the embedded JxBrowser path.
		this(tempDir, productName, productVersion, productRootPrefs, enableJxBrowserLogging, 1, null);
	}
	
	public LicenseManager(File tempDir, String productName, String productVersion, Preferences productRootPrefs, boolean enableJxBrowserLogging, int appTypeId, IExternalBrowser externalBrowser) {
		this(tempDir, productName, productVersion, productRootPrefs, enableJxBrowserLogging, appTypeId, externalBrowser, false);
	}
	
	/**
	 * Sets shared static state as a side effect: product version, client id, external-browser
	 * mode, forced-offline mode and all server URLs are static, so a second LicenseManager
	 * overwrites them for the first. tempDir, productRootPrefs and productName must not be null,
	 * because they are dereferenced here or in setProductName before any check.
	 */
	public LicenseManager(File tempDir, String productName, String productVersion, Preferences productRootPrefs, boolean enableJxBrowserLogging, int appTypeId, IExternalBrowser externalBrowser, boolean forceOffline) {
		getLogger().logTrace("LicenseManager tempdir=" + tempDir.getAbsolutePath());
		getLogger().logTrace(" LicenseManager productName=" + productName);
		getLogger().logTrace(" LicenseManager productVersion=" + productVersion);
		getLogger().logTrace(" LicenseManager productRootPrefs=" + productRootPrefs.absolutePath());
		getLogger().logTrace(" LicenseManager jxBrowserLogging=" + enableJxBrowserLogging);
		getLogger().logTrace(" LicenseManager appTypeId=" + appTypeId);
		getLogger().logTrace(" LicenseManager externalBrowser=" + (externalBrowser == null ? "null" : "valid"));
		getLogger().logTrace(" LicenseManager forceOffline=" + forceOffline);

		this.tempDir = tempDir;
		// First tries to create the cdrlicrdc directory under tempDir's parent, then falls back to
		// one under tempDir itself. If both fail, tempLicDir stays null: time files are then
		// neither written nor found there, and wasTimeTamperedWith treats the missing saved time
		// as tampering.
		this.tempLicDir = createStaticTempDirectory(this.tempDir.getParentFile());
		if (this.tempLicDir == null) {
			this.tempLicDir = createStaticTempDirectory(this.tempDir);
		}
		
		setProductName(productName);
		LicenseManager.productVersion = productVersion;

		this.productRootPrefs = productRootPrefs;

		mApplicationTypeId = appTypeId;
		if (externalBrowser != null) {
			mUseExternalBrowser = true;
			mExternalBrowser = externalBrowser;
		} else {
			mUseExternalBrowser = false;
			mExternalBrowser = null;
		}
		mForceOffline = forceOffline;
		// The environment variable can select the development license server or a custom https URL
		String varUseDevLic = System.getenv(ENV_SPSS_DEV_LICENSE_SERVER);
		licenseBaseURL = licenseProductionBaseURL;
		if (varUseDevLic != null) {
			if (varUseDevLic.matches("[Yy][Ee][Ss]")) {
				licenseBaseURL = licenseDevBaseURL;
			}
			else if (varUseDevLic.startsWith("https://")) {
					licenseBaseURL = varUseDevLic;			
			} 
		}
 
		// ACTIVATE requests go to /licensing, while reactivate, deactivate, license check and
		// update check go to /licensingUnauth. The base plus /licensingUnauth starts with the base
		// plus /licensing, so the prefix check in onDataReceived accepts responses from both
		// endpoints.
		mLicenseServerURL  = licenseBaseURL + "/licensing";
		licenseServerUnauthURL = licenseBaseURL + "/licensingUnauth";

		getLogger().logTrace("LicenseServerURL=" + mLicenseServerURL);
		
		//
		// Create a set to hold the license manager event listeners.
		licenseManagerResponseListeners = new HashSet<LicenseManagerEventListener>();

		// Initialize Java Chromium Embedded Browser.
		if (!mUseExternalBrowser) {
			// initBrowser begins with shutdown, which does nothing here because browser is still
			// null on a fresh instance.
			initBrowser();
	
			// Enable Chromium JS <-> Java Logging
			IBMIdLoginDialog.enableLogging(enableJxBrowserLogging);
		}
	}

	/**
	 * Returns the first value stored for entry in the section chapter of the default settings ini
	 * file. It returns an empty string when the file cannot be located or the entry is absent, so
	 * callers can compare the result without a null check.
	 */
	public static String getDefaultSettingValue(String chapter, String entry)
	{
		IniHandler iniReader = getDefaultSettingReader();
		LinkedList storedValue = null;
		String result = "";
		if (iniReader != null) {
			storedValue = iniReader.getPrivateProfileString(chapter, entry);
			if (storedValue != null && !storedValue.isEmpty())
				result = (String)storedValue.getFirst();
			
		}
		return result;
	}
	/**
	 * Caches the loaded ini handler statically. A null result is not cached, so a later call tries
	 * to locate and load the file again.
	 */
	private static IniHandler sDefaultSettingHandler = null;
	/**
	 * Locates the ini file from the application.home system property and adds a bin subdirectory
	 * for the two MODELER application types. It returns null when the property is unset or empty.
	 */
	private static IniHandler getDefaultSettingReader()
	{
		if (sDefaultSettingHandler != null) {
			return sDefaultSettingHandler;
		}
		String sEncoding =  "UTF-8";
		String path = System.getProperty("application.home");
		if ((path != null)  && (path.length() > 0)) {
			if ((CommonState.getApplicationType() == CommonState.AppType.MODELER) || (CommonState.getApplicationType() == CommonState.AppType.MODELERCLOUD))
				path = path + File.separator + "bin";
			sDefaultSettingHandler = IniHandler.loadIniFile(path.concat(File.separator).concat(DEFAULTSETTING_INI), true, sEncoding);
			return sDefaultSettingHandler;		
		} 
		return null;
	}
	
	private static String DEFAULTSETTING_INI = ".defaultsetting.ini";
	private static final String ENV_SPSS_DEV_LICENSE_SERVER = "SPSS_USE_DEV_LICENSE_SERVER";
	
	/**
	 * Preference node and key names. The credentials node holds the serialized server JSON and the
	 * signed-in user's login and unique IDs; a separate node holds the encrypted last-seen time.
	 */
	private static final String USER_JSON_OBJECT = "json_object";
	private static final String USER_CREDENTIALS = "credentials";
	private static final String USER_IDENTITY 	 = "userIdentity";
	private static final String USER_IUI 	 		 = "userIUI";
	private static final String USER_CREDENTIALS_TIME = "severity";
	private static final String USER_COMPUTER_CURRENT_TIME = "level1";
	
	/**
	 * Reads STATS_AUTO_UPDATE from the Settings section once and caches the result in static
	 * fields for all instances. Only a case-insensitive YES enables it; a missing file or entry
	 * yields false.
	 */
	public boolean isAutoUpdateEnabled() {
		if (!autoUpdateInitialized) {
			String value = getDefaultSettingValue(DEFAULT_SETTING, AUTO_UPDATE);
			autoUpdateEnabled = value.equalsIgnoreCase("YES");
			autoUpdateInitialized = true;
		}
		return autoUpdateEnabled; 
	}

	//
	// METHOD NAME: 	createStaticTempDirectory
	// DESCRIPTION: 	Creates the license data directory under the given root
	//					directory
	//
	private static File createStaticTempDirectory(File root) {
		// Returns the cdrlicrdc directory under root, creating root and the directory when they
		// are missing. It returns null when either creation fails; an existing entry of that name
		// is returned without being created again.
		File tempDir = null;

		// mkdir creates only one level, so a root whose own parent is missing cannot be created
		// and the method returns null.
		if (!root.exists()) {
			try {
				boolean result =root.mkdir();
				if (! result) {
					getLogger().logTrace("Error creating temporary root directory:" + root.getAbsolutePath());
					return null;
				}
			} catch (SecurityException se) {
				getLogger().logTrace("No permission to create temporary root directory:" + root.getAbsolutePath());
				se.printStackTrace();
				return null;
			}
		}

		try {
			File newTempDir = new File(root.getAbsolutePath() + File.separatorChar + "cdrlicrdc");
			tempDir = newTempDir;
			try { 
		        if (!newTempDir.exists()) {
					boolean bAudit = newTempDir.mkdir();
					if (!bAudit) {
						// unable to create the folder
						tempDir = null;
					}
		        }
		    } catch (Exception e) {
		        e.printStackTrace();
			}
		} catch (Exception ee) {
			tempDir = null;
			ee.printStackTrace();
		}

		return tempDir;
	}
	/**
	 * Stores the callback before starting the timer, because every timer tick that finds an
	 * invalid online state calls mTimeTamperingCallback without a null check.
	 */
	private void activateTimeTamperingTimer(TimeTamperingCallback tamperCallback) {
		mTimeTamperingCallback = tamperCallback;
		initTimer();
		
	}
	/**
	 * Must only follow activateTimeTamperingTimer, because it stops mLicValidatorTimer and drops
	 * it without checking for null.
	 */
	private void deactivateTimeTamperingTimer() {
		mTimeTamperingCallback = null;
		mLicValidatorTimer.stop();
		mLicValidatorTimer = null;
		
	}
		/**
		 * Creates a repeating Swing timer whose period is ten minutes. Swing runs its action on
		 * the event dispatch thread.
		 */
		private void initTimer()
		{
			mLicValidatorTimer = new LicValidatorTimer();
			mLicValidatorTimer.start();
		}
	
	//
	// METHOD NAME: 	createActivateRequest
	// DESCRIPTION: 	Creates JSON activation request object
	//
	//
	public static JSONObject createActivateRequest(String transactionID, List<String> featureList) {
		// Builds an activate request without sending it. It reads the static machineObject, which
		// stays null until determineClientIDs or buildMachineObject has run, and it reads the
		// static product version and client id set by the last constructor. The client id is sent
		// as a string, so id 2 becomes "2".
		JSONObject jsonObj = new JSONObject();

		jsonObj.put(LIC_API_VERSION_ID, LIC_API_VERSION);
		jsonObj.put(LIC_REQUEST_TYPE, LIC_RESPONSETYPE_ACTIVATE);
		
		jsonObj.put(LIC_MACHINEINFO, machineObject);
		// The array is created with the list size as its initial capacity and then filled with
		// every feature name in list order.
		JSONArray jArrayFeatures = new JSONArray (featureList.size());

		jsonObj.put(LIC_CLIENTID, Integer.valueOf(getApplicationClientId()).toString());
		jsonObj.put(LIC_CURRENT_PRODUCT_VERSION, LicenseManager.productVersion);
		
		jArrayFeatures.addAll(featureList);
		jsonObj.put(LIC_FEATURES, jArrayFeatures);
		jsonObj.put(LIC_TRANSACTION_ID, transactionID);

		return jsonObj;
	}

	//
	// METHOD NAME: 	processReceivedJSONMsg
	// DESCRIPTION: 	Processes received JSON message
	//
	//
	public void processReceivedJSONMsg(JSONObject jsonMessage) {
					// Entry point for every server response, whether the embedded browser's
					// network delegate captured it or the external browser returned it. A null
					// message is ignored. It logs API-version problems, drops messages whose
					// certificate fails verification, and then dispatches on responseType.
					// Listeners are called synchronously on whatever thread delivered the message,
					// which is how waiting worker threads get notified.
					String failureWarning = "";

					if (jsonMessage != null) {
						getLogger().logTrace(String.format(LicensingResUtil.getString("IDS_TRACE_RECEIVED_JSON"), jsonMessage.toString()));
			
						//
						// A message without an API version is an unexpected server response;
						// its "message" entry is logged as the error text.
						//
						
						String apiVersion = (String) jsonMessage.get(LIC_API_VERSION_ID);
						// A missing API version is only logged; processing continues, and the
						// message can still be dispatched below.
						if (apiVersion == null) {
							failureWarning = (String) jsonMessage.get(LIC_MESSAGE);
							getLogger().logError(String.format(LicensingResUtil.getString("IDS_ERROR_UNEXPECTED_SERVER_RESPONSE"), failureWarning));
						} else {
							// The comparison is exact text, so a version of "1.0" logs the
							// mismatch warning but the message is still processed.
							if (LIC_API_VERSION.compareTo(apiVersion) != 0) {
								getLogger().logWarning(String.format(LicensingResUtil.getString("IDS_WARNING_API_VERSION_MISMATCH"), LIC_API_VERSION_ID, apiVersion));
							}
						}
						
						String certificate = (String) jsonMessage.get(LIC_CERTIFICATE);
						boolean certificateIsValid = true;
						// A certificate that is present, is not the placeholder, and fails
						// verification stops all processing of the message. An absent certificate
						// passes this check; for credential-carrying responses, the stricter
						// hasValidCertificate below decides.
						if ((certificate != null) && (certificate.compareTo("<certificate>") != 0)) {
							// checking for "<certificate>" because this is a default test placeholder value.
							try {
								// CertificateHelper receives the API version as an int, 1 here. A
								// NumberFormatException raised during validation is caught below,
								// logged, and ends processing of the message.
								CertificateHelper certificateHelper = new CertificateHelper(Integer.parseInt(LIC_API_VERSION));
								certificateIsValid = certificateHelper.isCertificateValid(jsonMessage);
								if (!certificateIsValid) {
									// certificate is invalid.
									getLogger().logError(LicensingResUtil.getString("IDS_ERROR_CERTIFICATE_INVALID"));
									return;
								}
							} catch (NumberFormatException ne) {
								// certificate validation failed.
								getLogger().logError(String.format(LicensingResUtil.getString("IDS_ERROR_CERTIFICATE_VALIDATION_FAILED"), ne.getLocalizedMessage()));
								return;
							}
						}

						// A missing responseType becomes the empty string, which falls through to
						// the final branch and is logged as an unexpected response.
						String requestType = (String) jsonMessage.get(LIC_RESPONSE_TYPE);
						if (requestType == null) {
							requestType = "";
						}
						
						if (requestType.compareTo(LIC_RESPONSETYPE_AUTHENTICATE) == 0) { 
							String userName = (String) jsonMessage.get(LIC_IBM_LOGIN_ID);
							String uniqueID = (String) jsonMessage.get(LIC_IBM_UNIQUE_ID);
		
							// Authentication responses are neither certificate-checked nor stored.
							// They only notify listeners, such as the login dialog that
							// createLoginDialog registers.
							LicenseManagerAuthenticationEvent licenseEvent = new LicenseManagerAuthenticationEvent(userName, uniqueID);
							fireLicenseManagerResponseEvent(licenseEvent);
		
						} else if (requestType.compareTo(LIC_RESPONSETYPE_CHECKLICENSE) == 0) { 
							// license credentials are only accepted with a valid certificate
							if (hasValidCertificate(jsonMessage)) {
								handleServerCheckLicenseResponse(jsonMessage);
							} else {
								getLogger().logError(LicensingResUtil.getString("IDS_ERROR_CERTIFICATE_INVALID"));
							}
							
						} else if ((requestType.compareTo(LIC_RESPONSETYPE_ACTIVATE) == 0) || (requestType.compareTo(LIC_RESPONSETYPE_REACTIVATE) == 0)) { 
							// license credentials are only accepted with a valid certificate
							if (hasValidCertificate(jsonMessage)) {
								// Activate and reactivate responses share this handler. It fires
								// an activate event, which fireLicenseManagerResponseEvent
								// delivers through userActivated.
								handleServerActivateResponse(jsonMessage);
							} else {
								getLogger().logError(LicensingResUtil.getString("IDS_ERROR_CERTIFICATE_INVALID"));
							}
		
						} else if (requestType.compareTo(LIC_RESPONSETYPE_CHECKUPDATES) == 0) { 
							// Update-check responses are neither certificate-checked nor stored;
							// they only wake the waiting CheckProductUpdateThread through an
							// event.
							handleServerCheckProductUpdateResponse(jsonMessage);
							
						} else if (requestType.compareTo(LIC_RESPONSETYPE_DEACTIVATE) == 0) { 
							// Deactivate responses leave the stored credentials untouched; the
							// release methods clear them after the round trip.
							handleServerDeactivateResponse(jsonMessage);
							
						} else {
							// Both branches below log the same text with the responseType, whether
							// or not a message entry is present.
							failureWarning = (String) jsonMessage.get(LIC_MESSAGE);
		
							if (failureWarning != null) {
								getLogger().logError(String.format(LicensingResUtil.getString("IDS_ERROR_UNEXPECTED_SERVER_RESPONSE"), requestType));
							} else {
								getLogger().logError(String.format(LicensingResUtil.getString("IDS_ERROR_UNEXPECTED_SERVER_RESPONSE"), requestType));
							}
						}

					}
	}

	
	//
	// METHOD NAME: 	initBrowser
	// DESCRIPTION: 	Initializes JxBrowser and Chromium Embedded Browser to interact with
	//					the IBM Sign In page.
	//
	//
		private void initBrowser() {
		// Disposes any previous browser and deletes its data directory, then creates a new browser
		// whose data directory is spssjxb_N under tempDir, trying N from 1 to 20 and keeping the
		// first that constructs. For example, if spssjxb_1 fails it moves on to spssjxb_2. If all
		// twenty fail, browser stays null, and later requests are only traced as not sent.
		shutdown();
		
		String rootDir = tempDir.getAbsolutePath();
		
		int dirSuffix = 0;
		browser = null;
		// dirSuffix is incremented before use, so the first directory tried is spssjxb_1 and the
		// last is spssjxb_20.
		while ((browser == null) && (dirSuffix < 20)) {
			dirSuffix++;
			String browserContextDirPath = rootDir + File.separatorChar + "spssjxb_" + dirSuffix;
			getLogger().logTrace("jxbrowser contextPath="+browserContextDirPath);
			BrowserContext browserContext = new BrowserContext(new BrowserContextParams(browserContextDirPath));
			try {
				browser = new Browser(browserContext);
			} catch (BrowserException ex) {
				getLogger().logTrace("BrowserException creating Browser contextPath="+browserContextDirPath);
				browser = null;
			} catch (Exception ex) {
				getLogger().logTrace("Exception creating Browser contextPath="+browserContextDirPath);
				browser = null;
			}
		}
		
		if (browser != null) {
			// Setting a default network delegate. This is a listener for receiving back the results of load calls.
			browser.getContext().getNetworkService().setNetworkDelegate(new DefaultNetworkDelegate() {
			
				// On cookie received
				public boolean onCanSetCookies(String url, List<Cookie> cookies) {
					// Cookie acceptance is left to the default delegate, so the browser keeps the
					// server's cookies between requests.
					return super.onCanSetCookies(url, cookies);
				}
	
				// When an on load call returns some json object data
				public void onDataReceived(DataReceivedParams params) {
					// Only data whose URL starts with the licensing URL is inspected; this
					// delegate ignores other traffic. The MIME type must equal application/json
					// exactly; anything else from the server is only traced with its text.
					if (params.getURL().startsWith(LicenseManager.getLicenseServerURL())) {
					if (!params.getMimeType().equals("application/json")) {
						getLogger().logTrace(String.format(LicensingResUtil.getString("IDS_TRACE_RECEIVED_CONTENT"), params.getMimeType(), new String(params.getData(), Charset.forName("UTF-8"))));
					} else {
						String jsonString = new String(params.getData(), Charset.forName("UTF-8"));
						JSONObject jsonObject = null;
						try {
							// a previous chunk that could not be parsed is prepended
							if (partialJsonParseString.length() > 0) {
								// Example: if a response arrives as the chunks {"a": and 1}, the
								// first parse fails and the chunk is kept, then the second call
								// parses {"a":1}. After a failed parse, processReceivedJSONMsg
								// still runs with null, which it ignores.
								jsonString = partialJsonParseString + jsonString;
							}
							jsonObject = (JSONObject) JSONObject.parse(jsonString);
							partialJsonParseString = "";
						} catch (IOException e) {
							// partialJsonParseString is one instance field shared by all
							// responses, so an unparsable chunk stays pending and is prefixed to
							// each later JSON chunk until a parse succeeds.
							partialJsonParseString = jsonString;
							jsonObject = null;
							getLogger().logWarning(e.getLocalizedMessage());
						}
						processReceivedJSONMsg(jsonObject);
						super.onDataReceived(params);
					}
				}
				}
			});
		}
	}
	
	//
	// METHOD NAME: 	writeJSONObjectToRegistry
	// DESCRIPTION: 	Writes everything to the registry.
	//
	private void writeJSONObjectToRegistry(JSONObject jsonObj) {
		// Stores the whole server JSON, certificate included, as one string under the credentials
		// node. Readers verify that certificate again on every read, so the stored text must not
		// be altered. If serialization fails, the stack trace is printed and the previous value
		// stays in place.
		try {
			productRootPrefs.node(USER_CREDENTIALS).put(USER_JSON_OBJECT, jsonObj.serialize());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static, so it reports the client id given to the most recent constructor. checkLicenseStatus
	 * and createActivateRequest send it as a string, and id 2 also triggers
	 * notifyReactUIPaidOffline on the offline path.
	 */
	public static int getApplicationClientId() {
	    return mApplicationTypeId;
	}

	//
	// METHOD NAME: 	getCredentialsJSONFromRegistry
	// DESCRIPTION: 	Retrieves credential json string from the registry.
	//
		public JSONObject getCredentialsJSONFromRegistry() {
			// Returns the stored credentials only when they parse and their certificate verifies,
			// otherwise null, so every reader built on this method treats unsigned or altered data
			// as no credentials. Each call reads the preferences again and repeats the
			// verification.
			JSONObject jsonObj = null;
							
			String jsonStr = productRootPrefs.node(USER_CREDENTIALS).get(USER_JSON_OBJECT, "");
			if (jsonStr != null && jsonStr.length() > 0) {
				try {
					jsonObj = (JSONObject) JSONObject.parse(jsonStr);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} 

			return ((jsonObj != null ? hasValidCertificate(jsonObj) : false)) ? jsonObj : null;
	}

	//
	// METHOD NAME: 	hasValidCertificate
	// DESCRIPTION: 	Checks certificate is valid.
	//
		private boolean hasValidCertificate(JSONObject jsonMessage) {
			// Unlike the check in processReceivedJSONMsg, a missing certificate or the placeholder
			// value yields false here. Verification failures are logged, not thrown.
			boolean certificateIsValid = false;

			String certificate = (String) jsonMessage.get(LIC_CERTIFICATE);
			
			if ((certificate != null) && (certificate.compareTo("<certificate>") != 0)) {
				// checking for "<certificate>" because this is a default test placeholder value.
				try {
					CertificateHelper certificateHelper = new CertificateHelper(Integer.parseInt(LIC_API_VERSION));
					certificateIsValid = certificateHelper.isCertificateValid(jsonMessage);
					if (!certificateIsValid) {
						// certificate is invalid.
						getLogger().logError(LicensingResUtil.getString("IDS_ERROR_CERTIFICATE_INVALID"));
					}
				} catch (NumberFormatException ne) {
					// certificate validation failed.
					getLogger().logError(String.format(LicensingResUtil.getString("IDS_ERROR_CERTIFICATE_VALIDATION_FAILED"), ne.getLocalizedMessage()));
				}
			}
			
			return certificateIsValid;
	}

	/**
	 * Static and set by the constructor. The network delegate uses it as the URL prefix for
	 * responses, and the external browser receives it as the authentication target.
	 */
	public static String getLicenseServerURL() {
		return mLicenseServerURL;
	}
	

	/**
	 * Deletes depth first, children before their directory, because File.delete does not remove a
	 * non-empty directory. Failures are only traced, so a locked file leaves part of the tree in
	 * place.
	 */
	private void deleteDirectory(File file) {
		getLogger().logTrace("deleteDirectory: " + file.getAbsolutePath());
	    if(file.exists()) {
	        if(file.isDirectory()) {
	        	File[] children = file.listFiles();
	        	if (children != null) {
	        		for (File child : children) {
	        			deleteDirectory(child);
	        		}
	        	}
	        }
	    	boolean bAudit = file.delete();
			if (!bAudit) {getLogger().logTrace("Error deleting file or directory: " + file.getPath());}
	    }
	}
		
	//
	// NOTE: This method must be called when the license manager is finished to clean up 
	//       the browser used to communicate with the licence server.
	//
	public void shutdown() {
		// Reads the data directory path before stopping and disposing the browser, and deletes the
		// directory afterwards. A second call does nothing because browser is then null.
		if (browser != null) {
	        String dirPath = browser.getContext().getDataDir();
			browser.stop();
			browser.dispose();
			browser = null;
			
			deleteDirectory(new File(dirPath));
		}
	}
	
	
	////////////////////////////////////////////////////////////////////
	// ACCESSOR METHODS
	//
	////////////////////////////////////////////////////////////////////

	//
	// METHOD NAME: 	getLicenseOnlineState
	// DESCRIPTION: 	Returns license state indicating whether server
	//					is reachable.
	//									
	//
	public LicenseOnlineState getLicenseOnlineState(boolean bWithUI) {
			// Returns VALID_SERVER_REACHABLE whenever the connection check succeeds, without
			// looking at credentials. Offline, the stored credentials decide: none gives
			// MUST_AUTHENTICATE; positive days left give OFFLINE_OK unless tampering is detected,
			// which also deletes the credentials; zero or fewer days give OFFLINE_EXPIRED. A trial
			// license outside forced-offline mode gets -1 from getOfflineDaysRemaining and so
			// takes the expired branch, where the trial dialog is shown.
			LicenseOnlineState licOnlineState = LicenseOnlineState.VALID_SERVER_REACHABLE;
			ErrorDlgButtonOption dlgButtonSelected = null;
			//
			boolean hasInternetConnection = hasInternetConnection();
			if (!hasInternetConnection) {
				int offlineDaysRemaining = getOfflineDaysRemaining(false);
				boolean hasActivationCredsReg = hasActivationCredentialsInRegistry();
				
				// EXIT is the default so that the retry below is only taken when a dialog actually
				// returned RETRY.
				dlgButtonSelected = ErrorDlgButtonOption.EXIT;
					if (!hasActivationCredsReg) {
					//
					licOnlineState = LicenseOnlineState.INVALID_SERVER_UNREACHABLE_MUST_AUTHENTICATE;
					if (bWithUI) {
						dlgButtonSelected = showNoInternetAccessDialog();
					}
				} else if (offlineDaysRemaining > 0) {
					if (wasTimeTamperedWith()) {
						clearLicenseFromRegistry();
						licOnlineState = LicenseOnlineState.INVALID_SERVER_UNREACHABLE_OFFLINE_EXPIRED;
						if (bWithUI) {
							dlgButtonSelected = showTimeTamperedErrorDialog();
						}
					} else {
						licOnlineState = LicenseOnlineState.VALID_SERVER_UNREACHABLE_OFFLINE_OK;
						// With five or fewer days left, for example 3, a warning is shown whose
						// only button is CONTINUE; the state stays OFFLINE_OK.
						if (offlineDaysRemaining <= 5) {
							if (bWithUI) {
								dlgButtonSelected = showOfflinePeriodExpiringDialog(offlineDaysRemaining);
							}
						}
					}
				}  else if (offlineDaysRemaining <= 0) {
					//
					licOnlineState = LicenseOnlineState.INVALID_SERVER_UNREACHABLE_OFFLINE_EXPIRED;
					if (bWithUI) {
						CredentialsInfo credInfo = readCredentialsInfoFromRegistry();
						if (credInfo != null && !credInfo.getIsTrialLicense()) {
							dlgButtonSelected = showOfflinePeriodExpiredDialog();
						} else {
							dlgButtonSelected = showNoOfflineForTrialDialog();
						}
					}			
				}
				// RETRY repeats the whole check by recursion. The connection result is cached for
				// two minutes, so a retry within that window gets the same offline answer without
				// a new probe.
				if (dlgButtonSelected == ErrorDlgButtonOption.RETRY) {
					licOnlineState = getLicenseOnlineState(bWithUI);
				}
			}

			// Saving without override only moves each stored timestamp forward, so the stored
			// values record the latest time this check ran.
			if (isValidOnlineState(licOnlineState) || (licOnlineState == LicenseOnlineState.INVALID_SERVER_UNREACHABLE_OFFLINE_EXPIRED)) {
	        	saveCurrentTime(false);
			}
			
			return licOnlineState;
		}
		
	private boolean isValidOnlineState(LicenseOnlineState state) {
		// Returns true if online state is not Invalid
		//
		return (state == LicenseOnlineState.VALID_SERVER_REACHABLE || state == LicenseOnlineState.VALID_SERVER_UNREACHABLE_OFFLINE_OK);
	}
	
	private void doFakeFixOnline() {
	    Object[] options = {"OK", "Cancel"};
		JOptionPane.showOptionDialog(null, "Pat, your internet connection appears to be broken, should I fix it before you retry?",
		"Watson", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
		isOnlineTemp = true;
	}
	
	/**
	 * Forced-offline mode always reports false. Otherwise an HTTP request to the license base URL
	 * decides, and the result is cached in onlineStatus and onlineCheckTimestamp for 120 seconds,
	 * so a probe at time t is reused for calls up to t plus 120 s. The timestamp is set before the
	 * attempt, so a failed or slow probe is also held for two minutes. The connect timeout is 6
	 * seconds when verified credentials are stored and 3 seconds otherwise.
	 */
	private boolean hasInternetConnection() {
		if (mForceOffline) {
			onlineStatus = false;	
		} else {
		
			long lCurrentTimestamp = System.currentTimeMillis();
			// The result of the connection check is reused for two minutes
			if ((onlineCheckTimestamp == null) || ((lCurrentTimestamp - onlineCheckTimestamp.getTime()) > (120 * 1000))) {
				//
				onlineCheckTimestamp = new Date(lCurrentTimestamp);
				try {
					String urlString = licenseBaseURL;
					urlString.replace("https", "http");
					HttpURLConnection urlc = (HttpURLConnection) new URL(urlString).openConnection();

					if (hasActivationCredentialsInRegistry()) {
						urlc.setConnectTimeout(6000);
					} else {
						urlc.setConnectTimeout(3000);
					}
					
					// getContent performs the request, and any exception it throws, such as a
					// timeout or an HTTP error status, is caught by the outer handler and reported
					// as offline. getInputStream afterwards sets the status, and if it fails the
					// response code is traced.
					urlc.getContent();
					try {
						urlc.getInputStream();
						onlineStatus = true;
					} catch (IOException ee) {
						onlineStatus = false;
						if (urlc instanceof HttpURLConnection)
		                {
		                    int httpResponseCode = urlc.getResponseCode();
		                    getLogger().logTrace(String.format(LicensingResUtil.getString("IDS_GETINPUTSTREAM_FAILED"), httpResponseCode));
		                    if (httpResponseCode != HttpURLConnection.HTTP_OK)
		                    {
		                        InputStream stream = urlc.getErrorStream();
		                        getLogger().logTrace(LicensingResUtil.getString("IDS_GETINPUTSTREAM_FAILED_MSG") + stream);
		                    }
		                }
					}
				} catch (Exception ex) {
					onlineStatus = false;
					getLogger().logTrace(LicensingResUtil.getString("IDS_GETCONTENT_FAILED"));
				}
			}
		}		
		
		return onlineStatus;

	}
	
	//
	// METHOD NAME: 	getOfflineDaysRemaining
	// DESCRIPTION: 	Returns the number of days remaining for the user
	//					to use the product while in offline mode, checking
	//					the internet connection first.
	//									
	//
	public int getOfflineDaysRemaining() {
		return getOfflineDaysRemaining(true);
	}

	/**
	 * Defaults to true when no verified credentials are stored, so showErrorDialogs picks the
	 * trial text for deleted or suspended licenses in that case.
	 */
	public boolean isTrialLicense() {
		boolean isTrial = true;
		CredentialsInfo credInfo = readCredentialsInfoFromRegistry();
		if (credInfo != null) {
			isTrial = credInfo.getIsTrialLicense();
		}
		return isTrial;
	}

	/**
	 * Returns -1 when there are no verified credentials, the feature is not among them, or the
	 * server sent no expiryDays for it.
	 */
	public int getLicensedDaysLeft(String feature) {
		Long expiryDaysLeft = null;
		CredentialsInfo credInfo = readCredentialsInfoFromRegistry();
		if (credInfo != null) {
			LicenseInfo licenseInfo = credInfo.getLicensedFeaturesMap().get(feature);
			if (licenseInfo != null) {
				expiryDaysLeft = licenseInfo.getExpiryDaysLeft();
			}
		}
		return (expiryDaysLeft != null) ? expiryDaysLeft.intValue() : -1;
	}
	
	//
	// METHOD NAME: 	getOfflineDaysRemaining
	// DESCRIPTION: 	Returns the number of days remaining for the user
	//					to use the product while in offline mode, or -1 when
	//					online or when offline use does not apply.
	//									
	//
	public int getOfflineDaysRemaining(boolean checkForInternet) {
		//
		int offlineDaysLeft = -1;
		
		// Trial licenses get -1 unless forced-offline mode is set. Without checkForInternet the
		// network is not probed and the stored credentials always decide.
		boolean bOnline = false;
		
		if (checkForInternet) {
			bOnline = hasInternetConnection();
		}
		
		if (!bOnline) {
			CredentialsInfo credInfo = readCredentialsInfoFromRegistry();
			if ((credInfo != null) && ((!credInfo.getIsTrialLicense()) || (mForceOffline)))  {
				Date offlineLicenseExpiryDate = credInfo.getOfflineExpiryDate();
				Date currentDate = getCurrentGMTTime();

				// Whole days from now to the next activation check, plus one. An expiry 36 hours
				// ahead gives 1 + 1 = 2, an expiry 12 hours ahead gives 0 + 1 = 1, and one that
				// passed 36 hours ago gives -1 + 1 = 0.
				offlineDaysLeft = (int)getDifferenceDays(currentDate, offlineLicenseExpiryDate);
				offlineDaysLeft++;
			}
		} 
		return offlineDaysLeft;
	}

	//
	// METHOD NAME: 	getDifferenceDays
	// DESCRIPTION: 	calculates the no. of days between two dates
	//									
	//
	public static long getDifferenceDays(Date d1, Date d2) {
	    // TimeUnit.convert truncates toward zero, so 47 hours gives 1 and minus 47 hours gives -1.
	    // A d2 earlier than d1 yields a negative count.
	    long diff = d2.getTime() - d1.getTime();
	    return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
	}
	
	
	//
	// METHOD NAME: 	handleServerCheckLicenseResponse
	// DESCRIPTION: 	Handles the response from the server for
	//					CheckUserLicense
	//									
	//
	private void handleServerCheckLicenseResponse(JSONObject json) {
		// Stores the verified response before firing the event, because callers woken by the
		// event, such as getLicenseStatus, read the preferences again right afterwards and must
		// see the new credentials.
		writeJSONObjectToRegistry(json);
		LicenseManagerCheckLicenseEvent responseEvent = new LicenseManagerCheckLicenseEvent(createLicensedFeatureMap(json), (String) json.get(LIC_IBM_LOGIN_ID), (String)json.get(LIC_IBM_UNIQUE_ID), (String) json.get(LIC_TRANSACTION_ID));
			
		fireLicenseManagerResponseEvent(responseEvent);
	}
	
	//
	// METHOD NAME: 	handleServerActivateResponse
	// DESCRIPTION: 	Handles the response from the server for
	//					ActivateUser
	private void handleServerActivateResponse(JSONObject json) {
		// Used for both activate and reactivate responses. Storing comes before firing for the
		// same reason as in handleServerCheckLicenseResponse: the woken caller reads the map back
		// from preferences.
		writeJSONObjectToRegistry(json);
		LicenseManagerActivateEvent responseEvent = new LicenseManagerActivateEvent(createLicensedFeatureMap(json), (String) json.get(LIC_IBM_LOGIN_ID), (String)json.get(LIC_IBM_UNIQUE_ID), (String) json.get(LIC_TRANSACTION_ID));
		
		fireLicenseManagerResponseEvent(responseEvent);
	}

	/**
	 * Leaves the stored credentials as they are. In external-browser mode, checkLicenseStatus
	 * passes its own request object here, so the event carries the request's login, unique ID and
	 * transaction ID.
	 */
	private void handleServerDeactivateResponse(JSONObject json) {
		LicenseManagerDeactivateEvent responseEvent = new LicenseManagerDeactivateEvent((String) json.get(LIC_IBM_LOGIN_ID), (String)json.get(LIC_IBM_UNIQUE_ID), (String) json.get(LIC_TRANSACTION_ID));
		getLogger().logTrace("LicenseManager handleServerDeactivateResponse");
		fireLicenseManagerResponseEvent(responseEvent);
	}
	
	private void handleServerReactivateResponse(JSONObject json) {
		writeJSONObjectToRegistry(json);
		LicenseManagerReactivateEvent responseEvent = new LicenseManagerReactivateEvent(createLicensedFeatureMap(json), (String) json.get(LIC_IBM_LOGIN_ID), (String)json.get(LIC_IBM_UNIQUE_ID), (String) json.get(LIC_TRANSACTION_ID));
		
		fireLicenseManagerResponseEvent(responseEvent);
	}
	
	//
	// METHOD NAME: 	readLicensedFeatureMapFromRegistry
	// DESCRIPTION: 	Read registry and return license status of all features
	//									
	//
	private HashMap<String, LicenseInfo> readLicensedFeatureMapFromRegistry() {
		
		// Returns an empty map, never null, when no verified credentials exist, so callers can
		// iterate or test isEmpty directly. The certificate is verified twice on this path, once
		// here and once inside readCredentialsInfoFromRegistry.
		CredentialsInfo credInfo = null;
		
		if (getCredentialsJSONFromRegistry() != null) {
			credInfo = readCredentialsInfoFromRegistry();
		}
		return (credInfo != null) ? credInfo.getLicensedFeaturesMap() : new HashMap<String, LicenseInfo> ();
	}

	/**
	 * Builds a new CredentialsInfo from the verified stored JSON on every call; nothing is cached,
	 * so the result always reflects the latest write. Absent or unparsable dates become null.
	 */
	private CredentialsInfo readCredentialsInfoFromRegistry() {
		JSONObject jsonObject = null;
		CredentialsInfo credInfo = null;
		
		jsonObject = getCredentialsJSONFromRegistry();
		if (jsonObject != null) {
			String loginID = (String) jsonObject.get(LIC_IBM_LOGIN_ID);
			String uniqueID = (String) jsonObject.get(LIC_IBM_UNIQUE_ID);
			String transactionID = (String)jsonObject.get(LIC_TRANSACTION_ID);

			Date offlineExpiryDate = convertServerJSONDateToJavaDate((String)jsonObject.get(LIC_OFFLINE_EXPIRY_DATE));
			Date currentDate = convertServerJSONDateToJavaDate((String)jsonObject.get(LIC_CURRENT_TIME));
			// trialLicense is read as a string; new Boolean gives true only for a case-insensitive
			// "true", and gives false for null or any other text.
			Boolean isTrialLicense = new Boolean((String)jsonObject.get(LIC_IS_TRIAL_LICENSE));
			HashMap <String,  LicenseInfo> licensedFeaturesMap = createLicensedFeatureMap(jsonObject);
			
			credInfo = new CredentialsInfo(loginID, uniqueID, transactionID, currentDate, offlineExpiryDate, isTrialLicense, licensedFeaturesMap);
		}
		
		return credInfo;
	}

	private void SystemOutServerOfflineExpiryDate(Date dt) {

        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        String s = sdf.format(dt);

	}
	
	
	//
	// METHOD NAME: 	createLicensedFeatureMap
	// DESCRIPTION: 	Scan the "licenses" element in the JSON returned
	//					from the server to create a map that indicates
	//					whether each feature (as defined by the "feature"
	//					element) is licensed (as defined by the "licensed"
	//					element).
	//									
	//
	private HashMap<String, LicenseInfo> createLicensedFeatureMap(JSONObject jsonObject) {

		// The licenses array must be present. Keys are the feature names exactly as sent, and a
		// repeated feature keeps its last entry.
		HashMap<String, LicenseInfo> licensedFeatureMap = new HashMap<String, LicenseInfo>();
		
		JSONArray licenses = (JSONArray) jsonObject.get(LIC_LICENSES);
		Iterator it = licenses.iterator();
		while (it.hasNext()) {
			JSONObject field = (JSONObject) it.next();
			String featureName = (String) field.get(LIC_FEATURE);
			Boolean isLicensed = (Boolean) field.get(LIC_LICENSED);
			// The status drives most later decisions. An unknown string becomes UNKNOWN, which
			// hasLicenseStatusError counts as an error.
			LicenseStatus licStatus = convertToLicenseStatus((String) field.get(LIC_UPDATE_STATUS));
			String expiryDateServer = (String) field.get(LIC_EXPIRY_DATE);
			// The cast requires expiryDays to be a JSON integer, which this parser yields as a
			// Long. A missing value stays null, and getLicensedDaysLeft then reports -1.
			Long expiryDays = (Long) field.get(LIC_EXPIRY_DAYS_LEFT);
			
			Date expiryDate = convertServerJSONDateToJavaDate(expiryDateServer);
			licensedFeatureMap.put(featureName, new LicenseInfo(featureName, isLicensed, licStatus, expiryDate, expiryDays));
		}
		
		return licensedFeatureMap;		
	}
	
	/**
	 * Parses ISO 8601 text with milliseconds and a zone such as Z or +02:00. The ParsePosition
	 * overload returns null instead of throwing when the text does not fit the pattern, for
	 * example a timestamp without milliseconds, and null input also gives null.
	 */
	private Date convertServerJSONDateToJavaDate(String expiryDateServer) {
		String dateTimeIs8601GMTZeroed = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
		SimpleDateFormat sdf = new SimpleDateFormat(dateTimeIs8601GMTZeroed);
		Date dResultDate = (expiryDateServer != null ? sdf.parse(expiryDateServer, new ParsePosition(0)) : null);
		return dResultDate;
	}
	
	private Date convertServerJSONDateToJavaDate2(String expiryDateServer) {
		String dateTimeIs8601GMTZeroed = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
		SimpleDateFormat sdf = new SimpleDateFormat(dateTimeIs8601GMTZeroed);
		Date dResultDate = (expiryDateServer != null ? sdf.parse(expiryDateServer, new ParsePosition(0)) : null);
		return dResultDate;
	}
	
	//
	// METHOD NAME: 	handleServerCheckProductUpdateResponse
	// DESCRIPTION: 	Handles the response from the server for
	//					the product update check
	//									
	//
	private void handleServerCheckProductUpdateResponse(JSONObject json) {
		// Builds a ProductUpdateInfo from the response and fires one PRODUCT_UPDATE event, which
		// wakes CheckProductUpdateThread. The status conversion belongs to ProductUpdateInfo; only
		// MANDATORY and OPTIONAL lead to reading build details.
		String partNumber = (String) json.get(LIC_PART_NUMBER);
		PlatformType os = ProductUpdateInfo.convertToPlatformType((String) json.get(LIC_OPERATING_SYSTEM));
		String language = (String)json.get(LIC_LANGUAGE);
		String transactionID = (String) json.get(LIC_TRANSACTION_ID);
		UpdateStatus updateStatus = ProductUpdateInfo.convertToUpdateStatus((String)json.get(LIC_UPDATE_STATUS));
		switch (updateStatus) {
		case MANDATORY:
		case OPTIONAL:
			String newBuildVersion = (String) json.get(LIC_NEW_BUILD_VERSION);
			String fullBuildURL = (String) json.get(LIC_FULL_BUILD_URL);
			// toString accepts the size whether the server sends a number or a string, so 512
			// becomes "512". The full-build size must be present for MANDATORY and OPTIONAL
			// responses.
			String fullBuildSize = json.get(LIC_FULL_BUILD_SIZE).toString();
			String patchBuildURL = null;
			String patchBuildSize = null;
			
			// The patch fields are read only when a patch URL exists, and then the patch size must
			// be present as well. Otherwise both stay null.
			if ( json.get(LIC_PATCH_BUILD_URL) != null) {
				patchBuildURL = (String) json.get(LIC_PATCH_BUILD_URL);
				patchBuildSize = json.get(LIC_PATCH_BUILD_SIZE).toString();				
			}
			
			ProductUpdateInfo updateInfo = new ProductUpdateInfo(partNumber, os, language, updateStatus,
					newBuildVersion, fullBuildURL, fullBuildSize, patchBuildURL, patchBuildSize );
		 
			JSONArray jArrayHistory = (JSONArray) json.get(LIC_HISTORY);

			for (Object updateHistory : jArrayHistory ) {
				String revisionNumber = (String)((JSONObject) updateHistory).get(LIC_HISTORY_VERSION);
				UpdateStatus revisionStatus = ProductUpdateInfo.convertToUpdateStatus((String)((JSONObject) updateHistory).get(LIC_UPDATE_STATUS));
				String revisionDescription = (String)((JSONObject) updateHistory).get(LIC_HISTORY_DESCRIPTION);
				// UpdateHistoryItem is an inner class of ProductUpdateInfo, so each item is
				// created through updateInfo.new and attached to that instance. The history array
				// must be present for MANDATORY and OPTIONAL responses.
				updateInfo.addUpdateHistoryItem(updateInfo.new UpdateHistoryItem(revisionNumber, revisionStatus, revisionDescription));
			}
		
			LicenseManagerProductUpdateEvent responseEvent = new LicenseManagerProductUpdateEvent(transactionID, updateInfo);
			
			fireLicenseManagerResponseEvent(responseEvent);
			break;
		default:
			// The default branch reuses the variables declared in the case above, which Java
			// allows because a switch body is a single scope. Any status other than MANDATORY or
			// OPTIONAL produces the short form without build details.
			updateInfo = new ProductUpdateInfo(partNumber, os, language, updateStatus);
			
			responseEvent = new LicenseManagerProductUpdateEvent(transactionID, updateInfo);
			
			fireLicenseManagerResponseEvent(responseEvent);
			break;
		}
	}

	
	////////////////////////////////////////////////////////////////////
	// END ACCESSOR METHODS
	//
	////////////////////////////////////////////////////////////////////

	
	//
	// METHOD NAME: 	setProductName
	// DESCRIPTION: 	Sets the product name and the matching marketplace name.
	//									
	//
	public void setProductName(String productName) {
		// Chooses the marketplace name by substring. A name containing odeler, so either Modeler
		// or modeler, maps to spss-modeler, and every other name, including those containing
		// tatistics, maps to spss-statistics. productName must not be null.
		this.productName = productName;
		if (productName.contains("odeler")) {
			marketPlaceName = "spss-modeler";
		} else if (productName.contains("tatistics")) {
			marketPlaceName = "spss-statistics";
		} else {
			marketPlaceName = "spss-statistics";
		}
	}
	
	
	//
	// METHOD NAME: 	setProductVersion
	// DESCRIPTION: 	Sets the product version.
	//									
	//
	public void setProductVersion(String productVersion) {
		// The version is static, so it applies to all instances and to every request sent after
		// this call.
		LicenseManager.productVersion = productVersion;
	}
	
	//--------------------------------------------------------------------------------------
	// Human Logging
	//--------------------------------------------------------------------------------------
	
	public static void setLogger(LicenseLogger logger) {
		// Replaces the logger for the whole process. It must not be null, because every method
		// calls getLogger().log... without a check.
		LicenseManager.logger = logger;
	}
	public static LicenseLogger getLogger() {
		return LicenseManager.logger;
	}

	//--------------------------------------------------------------------------------------
	// Event Handling
	//--------------------------------------------------------------------------------------
	/**
	 * Registers a license manager event listener.
	 *
	 * @param listener  the listener to be registered
	 */
	public void addLicenseManagerEventListener(LicenseManagerEventListener listener) {
		// Listeners are kept in a HashSet, so registering the same listener twice notifies it
		// once, and the notification order is unspecified.
		licenseManagerResponseListeners.add(listener);
	}

	/**
	 * Deregisters a license manager response event listener.  After this call
	 * the listener will no longer receive license manager response events from
	 * this <code>LicenseManager</code>.
	 * @param listener  a LicenseManagerEventListener object
	 */
	public void removeLicenseEventResponseListener(LicenseManagerEventListener listener) {
		licenseManagerResponseListeners.remove(listener);
	}

	/**
	 * Fires the given <tt>LicenseManagerEvent</tt> to all
	 * registered listeners.
	 *
	 */
	private void fireLicenseManagerResponseEvent(LicenseManagerEvent responseEvent) {
		// Delivers the event synchronously on the calling thread to the callback matching its type
		// on each registered listener. ACTIVATE and REACTIVATE both go to userActivated. The set
		// is iterated directly, so a listener must not add or remove listeners from inside its
		// callback.
		for (Iterator<LicenseManagerEventListener> it = licenseManagerResponseListeners.iterator(); it.hasNext();) {
			LicenseManagerEventListener elem = it.next();
			LicenseManagerResponseEventType licensingEventType = responseEvent.getEventType();
			switch (licensingEventType) {
			case AUTHENTICATE:
				elem.userAuthenticated((LicenseManagerAuthenticationEvent)responseEvent);
				break;
			case ACTIVATE:
			case REACTIVATE:
				elem.userActivated((LicenseManagerActivateEvent)responseEvent);
				break;
			case DEACTIVATE:
				elem.userDeactivated((LicenseManagerDeactivateEvent)responseEvent);
				break;
			case CHECK_USER_LICENSE:
				elem.licenseFeatureChecked((LicenseManagerCheckLicenseEvent)responseEvent);
				break;
			case PRODUCT_UPDATE:
				elem.productUpdateAvailable((LicenseManagerProductUpdateEvent) responseEvent);
				break;
			default:
				break;
			}

		}
	}

	/**
	 * Only one handler is kept, and a later call replaces it. Without one, the install button
	 * shown after a download reports an error instead of installing.
	 */
	public void addInstallationHandler(InstallationHandler handler){
		installationHandler = handler;
		
	}

	/**
	 * True only when stored credentials exist and their certificate verifies; an unsigned or
	 * altered entry counts as absent.
	 */
	public boolean hasActivationCredentialsInRegistry() {
		boolean foundInRegistry = false;
		CredentialsInfo credInfo = readCredentialsInfoFromRegistry();
		foundInRegistry = (credInfo != null);
		return foundInRegistry;
	}
	
	static int mOfflineDaysRemaining = 14;
	static boolean isOnlineTemp = false;
	static boolean featureAuthenticationSuccessTEMP = false;

	private String getTimeStamp() {
		long timeStamp = Calendar.getInstance().getTimeInMillis();
		SimpleDateFormat timeStampFormat = new SimpleDateFormat(DATE_FORMAT);
		return timeStampFormat.format(new Date(timeStamp));
	}

	/**
	 * Called without override from getLicenseOnlineState and with override after a license check
	 * that lets the base run.
	 */
	private void saveCurrentTime(boolean bOverRideOlderDate) {
		// The current time is stored encrypted in the preferences registry and in a file
		// in the license directory and in the install directory, so that a clock set
		// backwards can be detected later. A stored time is only replaced by a later time
		// unless bOverRideOlderDate is set.
		String encDateTimeStr = getEncryptedCurrentTime();
		
		// get current time
		Date lClientTimeStamp = getCurrentGMTTime();
		
		// Get time from preferences registry
		Date lInPrefTimeStamp = getSavedTimeInPrefs();
		
		// Update preferences registry
		if (bOverRideOlderDate
			|| (lInPrefTimeStamp == null)
			|| (lClientTimeStamp.after(lInPrefTimeStamp))) {
			// Without override, a stored time later than now is kept. Example: if the stored time
			// is one hour ahead because the clock was set back, it stays, so wasTimeTamperedWith
			// still compares against the later time.
			saveCurrentTimeInPrefs(encDateTimeStr);
		}
		
		// Get time from the license directory
		Date lInTempTimeStamp = getSavedTimeInDirectory(this.tempLicDir);
		
		// Update the license directory file
		if ((bOverRideOlderDate) 
			|| (lInTempTimeStamp == null) 
			|| (lClientTimeStamp.after(lInTempTimeStamp))) {
			saveCurrentTimeToTempFile(this.tempLicDir, encDateTimeStr);
		}
		
		// The third copy lives in the install directory. If the file cannot be created there, the
		// error is caught and printed in saveCurrentTimeToTempFile and the other copies are still
		// kept.
		Date lInInstallTimeStamp = getSavedTimeInDirectory(new File(INSTALL_DEFAULT_PATH));
		if ((bOverRideOlderDate) 
				|| (lInInstallTimeStamp == null) 
				|| (lClientTimeStamp.after(lInInstallTimeStamp))) {
				saveCurrentTimeToTempFile(new File(INSTALL_DEFAULT_PATH), encDateTimeStr);
			}

	}

	/**
	 * Skips a null directory or empty text. It creates the fixed-name file when it is missing and
	 * writes only if the file is writable; errors from creating it are printed, not thrown.
	 */
	private void saveCurrentTimeToTempFile(File dir, String encDateTimeStr) {
		if ((dir != null) && (encDateTimeStr != null) && (encDateTimeStr.length() > 0)) {
			File clientTmpFile = null;
			try  {
				clientTmpFile = getTempFile(dir, true);

				if ((clientTmpFile != null) && clientTmpFile.canWrite()) {
					writeToFile(clientTmpFile, encDateTimeStr);
				}
			} catch (IOException e) {
				deleteFile(clientTmpFile);
				e.printStackTrace();
			} 
		}
	}

	private void deleteSavedTimeInDirectory(File dir) {
		if ((dir != null) && (dir.exists())) {
			
			File clientTmpFile = null;
			try  {
				clientTmpFile = getTempFile(dir, false);

				deleteFile(clientTmpFile); 
			} catch (IOException e) {}
		}
	}

	private void deleteFile(File clientTmpFile) {
		if (clientTmpFile != null && clientTmpFile.exists()) {
			clientTmpFile.delete();
		}
	}

	/**
	 * FileWriter truncates the file, so it holds only the newest value. Write and close errors are
	 * traced with their stack and not thrown. This method and getSavedTimeInDirectory both use the
	 * platform default charset, so the text reads back the same on one machine.
	 */
	private void writeToFile(File clientTmpFile, String stringToSave) {
		BufferedWriter bw = null;
		FileWriter fw = null;

		try {

			fw = new FileWriter(clientTmpFile);
			bw = new BufferedWriter(fw);
			bw.write(stringToSave);

		} catch (IOException e) {
			StackTraceElement[] stackTrace = e.getStackTrace();
			getLogger().logTrace("Exception Caught in LicenseManager writeToFile: " + e.getMessage());
			getLogger().logTrace("Begin Stack Trace:");
			
			for (Object stackLine : Arrays.asList(stackTrace)) {
				getLogger().logTrace(stackLine.toString());
			}
			
			getLogger().logTrace("End Stack Trace:");
		} finally {
			try {
				if (bw != null) {
					bw.close();
				}
	
				if (fw != null) {
					fw.close();
				}
			} catch (IOException ex) {
				StackTraceElement[] stackTrace = ex.getStackTrace();
				getLogger().logTrace("Exception Caught in LicenseManager writeToFile: " + ex.getMessage());
				getLogger().logTrace("Begin Stack Trace:");
				
				for (Object stackLine : Arrays.asList(stackTrace)) {
					getLogger().logTrace(stackLine.toString());
				}
				
				getLogger().logTrace("End Stack Trace:");
			}
		}

	}

	/**
	 * Returns the fixed-name time file inside dir. It returns null when dir is null or not a
	 * directory, when the file is missing and bCreateIfNotExist is false, or when createNewFile
	 * reports that it could not create the file. createNewFile can throw IOException, which every
	 * caller in this class catches.
	 */
	public static File getTempFile(File dir, boolean bCreateIfNotExist) throws IOException {
		File result = null;
		
		if ((dir == null) || (dir.isDirectory() == false)) return result;
		
		String dirPath = dir.getAbsolutePath();
		result = new File( dirPath + File.separatorChar + "4Qresd5.xmf");

		if (result.exists() == false) {
			if (bCreateIfNotExist) {
				boolean bAudit = result.createNewFile();
				if (!bAudit) {
					result = null;
				}
			} else {
				result = null;
			}
		}
		
		return result;
	}

	private void saveCurrentTimeInPrefs(String encDateTimeStr) {
		productRootPrefs.node(USER_CREDENTIALS_TIME).put(USER_COMPUTER_CURRENT_TIME, encDateTimeStr);
	}

	/**
	 * Formats the current time to whole seconds with DATE_FORMAT and encrypts the text with
	 * PassEncrypt; decryptDate reverses it with decryptPrintableString. Two saves within the same
	 * second store the same value.
	 */
	private String getEncryptedCurrentTime() {
		Date currDateTime = getCurrentGMTTime();
		SimpleDateFormat timeStampFormat = new SimpleDateFormat(DATE_FORMAT);
		String dateStr = timeStampFormat.format(currDateTime);
		PassEncrypt passEncr = new PassEncrypt();
		String encDateTimeStr = passEncr.encryptString(dateStr, "");
		return encDateTimeStr;
	}
	
	private String getEncryptedTamperedTime() {
		Date tamperedDateTime = getTestCurrentDate();
		SimpleDateFormat timeStampFormat = new SimpleDateFormat(DATE_FORMAT);
		String dateStr = timeStampFormat.format(tamperedDateTime);
		PassEncrypt passEncr = new PassEncrypt();
		String encDateTimeStr = passEncr.encryptString(dateStr, "");
		return encDateTimeStr;
	}
	
	
	/**
	 * Returns null when the key is absent, because the empty default is handed to decryptDate.
	 */
	private Date getSavedTimeInPrefs() {
		Date lTimeStamp = null;
		String encTimeStamp = productRootPrefs.node(USER_CREDENTIALS_TIME).get(USER_COMPUTER_CURRENT_TIME, "");
		lTimeStamp = decryptDate(encTimeStamp);
		return lTimeStamp;
	}

	/**
	 * Returns null when the directory or file is missing or the content cannot be decrypted and
	 * parsed. Read errors are printed.
	 */
	private Date getSavedTimeInDirectory(File dir) {
		Date lTimeStamp = null;
		try {
			File f = getTempFile(dir, false);
			if (f != null) {
				String encTimeStamp = new String(Files.readAllBytes(Paths.get(f.getAbsolutePath())));
				lTimeStamp = decryptDate(encTimeStamp);
			} 
		} catch (IOException e) {
			e.printStackTrace();
		}
		return lTimeStamp;
	}

	
	/**
	 * Null or empty input gives null without decrypting. Text that decrypts to something
	 * DATE_FORMAT cannot parse also gives null, and wasTimeTamperedWith treats a null saved time
	 * as tampering.
	 */
	private Date decryptDate(String encTimeStamp) {
		Date lTimeStamp = null;
		if (encTimeStamp != null && encTimeStamp.length() > 0) {
			
			byte[] decryptedBytes;
			PassEncrypt passEncr = new PassEncrypt();
			decryptedBytes = passEncr.decryptPrintableString(encTimeStamp.getBytes());
			String decryptedTimeStampStr = new String(decryptedBytes);
			
			SimpleDateFormat timeStampFormat = new SimpleDateFormat(DATE_FORMAT);
			try {
				lTimeStamp = timeStampFormat.parse(decryptedTimeStampStr);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} 
		
		return lTimeStamp;
	}

	private Date getTestCurrentDate() {
		Date testCurrentDate = null;
		SimpleDateFormat timeStampFormat = new SimpleDateFormat(DATE_FORMAT);
		try {
			testCurrentDate = timeStampFormat.parse("2017-03-13 7:43:50");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return testCurrentDate;
	}

	/**
	 * Checks the saved times in order, stopping at the first that signals tampering: preferences,
	 * then the license data directory, then the install directory. A missing preferences or
	 * license-directory time counts as tampering, while a missing install-directory time is
	 * skipped. It is only called on the offline path of getLicenseOnlineState, where a true result
	 * deletes the stored credentials.
	 */
	private boolean wasTimeTamperedWith() {
		boolean bWasTimeTamperedWith = wasTimeTamperedWith(getSavedTimeInPrefs());
		if (!bWasTimeTamperedWith) {
			bWasTimeTamperedWith = wasTimeTamperedWith(getSavedTimeInDirectory(this.tempLicDir));
			if (!bWasTimeTamperedWith) {
				Date installTime = getSavedTimeInDirectory(new File(INSTALL_DEFAULT_PATH));
				if (installTime != null) {
					bWasTimeTamperedWith = wasTimeTamperedWith(installTime);	
				}
				
			} 
		} 
		
		
		return bWasTimeTamperedWith;
	}

	/**
	 * True when either time is null, or when now is earlier than the saved time by more than two
	 * hours. Example: with a saved time of 12:00, a current time of 10:30 is 90 minutes back and
	 * passes, while 9:30 is 150 minutes back and counts as tampering. A clock that moved forward
	 * is not flagged here.
	 */
	private boolean wasTimeTamperedWith(Date lPrevSavedTime) {
		boolean bWasTamperedWith = false;
		
		Date currentDateTime = getCurrentGMTTime();
		
		boolean bCurrentTimeBeforePreviousTime = (currentDateTime != null && lPrevSavedTime != null && currentDateTime.before(lPrevSavedTime));
		// use this only if before previous time
		long timeDifference = (bCurrentTimeBeforePreviousTime ? 
								(lPrevSavedTime.getTime() - currentDateTime.getTime()) 
								: -1);
		// a missing time or a clock set back by more than two hours counts as tampering
		if (currentDateTime == null || lPrevSavedTime == null || bCurrentTimeBeforePreviousTime && timeDifference > TWO_HOURS_IN_MILLISECONDS) {
			bWasTamperedWith = true;
		} else {
			if (!bCurrentTimeBeforePreviousTime) {
				int daysSinceSaved = (int) getDifferenceDays(lPrevSavedTime, currentDateTime);
				if ((timeDifference >= 15)){
					bWasTamperedWith = true;
				}
			}
		}
		return bWasTamperedWith;
	}

	/**
	 * Returns the current instant. A Date carries no zone, so the calendar zone does not change
	 * the value; only formatting with DATE_FORMAT applies the JVM's default zone, for saving and
	 * parsing alike.
	 */
	private Date getCurrentGMTTime() {
		Date currentDateTime  = Calendar.getInstance(TimeZone.getTimeZone("GMT-07:00")).getTime();
		return currentDateTime;
	}
	//
	// METHOD NAME: 	clearLicenseFromRegistry
	// DESCRIPTION: 	Clears the JSON license object stored in the registry.
	//									
	//
	public void clearLicenseFromRegistry() {
		// Removes the whole credentials node, so the stored login and unique IDs go together with
		// the JSON. The saved-time node is kept. A removal failure is logged.
		Preferences prefNode = productRootPrefs.node(USER_CREDENTIALS);
		if (prefNode != null) {
			try {
				
				prefNode.removeNode();			
			} catch (BackingStoreException e) {
				getLogger().logError(String.format(LicensingResUtil.getString("IDS_ERROR_CLEARING_REGISTRY_FAILED"), e.getLocalizedMessage()));
			}
		}
	}

	/**
	 * Beeps and asks with YES and NO buttons. In Swing, a two-button dialog maps index 0 to RETRY
	 * and anything else to EXIT, so YES returns true and NO or closing the window returns false.
	 * With the external browser, only an EXIT reply counts as a refusal.
	 */
	public boolean confirmSignOutWithUI() {
		Toolkit.getDefaultToolkit().beep();
		String userName = productRootPrefs.node(USER_CREDENTIALS).get(USER_IDENTITY, null);
		ErrorDlgButtonOption[] buttonOptions = {ErrorDlgButtonOption.YES, ErrorDlgButtonOption.NO};
		ErrorDlgButtonOption dlgButtonSelected = showErrorDialog("IDS_SIGN_OUT_DIALOG_TITLE", 
				"IDS_SIGN_OUT_DIALOG", userName, userName, 
				AlertSeverityEnum.Info, buttonOptions);
		
		if (dlgButtonSelected == ErrorDlgButtonOption.EXIT) {
			return false;
		} else {
			return true;
		} 
	}
	
	public void releaseLicensingActivationWithUI() {
		releaseLicensingActivationWithUI(true);
	}
	
	/**
	 * After the optional confirmation, sends a DEACTIVATE for the stored features whose names end
	 * in -base while the progress dialog is shown. The dialog is hidden by the deactivation event
	 * or by a watchdog after 15 seconds. Credentials are then cleared, except when features are
	 * stored but none ends in -base; in that case the method returns early and keeps them.
	 */
	public void releaseLicensingActivationWithUI(boolean bShowDialog) {
		getLogger().logTrace("releaseLicensingActivationWithUI start");
		if (bShowDialog && !confirmSignOutWithUI()) return;
		
		HashMap<String, LicenseInfo> licenseFeatureMap = readLicensedFeatureMapFromRegistry();
		
		if ((licenseFeatureMap != null) && (licenseFeatureMap.size() != 0)) {	
			getLogger().logTrace(String.format(LicensingResUtil.getString("IDS_TRACE_START_SEND_ACTIVATION_REQUEST"), "deactivate"));
			List<String> featureList = new ArrayList<String>();
			Iterator<String> iter = licenseFeatureMap.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				if (key.endsWith("-base")) {
					featureList.add(key);
				}
			}
			if (featureList.size() == 0) return;
			
			
			String userName = productRootPrefs.node(USER_CREDENTIALS).get(USER_IDENTITY, null);
			final JDialog logoutProgressDlg = new IBMIdLogOutProgressDialog(userName, productName);
			// The subclass also hides the progress dialog as soon as the deactivation response
			// reaches userDeactivated.
			final ActivationThread activationThread = new ActivationThread(featureList, LicenseManagerResponseEventType.DEACTIVATE) {
				public void userDeactivated(LicenseManagerDeactivateEvent licenseManagerDeactivateEvent) {
					super.userDeactivated(licenseManagerDeactivateEvent);
					logoutProgressDlg.setVisible(false);
				}
			};
			// Deactivate the base features
			addLicenseManagerEventListener(activationThread);
			activationThread.start();
			// Watchdog: after 15 seconds it shows the deactivation error if no response was
			// recorded, and hides the progress dialog in either case.
			new Thread(new Runnable() {
				public void run() {
					try {
						 Thread.sleep(15000);
					 } catch (InterruptedException e) {
					 }
					if (!activationThread.isActivationCheckAvailable()) {
						LicenseManager.this.showDeactivationError();
					}
					logoutProgressDlg.setVisible(false);
				}
			}).start();
			logoutProgressDlg.setVisible(true);

			activationThread.canTerminate();
			removeLicenseEventResponseListener(activationThread);
		} 	
		
		clearLicenseFromRegistry();
		getLogger().logTrace("releaseLicensingActivationWithUI DONE");
	}

	/**
	 * Silent variant. deactivateFeatures waits up to 15 seconds, and the credentials are cleared
	 * whatever the outcome, including when no -base feature is stored.
	 */
	public void releaseLicensingActivation() {
		getLogger().logTrace("releaseLicensingActivation start");
		HashMap<String, LicenseInfo> licenseFeatureMap = readLicensedFeatureMapFromRegistry();
		
		if ((licenseFeatureMap != null) && (licenseFeatureMap.size() != 0)) {	
			deactivateFeatures();
		} 	
		
		clearLicenseFromRegistry();
		getLogger().logTrace("releaseLicensingActivation DONE");
	}

	/**
	 * This function returns true if the user has the correct set of permissions to run the product associated with the productCode.
	 * 
	 * @param productCode
	 * 
	 * @return True if license is valid.
	 */
	public boolean isBaseLicensedCheckWithUI(Component parentDialog, String productCode) {
		 return performBaseLicenseCheckWithUIDetailed(parentDialog, productCode).canRunBase();
	}
	
	/**
	 * This function returns detailed results of licensing check to use by the application for business logic.
	 * The application exits if the base product cannot run.
	 * 
	 * @param productCode
	 * 
	 * @return the license check results.
	 */
	public LicenseCheckResults performBaseLicenseCheckWithUIDetailed(Component parentDialog, String productCode) {
		// Base-only check with dialogs. The process ends through System.exit(0) when the base
		// product cannot run.
		return performLicenseCheckAdvanced(parentDialog, productCode, null, false, true, true);
	}
	
	/**
	 * This function returns true if the user has the correct set of permissions to run the product associated with the productCode.
	 * 
	 * @param productCode
	 * 
	 * @return True if license is valid.
	 */
	public boolean isBaseLicensedCheckWithUI(Component parentDialog, String productCode, List<String> optionsList) {
		return performLicenseCheckWithUIDetailed(parentDialog, productCode, optionsList).canRunBase();
	}

	public LicenseCheckResults performLicenseCheckWithUIDetailed(Component parentDialog, String productCode, List<String> optionsList) {
		// Checks the base plus the listed options with dialogs but does not exit; the caller
		// decides using canRunBase.
		return performLicenseCheckAdvanced(parentDialog, productCode, optionsList, false, true, false);
	}

	public boolean isBaseLicensedCheckSilent(Component parentDialog, String productCode, List<String> optionsList) {
		// This method provides a silent verification of the license
		return performLicenseCheckSilent(parentDialog, productCode, optionsList).canRunBase();
	}

	/**
	 * This function returns a detailed licensing results without any dialogs to use by the application for business logic.
	 * @param parentDialog
	 * @param productCode
	 * @param optionsList
	 * @return the license check results
	 */
	public LicenseCheckResults performLicenseCheckSilent(Component parentDialog, String productCode, List<String> optionsList) {
		// No dialogs and no exit. When the server is reachable but no credentials are stored, the
		// result requires authentication that never happens, so canRunBase returns false.
		return performLicenseCheckAdvanced(parentDialog, productCode, optionsList, false, false, false);
	}
	
	/**
	 * Performs the license check for the base product and the given options.
	 * 
	 * @param productCode
	 * 
	 * @return the license check results.
	 */
	private LicenseCheckResults performLicenseCheckAdvanced(Component parentDialog, String productCode, List<String> optionsList, boolean assumeHasCredentials, boolean bWithUI, boolean bExitOnFailure) {																																
		// CHECK 1: IS ONLINE
		// CHECK 2: CREDENTIALS EXISTS
		// CHECK 3: AUTHENTICATE OR CHECK THE FEATURE STATE
		//

		getLogger().logTrace("LicenseCheckResults performLicenseCheckAdvanced 1");

		// Stored for the update dialogs, which cast it to JFrame to use as their owner.
		parentFrameOrDialog = parentDialog;
		PrivateLicenseCheckResults results = new PrivateLicenseCheckResults();
		LicenseOnlineState licenseOnlineState = null;
		
		// The online state chooses the path. OFFLINE_OK reads only stored credentials, REACHABLE
		// contacts the server, and either INVALID state skips both, leaving no base results, so
		// canRunBase is false.
		licenseOnlineState = getLicenseOnlineState(bWithUI);
		results.setLicenseOnlineState(licenseOnlineState);

		boolean foundInRegistry = false;
		// Every call in this class passes false, so the stored credentials decide whether
		// authentication is needed.
		foundInRegistry = assumeHasCredentials ? true : hasActivationCredentialsInRegistry(); 
		
		if (licenseOnlineState == LicenseOnlineState.VALID_SERVER_UNREACHABLE_OFFLINE_OK) {					
		getLogger().logTrace("LicenseCheckResults performLicenseCheckAdvanced 2");
		
			results.setLicenseOnlineState(licenseOnlineState);
			results.requiredAuthentication(false);

			// Offline results come only from stored credentials. For example, a base feature
			// stored as ACTIVATED gives a valid base even though the server is unreachable.
			LicenseBaseOptionsResults licenseBaseOptionResults = getLicenseBaseOptionsResultsFromRegistry(productCode, optionsList);				
			
			results.setLicenseBaseOptionsResults(licenseBaseOptionResults);
			systemOutOfflineInfo(results, licenseBaseOptionResults);
				// With client id 2 and outside forced-offline mode, the offline credentials are
				// also posted to the external UI, and its reply is processed like a server
				// response.
				if (mApplicationTypeId == 2 && !mForceOffline) {
					//
					getLogger().logTrace("LicenseCheckResults performLicenseCheckAdvanced 2 - Server Unreachable OFFLINE OK & Application is ReactUI");
					notifyReactUIPaidOffline();
				}
			
			
		} else if (licenseOnlineState == LicenseOnlineState.VALID_SERVER_REACHABLE) {
			getLogger().logTrace("LicenseCheckResults performLicenseCheckAdvanced 3");

			// Must run before any activate, reactivate or deactivate request so that machineObject
			// is filled. It is skipped once a machine ID has been found; on systems where
			// getMachineID returns an empty string it is computed again on every call.
			determineClientIDs();
			
			results.requiredAuthentication(!foundInRegistry);
			if (!foundInRegistry) {	
				getLogger().logTrace("LicenseCheckResults performLicenseCheckAdvanced 4");

				if (bWithUI) {
					getLogger().logTrace("LicenseCheckResults performLicenseCheckAdvanced 5");

					AuthenticateResults featureCheckResults = performFirstTimeAuthentication(parentDialog, productCode, optionsList, true);
					getLogger().logTrace("LicenseCheckResults performLicenseCheckAdvanced 5.5 success="+featureCheckResults.isSuccessfullAuthenticationAndActivation());
					
					results.setSuccessfullAuthentication(featureCheckResults.isSuccessfullAuthenticationAndActivation());
					results.setLicenseBaseOptionsResults(featureCheckResults.getLicenseBaseOptionsResults());
				}
			} else { 
				// The credentials are there, see if features are activated or not.
				getLogger().logTrace("LicenseCheckResults performLicenseCheckAdvanced 6");

				PrivateLicenseBaseOptionsResults featureCheckResults = performFeatureStateCheck(productCode, optionsList, bWithUI, false);
				// performFeatureStateCheck sets this flag only for DEACTIVATED with UI. The user
				// then signs in again, and copyAuthenticationResults marks authentication as
				// required and copies its outcome.
				if (featureCheckResults.isLicenseDeactivated()) {
					// need to activate first.
					getLogger().logTrace("LicenseCheckResults performLicenseCheckAdvanced 7");

					AuthenticateResults activationCheckResults = performFirstTimeAuthentication(parentDialog, productCode, optionsList, true);
					results.copyAuthenticationResults(activationCheckResults);
				} else {
					// EXIT and CANCEL clear the stored credentials and leave the base invalid.
					// RETRY and SWITCH_USER from the error dialog take the else branch with the
					// base already marked invalid.
					if ((featureCheckResults.getErrorDlgButtonOption() == ErrorDlgButtonOption.EXIT) ||
						(featureCheckResults.getErrorDlgButtonOption() == ErrorDlgButtonOption.CANCEL)) {
						// EXIT and CANCEL are treated the same way
						getLogger().logTrace("LicenseCheckResults performLicenseCheckAdvanced 8");

						featureCheckResults.setBaseValidActivatedLicense(false);
						results.setLicenseBaseOptionsResults(featureCheckResults);
						
						clearLicenseFromRegistry();						
					} else {
						getLogger().logTrace("LicenseCheckResults performLicenseCheckAdvanced 9");

						results.setLicenseBaseOptionsResults(featureCheckResults);
					}					
				}	
			}
			systemOutOnlineInfo(results, results.getLicenseBaseOptionsResults());
			
			getLogger().logTrace("LicenseCheckResults performLicenseCheckAdvanced 10");
			
		}
		if (bExitOnFailure && !results.canRunBase()) {
			System.exit(0);
		}
		if (results.canRunBase()) {
			// Override replaces stored times even when they are later than now. For example, after
			// the clock was set back an hour, a successful check rewrites all three copies with
			// the earlier time, and the next offline check compares against that.
			saveCurrentTime(true);
		}
		return results;
	}
	
	/**
	 * Returns a JSONObject that holds minimum offline credentials to be used for offline use. The object is empty if no credentials are available.
	 * @return the offline credentials
	 */
	public JSONObject buildOfflineCredentials() {
		// Builds a reduced copy of the verified credentials: for each feature its name, licensed
		// flag and status string, plus expiry date and days for licensed features; then the login
		// IDs, the trial flag, request type offline and a newly built machine object. It returns
		// an empty object, not null, when no credentials are stored.
		getLogger().logTrace("LicenseManager.buildOfflineCredentials");
		CredentialsInfo fullCredentialsInfo = readCredentialsInfoFromRegistry();
		JSONObject jsonObj = new JSONObject();
		if (fullCredentialsInfo != null) {
			JSONArray jArrayFeatures = new JSONArray(fullCredentialsInfo.getLicensedFeaturesMap().size());
			for (String keyFeature : fullCredentialsInfo.getLicensedFeaturesMap().keySet()) {
				JSONObject eachFeatureJSONObj = new JSONObject();
				LicenseInfo licenseFeature = fullCredentialsInfo.getLicensedFeaturesMap().get(keyFeature);
				LicenseStatus licenseStatus = licenseFeature.getLicenseStatus();
				boolean isLicensed = licenseFeature.isLicensed();
				getLogger().logTrace("buildOfflineCredentialsLicenseFeature = " + licenseFeature.toString());
				eachFeatureJSONObj.put(LIC_FEATURE, keyFeature);
				eachFeatureJSONObj.put(LIC_LICENSED, isLicensed);
				eachFeatureJSONObj.put(LIC_UPDATE_STATUS, convertToStatusString(licenseStatus));
				if (isLicensed) {
					Date expiryDateServer = licenseFeature.getExpiryDate();
					long expiryDays = licenseFeature.getExpiryDaysLeft();
					eachFeatureJSONObj.put(LIC_EXPIRY_DATE, expiryDateServer.toString());
					eachFeatureJSONObj.put(LIC_EXPIRY_DAYS_LEFT, expiryDays);
				}
				jArrayFeatures.add(eachFeatureJSONObj);
			}

			jsonObj.put(LIC_LICENSES, jArrayFeatures);
			jsonObj.put(LIC_IBM_LOGIN_ID, fullCredentialsInfo.mLoginID);
			jsonObj.put(LIC_IBM_UNIQUE_ID, fullCredentialsInfo.mUniqueID);
			jsonObj.put(LIC_REQUEST_TYPE, LIC_RESPONSETYPE_OFFLINE);
			jsonObj.put(LIC_IS_TRIAL_LICENSE, fullCredentialsInfo.mIsTrialLicense);
			jsonObj.put(LIC_MACHINEINFO, buildMachineObject());
			
			getLogger().logTrace("buildOfflineCredentialsLicenseFeature = " + jsonObj.toString());
		} 
		
		return jsonObj;
	}
			
	/**
	 * If the application uses an external browser, it notifies the application via the external browser
	 * that offline credentials are available.
	 */
	public void notifyReactUIPaidOffline() {											   
		// Acts only in external-browser mode. It posts the offline credentials through
		// mExternalBrowser and passes any JSON reply to processReceivedJSONMsg, so a reply with a
		// known responseType is handled like a server response.
		getLogger().logTrace("LicenseManager.notifyReactUIPaidOffline");
		JSONObject jsonObj = buildOfflineCredentials();				   
		if (mUseExternalBrowser && jsonObj != null) {
			//
			String url = "http://localhost:";
			getLogger().logTrace("POSTING call to external browser here1\n  url="+url + "\n  JSON="+jsonObj.toString());
			IExternalBrowser.HttpMsgResponse response = mExternalBrowser.postJson(url, jsonObj.toString()); 
			if (response != null) {
				getLogger().logTrace("   response JSON="+((response.getJsonObject() == null) ? "null" : response.getJsonObject().toString()));
				processReceivedJSONMsg(response.getJsonObject());
			}
		}
	}
	
	
	private void systemOutPerformLicenseCheckAdvancedInfo(String productCode, List<String> optionsList, boolean assumeHasCredentials, boolean bWithUI, boolean bExitOnFailure) {
		if (optionsList != null && optionsList.size() > 0) {
			StringBuffer sb = new StringBuffer();
			sb.append("                           (optionsList):  = [");
				for (String optionName : optionsList) {
					sb.append(", " + optionName);
				}
			sb.append("]");
		}
	}

		private void systemOutOfflineInfo( PrivateLicenseCheckResults results, LicenseBaseOptionsResults licenseBaseOptionResults) {
		}
	
		private void systemOutOnlineInfo( PrivateLicenseCheckResults results, LicenseBaseOptionsResults licenseBaseOptionResults) {
		}

	// Returns the license results for the given product from the locally stored credentials.
	public LicenseBaseOptionsResults getLicenseBaseOptionsResultsFromRegistry(String productCode, List<String> optionsList) {
		// Without credentials it returns a new result whose base is invalid and whose option map
		// is empty.
		LicenseBaseOptionsResults result = new LicenseBaseOptionsResults();
		
		CredentialsInfo credInfo = readCredentialsInfoFromRegistry();
		if ((credInfo != null) && (credInfo.getLicensedFeaturesMap() != null)) {
			result = createLicenseBaseOptionsResults(productCode, credInfo.getLicensedFeaturesMap());
		}
		
		return result;
	}
	
	private boolean isValidLicenseCheckState(LicenseCheckState state) {
		// Returns true if check state is not fail
		//
		return (state == LicenseCheckState.BASE_VALID_SERVER_REACHABLE || state == LicenseCheckState.VALID_SERVER_UNREACHABLE_OFFLINE_VALID);
	}

	/**
	 * Sends ACTIVATE when bAuthenticating and REACTIVATE otherwise, for the base plus options,
	 * then waits up to 45 seconds for the response event. If none arrives, it returns a valid
	 * base, so a timeout lets the base run. Otherwise it reads the base status again from
	 * preferences and either flags deactivation, shows an error dialog and records the pressed
	 * button, or builds the base and option results from the stored map.
	 */
	private PrivateLicenseBaseOptionsResults performFeatureStateCheck(String productCode, List<String> optionsList, boolean bWithUI, boolean bAuthenticating) {
		PrivateLicenseBaseOptionsResults baseOptionsResults = new PrivateLicenseBaseOptionsResults();
		
		AuthenticationAndBaseLicenseState result = AuthenticationAndBaseLicenseState.AUTHENTICATION_SUCESS;
		
		List<String> updatedOptionsList = addBaseToFeatureList(productCode, optionsList);
		
		ActivationThread activationCheckThread;
		getLogger().logTrace("performFeatureStateCheck create activationthread");
		activationCheckThread = new ActivationThread(updatedOptionsList, bAuthenticating ? LicenseManagerResponseEventType.ACTIVATE : LicenseManagerResponseEventType.REACTIVATE);
		
		getLogger().logTrace("add as listener in performFeatureStateCheck");
		addLicenseManagerEventListener(activationCheckThread);
		activationCheckThread.start();
		// wait returns on the listener's notify or after 45 seconds, and the loop ends after the
		// first return either way. An interrupt starts the full wait again. Success is decided
		// afterwards by isActivationCheckAvailable, not by how the wait ended.
		synchronized(activationCheckThread) {
            boolean bSuccessFlag = false;
            while (!bSuccessFlag) {
            	try {
            		activationCheckThread.wait(LICENSE_SERVER_RESPONSE_TIMEOUT);
            		bSuccessFlag = true;
				} catch (Exception e) {
				}
            }
        }
		
		// Timeout path: the worker is told to stop and is unregistered before returning, so it
		// does not stay registered.
		boolean activationCheckAvailable = activationCheckThread.isActivationCheckAvailable();
		if (!activationCheckAvailable) {
			getLogger().logError(String.format(LicensingResUtil.getString("IDS_ERROR_LICENSE_SERVER_TIMEOUT"), LicensingResUtil.getString("IDS_LICENSE_SERVER_ACTION_CHECK_LICENSE")));
			activationCheckThread.canTerminate();
			removeLicenseEventResponseListener(activationCheckThread);
			baseOptionsResults.setBaseValidActivatedLicense(true);			
			return baseOptionsResults;
		}

		activationCheckThread.canTerminate();
		removeLicenseEventResponseListener(activationCheckThread);
		
		// Reads from preferences, which the response handler has just updated. If the base is
		// still missing, getLicenseStatus sends its own REACTIVATE and waits again.
		LicenseStatus licenseStatus = getLicenseStatus(productCode);
		systemOutLicenseStatus(licenseStatus);
		// DEACTIVATED is reported as a flag only when UI is allowed. Without UI it falls to the
		// error branch below, like the other error statuses.
		if (bWithUI && (licenseStatus == LicenseInfo.LicenseStatus.DEACTIVATED)) {
			//
			baseOptionsResults.setLicenseDeactivated(true);
			baseOptionsResults.setBaseValidActivatedLicense(false);
			//
		} else if (hasLicenseStatusError(licenseStatus)) {
			//
			getLogger().logTrace("performFeatureStateCheck create activationthread 2 setbasevalid to false ????? is this correct???? 9/22/2017");
			baseOptionsResults.setBaseValidActivatedLicense(false);
			if (bWithUI) {
				ErrorDlgButtonOption baseFeatureCheckResult = showErrorDialogs(licenseStatus);
				if (baseFeatureCheckResult == ErrorDlgButtonOption.RETRY) {
					baseOptionsResults.setErrorDlgButtonOption(ErrorDlgButtonOption.RETRY);
					
				} else if (baseFeatureCheckResult == ErrorDlgButtonOption.SWITCH_USER) {
					baseOptionsResults.setErrorDlgButtonOption(ErrorDlgButtonOption.SWITCH_USER);

				}  else if (baseFeatureCheckResult == ErrorDlgButtonOption.EXIT) {
					baseOptionsResults.setErrorDlgButtonOption(ErrorDlgButtonOption.EXIT);
				}
			}
		} else {
			HashMap<String, LicenseInfo> licFeatMap = readLicensedFeatureMapFromRegistry();
			getLogger().logTrace("------------------------------------------------");
			for (String keyFeat : licFeatMap.keySet()) {
					LicenseInfo licFeatInfo = licFeatMap.get(keyFeat);
					String featureName = licFeatInfo.getFeatureName();
					boolean licFeatInfoLicensed = licFeatInfo.isLicensed();
					LicenseStatus licFeatInfoLicStatus = licFeatInfo.getLicenseStatus();
					//
					getLogger().logTrace(keyFeat + " name=" + featureName + " isLicensed=" + licFeatInfoLicensed + " licstatus=" + licFeatInfoLicStatus);
				}
			baseOptionsResults = createLicenseBaseOptionsResults(productCode, licFeatMap);
			baseOptionsResults.setBaseValidActivatedLicense(true);	
		}
		return baseOptionsResults;
	}

	private void systemOutLicenseStatus(LicenseStatus licenseStatus) {
		getLogger().logTrace(" --> LicenseStatus = " + licenseStatus);
		getLogger().logTrace(" --> hasLicenseStatusError = " + hasLicenseStatusError(licenseStatus));
	}

	/**
	 *  This function maps the locally stored license data to a result.
	 * @param productCode
	 * @param licenseFeatureMap
	 * @return the base and options results
	 */
	private PrivateLicenseBaseOptionsResults createLicenseBaseOptionsResults(String productCode, HashMap<String, LicenseInfo> licenseFeatureMap) {
		// A missing base feature counts as UNKNOWN, an error, so the base flag is false. Each
		// other key, skipping productCode compared without case, maps to the result of
		// hasLicenseStatusError for its status.
		PrivateLicenseBaseOptionsResults results = new PrivateLicenseBaseOptionsResults();
		LicenseInfo licenseInfo = getLicenseInfo(productCode, licenseFeatureMap);
		LicenseStatus status = licenseInfo == null ? LicenseStatus.UNKNOWN : licenseInfo.getLicenseStatus();
		results.setBaseValidActivatedLicense(!hasLicenseStatusError(status));
		
		for (String keyFeat : licenseFeatureMap.keySet()) {
			if (keyFeat.equalsIgnoreCase(productCode)) {
				continue; // skip adding this to the options features map
			}
			licenseInfo = getLicenseInfo(keyFeat, licenseFeatureMap);
			status = licenseInfo == null ? LicenseStatus.UNKNOWN : licenseInfo.getLicenseStatus();
			results.addToOptionFeaturesMap(keyFeat, hasLicenseStatusError(status));
		}

		
		
		return results;
	}

	/**
	 * Shows the dialog that matches the status and returns the pressed button; UNKNOWN shows
	 * nothing and returns EXIT. For deleted or suspended licenses, isTrialLicense chooses between
	 * the trial and the paid text.
	 */
	private ErrorDlgButtonOption showErrorDialogs(LicenseStatus licenseStatus) {
		ErrorDlgButtonOption buttonSelected = ErrorDlgButtonOption.EXIT; // Default button returned is Exit if none of the cases is matching
		switch (licenseStatus) {
		case UNKNOWN:
			buttonSelected = ErrorDlgButtonOption.EXIT;
			break;
		case NOT_LICENSED:
			buttonSelected = showNoSubscriptionError();
			break;
		case ACTIVATION_DENIED:
			buttonSelected = showActivationDeniedError();
			break;
		case DEACTIVATED:
		case ACTIVATED_ON_OTHER_MACHINE:
		case ACTIVATION_ERROR:
			// These statuses share the same dialog
			buttonSelected = showActivationError();
			break;
		case LICENSE_DELETED:
		case LICENSE_SUSPENDED:
			if (isTrialLicense()) {
				buttonSelected = showTrialSubscriptionExpiredError();
			} else {
				buttonSelected = showPaidSubscriptionExpiredError();
			}
			break;
			
		default:
			break;
		}
		
		return buttonSelected;
	}

	/**
	 * The listed statuses are errors. LICENSED, ACTIVATED and any status not listed count as no
	 * error.
	 */
	private boolean hasLicenseStatusError(LicenseStatus licenseStatus) {
		boolean hasErrors = false;
		switch (licenseStatus) {
		case UNKNOWN:
		case NOT_LICENSED:
		case LICENSE_DELETED:
		case LICENSE_SUSPENDED:
		case DEACTIVATED:
		case ACTIVATED_ON_OTHER_MACHINE:
		case ACTIVATION_ERROR:
		case ACTIVATION_DENIED:
			hasErrors = true;
			break;
		default:
			break;
		}
		
		return hasErrors;
	}

	// Perform the workflow for signin or switch user
	private AuthenticateResults performFirstTimeAuthentication(Component parentDialogOrFrame, String productCode, List<String> optionsList, boolean bWithUI) {
		// Signs the user in and activates the base plus options. In external-browser mode, the
		// browser authenticates, the response is processed, the IDs are stored, and
		// performFeatureStateCheck sends an ACTIVATE. With the embedded browser, the login dialog
		// performs the round trip and reports the base status. An error status shows the matching
		// dialog, may repeat the sign-in for RETRY or SWITCH_USER, and removes the stored
		// credentials.
		AuthenticateResults results = new AuthenticateResults();						
		getLogger().logTrace(LicensingResUtil.getString("IDS_TRACE_START_USER_AUTHENTICATION"));
					
		boolean isAuthenticated = false;
		String ibmLoginID = "";
		String ibmUniqueID = "";
		
		LicenseStatus licenseStatus = LicenseStatus.NOT_LICENSED;

		List<String> updatedOptionsList = addBaseToFeatureList(productCode, optionsList);
		boolean bSkipOnFailedAuthenticate = false;
		if (mUseExternalBrowser) {
			//
			getLogger().logTrace("****** performFirstTimeAuthentication call to external browser here to authenticate");
			IExternalBrowser.HttpMsgResponse response = mExternalBrowser.authenticate(getLicenseServerURL(), updatedOptionsList);
			isAuthenticated = false;
			ibmLoginID = "";
			ibmUniqueID = "";

			
			licenseStatus = LicenseStatus.NOT_LICENSED;
			if (response != null) {
				getLogger().logTrace("   auth response JSON="+((response.getJsonObject() == null) ? "null" : response.getJsonObject().toString()));
				if ((response.getStatus() == HttpURLConnection.HTTP_OK) && (response.getJsonObject() != null)) {
					processReceivedJSONMsg(response.getJsonObject());			
					String responseType = (String) response.getJsonObject().get(LIC_RESPONSE_TYPE);
					if (responseType != null) {
						if (responseType.compareTo(LIC_RESPONSETYPE_AUTHENTICATE) == 0) {
							ibmLoginID = (String) response.getJsonObject().get(LIC_IBM_LOGIN_ID);
							ibmUniqueID = (String) response.getJsonObject().get(LIC_IBM_UNIQUE_ID);

							
							// The IDs are stored immediately, so the sign-out and deactivation
							// dialogs can show the login.
							productRootPrefs.node(USER_CREDENTIALS).put(USER_IDENTITY, ibmLoginID);
							productRootPrefs.node(USER_CREDENTIALS).put(USER_IUI, ibmUniqueID);
							//
							isAuthenticated = true;
							//
							getLogger().logTrace("performFeatureStateCheck to activate");
							PrivateLicenseBaseOptionsResults licenseCheckResults = performFeatureStateCheck(productCode, updatedOptionsList, true, true);
							getLogger().logTrace("performFeatureStateCheck to activate 2 isBaseValidLicense="+licenseCheckResults.isBaseValidLicense());
							if (licenseCheckResults.isBaseValidLicense()) {
								licenseStatus = LicenseStatus.ACTIVATED;
							} else {
								// performFeatureStateCheck ran with UI and shows its own error
								// dialog, so the error dialog further down is skipped for this
								// case.
								bSkipOnFailedAuthenticate = true;
							}
						}
					}
				} else {
					results.setBaseValidLicense(false);
					getLogger().logError("Problem getting authentication. Check communication with server.");
				}
			}
		} else {			
		
			// A login dialog kept from an earlier sign-in has its cache cleared before a new
			// dialog replaces it.
			if (bWithUI && (loginDialog != null)) {
				loginDialog.clearCache();
			}
	
			getLogger().logTrace("createLoginDialog start");
				loginDialog = createLoginDialog(parentDialogOrFrame, updatedOptionsList);
				// The results are read as soon as setVisible returns, so the dialog must have
				// finished its sign-in and activation round trip by then.
				loginDialog.setVisible(true);
				isAuthenticated = loginDialog.isAuthenticated();
				ibmLoginID = loginDialog.getIBMId();
				ibmUniqueID = loginDialog.getIUI();
				if (isAuthenticated) {
					licenseStatus = loginDialog.getLicenseStatus(productCode);
				}
		}				
		if (isAuthenticated) {
			productRootPrefs.node(USER_CREDENTIALS).put(USER_IDENTITY, ibmLoginID);
			productRootPrefs.node(USER_CREDENTIALS).put(USER_IUI, ibmUniqueID);

			boolean hasLicenseStatusError = false;
			boolean bActivated = (licenseStatus == LicenseStatus.ACTIVATED);
			if (bActivated) {
				results.setSuccessfullAuthenticationAndActivations(true);
				results.setBaseValidLicense(true);
			} else {
				hasLicenseStatusError = hasLicenseStatusError(licenseStatus);
				systemOutLicenseStatus(licenseStatus);
				if (hasLicenseStatusError) {
					if (!bSkipOnFailedAuthenticate) { 
						ErrorDlgButtonOption baseFeatureCheckResult = showErrorDialogs(licenseStatus);
						if (baseFeatureCheckResult == ErrorDlgButtonOption.RETRY) {
							results = performFirstTimeAuthentication(parentDialogOrFrame, productCode, updatedOptionsList, true);
						}  else if (baseFeatureCheckResult == ErrorDlgButtonOption.SWITCH_USER) {
							results = performFirstTimeAuthentication(parentDialogOrFrame, productCode, updatedOptionsList, true);
						}
					}
					// Clear the stored license
					clearLicenseFromRegistry();
				}				
			}

			// Check the status of the optional features
			for (String optionName : updatedOptionsList) {
				if (optionName.equalsIgnoreCase(productCode)) {
					continue; // skip adding this to the options features map
				}
				// An option's flag is queried only after a successful activation; otherwise every
				// option gets true. The flag is the result of hasLicenseStatusError for that
				// option.
				boolean optionFlag = true;
				if (results.isSuccessfullAuthenticationAndActivation()) {
					getLogger().logTrace("performFirstTimeAuthentication calling getLicenseStatus");
					LicenseStatus optionStatus = getLicenseStatus(optionName);
					optionFlag = hasLicenseStatusError(optionStatus);
				}
				// Save the status of the optional feature
				results.addToOptionFeaturesMap(optionName, optionFlag);
			}			
		}
		
		return results;
	}

	
	/**
	 * Puts productCode first unless the list already starts with it, ignoring case. The given list
	 * itself is modified, so a caller's ["opt1"] becomes [productCode, "opt1"]. A null list is
	 * replaced by a new one, and an unmodifiable list would throw.
	 */
	private List<String> addBaseToFeatureList(String productCode, List<String> optionsList) {
		// Initialize if null
		if (optionsList == null) {
			optionsList = new ArrayList<String>();
		}

		// Add base to 1st element if it is not present already
		if  (optionsList.size() == 0) {
			optionsList.add(0, productCode);
		} else if (optionsList.size() > 0) {
			if (!optionsList.get(0).equalsIgnoreCase(productCode)) {
				optionsList.add(0, productCode);
			}
		}		
		return optionsList;
	}
	

	/**
	 * A Frame or Dialog parent becomes the owner, and anything else, including null, gives a
	 * dialog without an owner. The dialog shares the embedded browser and is registered as a
	 * listener so it receives authentication and activation events.
	 */
	private IBMIdLoginDialog createLoginDialog(Component parentDialogOrFrame,
			List<String> optionsList) {
		IBMIdLoginDialog loginDlg;
		
		String signInTitle = LicensingResUtil.getString("IDS_SIGN_IN_DIALOG_TITLE");
		
		if (parentDialogOrFrame instanceof Frame) {
			loginDlg = new IBMIdLoginDialog((Frame)parentDialogOrFrame, signInTitle, browser, optionsList);
		} else if (parentDialogOrFrame instanceof Dialog) {
			loginDlg = new IBMIdLoginDialog((Dialog) parentDialogOrFrame, signInTitle, browser, optionsList);
		} else {
			loginDlg = new IBMIdLoginDialog((Frame) null, signInTitle, browser, optionsList);
		}
		
		addLicenseManagerEventListener(loginDlg);
		
		return loginDlg;
	}
	

	
	private String addressToString(byte[] mac) throws NullPointerException {

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mac.length; i++) {
			sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
		}
		return sb.toString();
	}
	
	/**
	 * Fills the client identity and builds the static machineObject sent with activate, reactivate
	 * and deactivate requests. The host name is the canonical host name, or "unknown" when it
	 * cannot be resolved. The computer name is the host name up to its first dot.
	 */
	private void determineClientIDs() {
		if (clientId_machineID.length() == 0) {

			clientId_hostName = "";

			try {
				InetAddress ip = InetAddress.getLocalHost();
				clientId_hostName = ip.getCanonicalHostName();
				clientId_computerHostName = ip.getHostName();
			} catch (UnknownHostException uhe) {
				clientId_hostName = "unknown";
			}
			if ((clientId_computerHostName == null || clientId_computerHostName.length() == 0)) {
				clientId_computerHostName = "unknown";
			}
			if ((clientId_hostName == null || clientId_hostName.length() == 0)) {
				clientId_hostName = "unknown";
			}

			clientId_computerName = clientId_hostName;

			int dotLoc = clientId_hostName.indexOf(".");
			if (dotLoc > 0) {
				clientId_computerName = clientId_hostName.substring(0, dotLoc);
			}
			
			// If the canonical host name is an IP address, use the host name instead
			try {
				int iComputerName = Integer.parseInt(clientId_computerName);
				if (iComputerName > 0 && iComputerName <= 255) {
					clientId_hostName = clientId_computerHostName;
					// Since the hostname was changed, then computer must be changed as well
					dotLoc = clientId_computerHostName.indexOf(".");
					if (dotLoc > 0) {
						clientId_computerName = clientId_computerHostName.substring(0, dotLoc);
					}
				}
			}
			catch(Exception e) {
			}
			

			// The OS type name followed by 64 or 32, for example WIN64 on a 64-bit Windows JVM.
			clientId_os = OSInfo.getOSType() + ( OSInfo.is64Bit() ? "64" : "32" );
			clientId_machineID = getMachineID();
			clientId_osName = System.getProperty("os.name");
			if (clientId_osName.startsWith("Windows 8")) {
				// Determine the actual Windows version from the "ver" command
				String ver = "";
				try {
					Process p = Runtime.getRuntime().exec("cmd.exe /c ver");
					BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
					String line;
					while( (line=br.readLine()) != null ) {
						int x = line.indexOf("Version ");
						if( x > 0 ) {
							// The text after "Version " is split at its dots: a line ending in
							// Version A.B.C] gives the name Windows A, or Windows A.B when B is
							// not 0.
							ver = line.substring(x+8);
							String majVersion = ver;
							String minVersion = "0";
							int y = ver.indexOf(".");
							if( y > 0 ) {
								majVersion = ver.substring(0,y);
								int z = ver.indexOf(".", y+1);
								if( z > 0 ) minVersion = ver.substring(y+1,z);
							}
							clientId_osName = "Windows "+majVersion;
							if( minVersion.compareTo("0")!=0 ) clientId_osName += "."+minVersion; 
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			getLogger().logTrace("computerName: " + clientId_computerName);
			getLogger().logTrace("hostName: " + clientId_hostName);
			getLogger().logTrace("os: " + clientId_os);
			getLogger().logTrace("osName: " + clientId_osName);
			getLogger().logTrace("machineID: " + clientId_machineID);
			
			// Replaces the shared static object, so later requests from any instance send this
			// identity.
			machineObject = new JSONObject();

			machineObject.put(LIC_COMPUTERNAME, clientId_computerName);
			machineObject.put(LIC_HOSTNAME, clientId_hostName);
			machineObject.put(LIC_OS, clientId_os);
			machineObject.put(LIC_OSNAME, clientId_osName);
			machineObject.put(LIC_MACHINEID, clientId_machineID);
		}

	}

	/**
	 * Recomputes the OS, OS name and machine ID but reuses the computer and host names already set
	 * by determineClientIDs, which are empty strings if it never ran on this instance. The OS name
	 * is the raw os.name property without the Windows version lookup. The static machineObject is
	 * replaced.
	 */
	public JSONObject buildMachineObject() {
		//
		clientId_os = OSInfo.getOSType() + ( OSInfo.is64Bit() ? "64" : "32" );
		clientId_osName = System.getProperty("os.name");
		clientId_machineID = getMachineID();
		
		getLogger().logTrace("computerName: " + clientId_computerName);
		getLogger().logTrace("hostName: " + clientId_hostName);
		getLogger().logTrace("os: " + clientId_os);
		getLogger().logTrace("osName: " + clientId_osName);
		getLogger().logTrace("machineID: " + clientId_machineID);
		
		machineObject = new JSONObject();

		machineObject.put(LIC_COMPUTERNAME, clientId_computerName);
		machineObject.put(LIC_HOSTNAME, clientId_hostName);
		machineObject.put(LIC_OS, clientId_os);
		machineObject.put(LIC_OSNAME, clientId_osName);
		machineObject.put(LIC_MACHINEID, clientId_machineID);

		return machineObject;
	}

	
	/**
	 * Runs ioreg -l, drops every pipe and space character, and loads the rest as a Properties
	 * file. A line such as "IOPlatformSerialNumber" = "X" becomes the key "IOPlatformSerialNumber"
	 * with the value "X", using = as the separator. The quotes are then stripped from both values,
	 * giving SN:X UUID:Y. An IOException gives an empty string.
	 */
	private static String getMacSerialNumbers() {
		String jsonString = "";
		String platformSerial = "";
		String platformUUID = "";

		try {
			Process process = Runtime.getRuntime().exec("ioreg -l");
			InputStream inputStream = process.getInputStream();
			final StringBuilder ioreg = new StringBuilder();
			int chr;
			while ((chr = inputStream.read()) != -1) {
				if ((char) chr != '|' && (char) chr != ' ') {
					ioreg.append((char) chr);
				}
			}
			

			// Properties.load reads these bytes as ISO-8859-1 and treats = or : as the separator
			// between key and value.
			ByteArrayInputStream bais = new ByteArrayInputStream(ioreg.toString().getBytes());
			Properties props = new Properties();
			props.load(bais);
			platformSerial = props.get("\"IOPlatformSerialNumber\"").toString();
			
			getLogger().logTrace("From ioreg, IOPlatformSerialNumber=" + platformSerial);
			
			// strip the surrounding quotes
			platformSerial = platformSerial.substring(1, platformSerial.length() - 1);
			jsonString += "SN:" + platformSerial;

			platformUUID = props.get("\"IOPlatformUUID\"").toString();
			getLogger().logTrace("From ioreg, IOPlatformUUID=" + platformUUID);
			
			platformUUID = platformUUID.substring(1, platformUUID.length() - 1);
			jsonString += " UUID:" + platformUUID;

		} catch (IOException e) {
			getLogger().logError("Error getting mac platform serial numbers");
			jsonString = "";
		}
		
		return jsonString;
	}
	

	// The constants below are for reading the Windows registry through the Preferences implementation
	public static final int HKEY_LOCAL_MACHINE = 0x80000002; //-2147483646;
	private static final int KEY_READ = 0x20019; // 131097;
	/**
	 * NATIVE_HANDLE and ERROR_CODE are indexes into the int array that the registry open call
	 * returns.
	 */
	private static final int NATIVE_HANDLE = 0;
	private static final int ERROR_CODE = 1;
	private static final int ERROR_SUCCESS = 0;
	private static final int ERROR_FILE_NOT_FOUND = 2;

	/**
	 * Reads the MachineGuid value of the Cryptography key under HKEY_LOCAL_MACHINE by calling
	 * private registry methods of the JDK's Windows Preferences implementation through reflection.
	 * Strings are passed as zero-terminated byte arrays. Any failure, including inaccessible or
	 * absent methods, is logged and gives an empty string; success gives GUID: followed by the
	 * value.
	 */
	private static String getWinSerialNumbers() {
		String jsonString = "";
		String platformUUID = "";
		String valueNameGuid = "MachineGuid";
		String keyPath = "SOFTWARE\\Microsoft\\Cryptography";

		try {
			
			Preferences userRoot = Preferences.userRoot();
			Class<? extends Preferences> userClass = userRoot.getClass();
			
			Method regOpenKey = userClass.getDeclaredMethod("WindowsRegOpenKey", int.class, byte[].class, int.class);
			regOpenKey.setAccessible(true);
			//
			Method regCloseKey = userClass.getDeclaredMethod("WindowsRegCloseKey", int.class);
			regCloseKey.setAccessible(true);
			//
			Method regQueryValueEx = userClass.getDeclaredMethod("WindowsRegQueryValueEx", int.class, byte[].class);
			regQueryValueEx.setAccessible(true);
			// The open call returns the handle and an error code. A non-zero code becomes a
			// BackingStoreException, which the catch below turns into an empty result.
			int[] handles = (int[]) regOpenKey.invoke(null, HKEY_LOCAL_MACHINE,stringToByteArray(keyPath),KEY_READ);
			if (handles[ERROR_CODE] != ERROR_SUCCESS) {
				if (handles[ERROR_CODE] == ERROR_FILE_NOT_FOUND) {
					getLogger().logError("ERROR Not Found error opening key " + keyPath);
					throw new BackingStoreException("Not Found error opening key " + keyPath);
				}
				else {
					getLogger().logError("Error " + handles[ERROR_CODE] + " opening key " + keyPath);
					throw new BackingStoreException("Error " + handles[ERROR_CODE] + " opening key " + keyPath);
				}
			}
			int keyHandle = handles[NATIVE_HANDLE];
	
			byte[] value = (byte[]) regQueryValueEx.invoke(null, keyHandle, stringToByteArray(valueNameGuid));
			//
			regCloseKey.invoke(null,keyHandle);
			
			platformUUID = "";
			if (value != null) {
				platformUUID = byteArrayToString(value);
				jsonString = "GUID:" + platformUUID;
			}

		}  catch (Exception e) {
			getLogger().logError("ERROR getting machine guid");
			jsonString = "";
		}
		return (jsonString == null ? "" : jsonString);

	}

	/**
	 * Casts each char to a byte, so only characters up to U+00FF keep their value, and appends a
	 * terminating 0. For example, "ab" gives {97, 98, 0}.
	 */
	private static byte[] stringToByteArray(String str) {
		   byte[] b = new byte[str.length() + 1];
		   for (int i = 0; i < str.length(); i++) {
			  b[i] = (byte) str.charAt(i);
		   }
		   b[str.length()] = 0;
		   return b;
	} //END stringToByteArray

	private static String byteArrayToString(byte[] b) {
		  // the last byte is the terminating zero
		  StringBuilder sb = new StringBuilder();
		  // Stops one short of the end to drop that zero and widens each remaining byte to a char;
		  // an empty array gives an empty string.
		  for (int i = 0; i < b.length - 1; i++) {
			sb.append((char) b[i]);
		   }
		  return sb.toString(); 
	}

	/**
	 * Only Windows and macOS produce an identifier; any other OS type gives an empty string.
	 */
	private String getMachineID() {
		OSInfo.OSType os = OSInfo.getOSType();
		String jsonString = "";
		if (os ==  OSInfo.OSType.WIN) {
			jsonString = getWinSerialNumbers();
		} else if (os == OSInfo.OSType.MAC) {
			jsonString = getMacSerialNumbers();
		}
		
		return (jsonString == null ? "" : jsonString);
	}
	
	//
	// METHOD NAME: 	checkLicenseStatus
	// DESCRIPTION: 	Sends an activate, reactivate, deactivate or license check
	//					request for the given features to the license server and
	//					returns the transaction ID of the request.
	//
	private String checkLicenseStatus(List<String> featureList, LicenseManagerResponseEventType activationRequestType) {
		// ACTIVATE goes to the authenticated URL without stored IDs. REACTIVATE and DEACTIVATE go
		// to the unauthenticated URL with the stored login and unique IDs. Any other type sends
		// checkUserLicense without client id or machine info. In external-browser mode the reply
		// is handled before this method returns; with the embedded browser it arrives later
		// through the network delegate.
		getLogger().logTrace("checkLicenseStatus start requestType="+activationRequestType);

		JSONObject jsonObj = new JSONObject();

		jsonObj.put(LIC_API_VERSION_ID, LIC_API_VERSION);
		
		getLogger().logTrace("checkLicenseStatus POST to requestType="+activationRequestType);
		
		String licTypeStr = "";
		boolean bIsUserLicensedChecked = false;
		String url = "";
		Integer clientId = getApplicationClientId();
		switch (activationRequestType) {
		case ACTIVATE:
			licTypeStr = LIC_RESPONSETYPE_ACTIVATE;
			jsonObj.put(LIC_CLIENTID, clientId.toString());
			url = mLicenseServerURL;
			break;
		case REACTIVATE:
			licTypeStr = LIC_RESPONSETYPE_REACTIVATE;
			jsonObj.put(LIC_CLIENTID, clientId.toString());
			url = licenseServerUnauthURL;
			break;
		case DEACTIVATE:
			licTypeStr = LIC_RESPONSETYPE_DEACTIVATE;
			jsonObj.put(LIC_CLIENTID, clientId.toString());
			url = licenseServerUnauthURL;
			break;
		default:
			licTypeStr = LIC_RESPONSETYPE_CHECKLICENSE;
			url = licenseServerUnauthURL;
			bIsUserLicensedChecked = true;
		}
		
		jsonObj.put(LIC_REQUEST_TYPE, licTypeStr); 
		jsonObj.put(LIC_CURRENT_PRODUCT_VERSION, productVersion);
		getLogger().logTrace(String.format(LicensingResUtil.getString("IDS_TRACE_SENDING_JSON"), licTypeStr));
			
		// Every type except the plain license check sends machineInfo, so determineClientIDs or
		// buildMachineObject must have filled machineObject first.
		if ((!bIsUserLicensedChecked)) {
				jsonObj.put(LIC_MACHINEINFO, machineObject);
		}
		
		JSONArray jArrayFeatures = new JSONArray (featureList.size());
		
		jArrayFeatures.addAll(featureList);
		jsonObj.put(LIC_FEATURES, jArrayFeatures);
		

		getLogger().logTrace("LicenseManager 12 requestType="+activationRequestType);
		// Every type other than ACTIVATE needs verified stored credentials, because their login
		// and unique IDs identify the user to the unauthenticated endpoint.
		if ((activationRequestType != LicenseManagerResponseEventType.ACTIVATE)) {
			CredentialsInfo credInfo = readCredentialsInfoFromRegistry();
			jsonObj.put(LIC_IBM_LOGIN_ID, credInfo.getLoginID());
			jsonObj.put(LIC_IBM_UNIQUE_ID, credInfo.getUniqueID());
		}
		
		String transactionID = generateTransactionID();
		jsonObj.put(LIC_TRANSACTION_ID, transactionID);
		getLogger().logTrace(String.format(LicensingResUtil.getString("IDS_TRACE_SENDING_JSON"), jsonObj.toString()));
		
		
		
		// The JSON text is the post body, with MIMETYPE_JSON as the header text.
		LoadURLParams loadUrlParams = new LoadURLParams(url, jsonObj.toString(),MIMETYPE_JSON);
		
		if (mUseExternalBrowser) {
			//
			getLogger().logTrace("POSTING call to external browser here1\n  url="+url + "\n  JSON="+jsonObj.toString());
			IExternalBrowser.HttpMsgResponse response = mExternalBrowser.postJson(url, jsonObj.toString());
			if (response != null) {
				getLogger().logTrace("   response JSON="+((response.getJsonObject() == null) ? "null" : response.getJsonObject().toString()));
				// for a DEACTIVATE the request itself is used to raise the deactivation event
				if (activationRequestType == LicenseManagerResponseEventType.DEACTIVATE) {
					handleServerDeactivateResponse(jsonObj);
				} else {
					processReceivedJSONMsg(response.getJsonObject());
				}
			}
		} else if (browser != null) {
			// loadURL returns at once. The caller learns of the reply only through the listener
			// event that the network delegate triggers.
			browser.loadURL(loadUrlParams);
		} else {
			// No browser to handle it
			getLogger().logTrace("Browser has not been initialized for license check");
		}

		return transactionID;
	}
	
	private boolean isLicensed() {
		boolean isLicensed = true;

		HashMap<String, LicenseInfo> licenseFeatureMap = readLicensedFeatureMapFromRegistry();
		if (licenseFeatureMap.isEmpty()) {
			return false;
		} else {
			for (String feature : licenseFeatureMap.keySet()) {
				LicenseInfo licenseInfo = getLicenseInfo(feature, licenseFeatureMap);
				LicenseInfo.LicenseStatus licenseStatus = licenseInfo.getLicenseStatus();
				
				isLicensed &= ((licenseStatus == LicenseInfo.LicenseStatus.ACTIVATED) 
						||  (licenseStatus == LicenseInfo.LicenseStatus.LICENSED)); 
			}
		}
		
		return isLicensed;			
	}

    /**
     * A null or empty feature gives NOT_LICENSED. A feature found in the stored map returns its
     * stored status without contacting the server. Otherwise a REACTIVATE for that feature alone
     * is sent, the caller waits up to 45 seconds, and the map is read again, giving UNKNOWN if the
     * feature is still absent. That path needs stored credentials.
     */
    public LicenseInfo.LicenseStatus getLicenseStatus(String feature) {
		if (feature == null || feature.length() == 0) {
			return LicenseInfo.LicenseStatus.NOT_LICENSED;
		}
		
		HashMap<String, LicenseInfo> licenseFeatureMap = readLicensedFeatureMapFromRegistry();	
		LicenseInfo licenseInfo = getLicenseInfo(feature, licenseFeatureMap);

		if (licenseInfo == null) {
			// The feature is not stored locally: ask the server for its status.
			getLogger().logTrace(LicensingResUtil.getString("IDS_TRACE_START_GET_LICENSE_STATUS"));
			ActivationThread activationThread = new ActivationThread(feature, LicenseManagerResponseEventType.REACTIVATE);
			addLicenseManagerEventListener(activationThread);
			activationThread.start();
			synchronized(activationThread) {
	            boolean bSuccessFlag = false;
	            while (!bSuccessFlag) {
	            	try {
	            		activationThread.wait(LICENSE_SERVER_RESPONSE_TIMEOUT);
	            		bSuccessFlag = true;
					} catch (Exception e) {
					}
	            }
			}
			boolean activationCheckAvailable = activationThread.isActivationCheckAvailable();
			if (!activationCheckAvailable) {
				getLogger().logError(String.format(LicensingResUtil.getString("IDS_ERROR_LICENSE_SERVER_TIMEOUT"), LicensingResUtil.getString("IDS_LICENSE_SERVER_ACTION_CHECK_LICENSE")));
			}
			activationThread.canTerminate();
			removeLicenseEventResponseListener(activationThread);
			// Read again from the registry after checking the status from the server
			licenseInfo = getLicenseInfo(feature, null);
			
			if (licenseInfo == null) {
				return LicenseInfo.LicenseStatus.UNKNOWN;
			} else {
				return licenseInfo.getLicenseStatus();
			}
		} else {
			return licenseInfo.getLicenseStatus();
		}
	}

	/**
	 * Sends DEACTIVATE for the stored features whose names end in -base; stored keys x-base and
	 * x-opt send only x-base. It returns false without sending when nothing is stored or no key
	 * matches, and false when no reply arrives within 15 seconds. It leaves the stored credentials
	 * in place.
	 */
	public boolean deactivateFeatures() {

		HashMap<String, LicenseInfo> licenseFeatureMap = readLicensedFeatureMapFromRegistry();	
		if ((licenseFeatureMap == null) || (licenseFeatureMap.size() == 0)) return false;
		
		getLogger().logTrace(String.format(LicensingResUtil.getString("IDS_TRACE_START_SEND_ACTIVATION_REQUEST"), "deactivate"));
		boolean success = true;
		List<String> featureList = new ArrayList<String>();
		Iterator<String> iter = licenseFeatureMap.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			if (key.endsWith("-base")) {
				featureList.add(key);
			}
		}
		if (featureList.size() == 0) return false;
		
		ActivationThread activationThread = new ActivationThread(featureList, LicenseManagerResponseEventType.DEACTIVATE);
		// Deactivate the base features
		addLicenseManagerEventListener(activationThread);
		activationThread.start();
		synchronized(activationThread) {
            boolean bSuccessFlag = false;
            while (!bSuccessFlag) {
            	try {
            		// Deactivation waits 15 seconds instead of the 45-second timeout used for
            		// other requests.
            		activationThread.wait(15000);
            		bSuccessFlag = true;
				} catch (Exception e) {
				}
            }
		}
		boolean activationCheckAvailable = activationThread.isActivationCheckAvailable();
		if (!activationCheckAvailable) {
			getLogger().logTrace(String.format(LicensingResUtil.getString("IDS_ERROR_LICENSE_SERVER_TIMEOUT"), LicensingResUtil.getString("IDS_LICENSE_SERVER_ACTION_DEACTIVATE")));
			success = false;
		}
		activationThread.canTerminate();
		removeLicenseEventResponseListener(activationThread);
		
		return success;			
	}


	//
	// METHOD NAME: 	getExpiryDate
	// DESCRIPTION: 	Returns the expiry date of the given feature
	//					for the current licensed user.
	//
	public Date getExpiryDate(String feature) {

		// Same flow as getLicenseStatus. A stored feature returns its cached expiry date;
		// otherwise a REACTIVATE is sent, the caller waits, the map is read again, and null is
		// returned if the feature is still absent.
		getLogger().logTrace(String.format(LicensingResUtil.getString("IDS_TRACE_START_GET_LICENSE_STATUS"), feature));

		HashMap<String, LicenseInfo> licenseFeatureMap = readLicensedFeatureMapFromRegistry();	
		LicenseInfo licenseInfo = getLicenseInfo(feature, licenseFeatureMap);

		if (licenseInfo == null) {

			// The feature is not stored locally: ask the server for its status.
			ActivationThread activationThread = new ActivationThread(feature, LicenseManagerResponseEventType.REACTIVATE);
			addLicenseManagerEventListener(activationThread);
			activationThread.start();
			synchronized(activationThread) {
	            boolean bSuccessFlag = false;
	            while (!bSuccessFlag) {
	            	try {
	            		activationThread.wait(LICENSE_SERVER_RESPONSE_TIMEOUT);
	            		bSuccessFlag = true;
					} catch (Exception e) {
					}
	            }
			}

			boolean activationCheckAvailable = activationThread.isActivationCheckAvailable();
			if (!activationCheckAvailable) {
				getLogger().logError(String.format(LicensingResUtil.getString("IDS_ERROR_LICENSE_SERVER_TIMEOUT"), LicensingResUtil.getString("IDS_LICENSE_SERVER_ACTION_CHECK_LICENSE")));
			}
			activationThread.canTerminate();
			removeLicenseEventResponseListener(activationThread);

			// Read again from the registry after checking the status from the server
			licenseInfo = getLicenseInfo(feature, null);
			
			if (licenseInfo == null) {
				return null;
			} else {
				return licenseInfo.getExpiryDate();
			}		
		} else {
			// Return what is in the cache
			return licenseInfo.getExpiryDate();
		}		
	}

	private LicenseInfo getLicenseInfo(String feature) {
		return getLicenseInfo(feature, null);
	}

	
	/**
	 * With a null map it reads the verified stored map, so a lookup right after a server round
	 * trip sees what the response handler just wrote.
	 */
	private LicenseInfo getLicenseInfo(String feature, HashMap<String, LicenseInfo> licenseFeatures) {
		LicenseInfo lInfo = null;
		HashMap<String, LicenseInfo> lFeatures = (licenseFeatures != null) ? licenseFeatures : readLicensedFeatureMapFromRegistry();
		if (lFeatures != null) {
			lInfo = lFeatures.get(feature);
		} 
		return lInfo;
	}

	/**
	 * Blocks up to 45 seconds for the update-check reply. On timeout it returns null after an
	 * optional information dialog; otherwise it returns the info from the event.
	 */
	public ProductUpdateInfo getProductUpdateInfo(String partNumber, PlatformType os, String currentBuildVersion, boolean bShowDialog) {

		getLogger().logTrace(String.format(LicensingResUtil.getString("IDS_TRACE_START_GET_LICENSE_STATUS"), partNumber, currentBuildVersion));

		// Use the default locale language; Chinese also needs the country
		String language = Locale.getDefault().getLanguage();

		// Only Chinese adds the country, so the language is zh_CN or zh_TW, while German stays
		// plain de.
		if (language.compareToIgnoreCase("zh") == 0) {
			language += "_" + Locale.getDefault().getCountry();
		}
		
		CheckProductUpdateThread updateCheckThread = new CheckProductUpdateThread(partNumber, os, language, currentBuildVersion);
		addLicenseManagerEventListener(updateCheckThread);
		updateCheckThread.start();
		synchronized(updateCheckThread) {
            boolean bSuccessFlag = false;
            while (!bSuccessFlag) {
            	try {
            		updateCheckThread.wait(LICENSE_SERVER_RESPONSE_TIMEOUT);
            		bSuccessFlag = true;
				} catch (Exception e) {
				}
            }
		}

		boolean updateCheckAvailable = updateCheckThread.isUpdateAvailable();
		ProductUpdateInfo updateInfo = null;
		if (!updateCheckAvailable) {
			if (bShowDialog) {
				JOptionPane.showMessageDialog(null, String.format(LicensingResUtil.getString("IDS_ERROR_DOWNLOAD_NO_INTERNET_CONNECTED"), productName) + "\n",
						LicensingResUtil.getString("IDS_UPDATE_DIALOG_TITLE"), JOptionPane.INFORMATION_MESSAGE, new ImageIcon(LicensingResUtil.getImageResource("warning.png")));
			}
			getLogger().logError(String.format(LicensingResUtil.getString("IDS_ERROR_LICENSE_SERVER_TIMEOUT"), LicensingResUtil.getString("IDS_LICENSE_SERVER_ACTION_CHECK_UPDATE")));
		} else {
			updateInfo = updateCheckThread.getUpdateInfo();
		}

		updateCheckThread.canTerminate();	
		
		return updateInfo;

	}

	public void manageProductUpdate(String partNumber, PlatformType os, String currentBuildVersion, boolean notifyUser, boolean showProgress, boolean downloadFullInstall) {
		manageProductUpdate(null, partNumber, os, currentBuildVersion, notifyUser, showProgress, downloadFullInstall);
	}
	
	/**
	 * Fetches update info and, for a MANDATORY update, or an OPTIONAL one when notifyUser is set,
	 * shows a modal dialog whose download button checks the chosen location and starts the
	 * download on a new thread. With showProgress, an UPTODATE result gets a message; other
	 * statuses show nothing.
	 */
	public void manageProductUpdate(final Component parentDialogOrFrame, String partNumber, PlatformType os, String currentBuildVersion, boolean notifyUser, boolean showProgress, boolean downloadFullInstall) {		
		final ProductUpdateInfo updateInfo = getProductUpdateInfo(partNumber, os, currentBuildVersion, showProgress);
		if (updateInfo != null) {
			// The alternative URL replaces the full-build URL when downloadFullInstall is set, and
			// the patch URL otherwise.
			if (alternativeDownloadURL != null) {
				// An alternative URL for the download site was supplied
				if (downloadFullInstall) {
					updateInfo.setFullBuildURL(alternativeDownloadURL);					
				} else {
					updateInfo.setPatchBuildURL(alternativeDownloadURL);					
				}
			}
			if ((updateInfo.getUpdateStatus() == UpdateStatus.MANDATORY) || (notifyUser && (updateInfo.getUpdateStatus() == UpdateStatus.OPTIONAL))) {
				// The owner is parentFrameOrDialog from the last license check cast to JFrame, so
				// it must be a JFrame or null.
				final JDialog dlg = new JDialog((JFrame)parentFrameOrDialog, LicensingResUtil.getString("IDS_UPDATE_DIALOG_TITLE"));
				JButton downloadOption = new JButton (LicensingResUtil.getString("IDS_DOWNLOAD_DIALOG_OPTION"));
				downloadOption.setMnemonic(LicensingResUtil.getAccessKey("IDK_DOWNLOAD_DIALOG_OPTION_KEY"));
				JButton notNowOption =  new JButton (LicensingResUtil.getString("IDS_NOT_NOW_DIALOG_OPTION"));
				notNowOption.setMnemonic(LicensingResUtil.getAccessKey("IDK_NOT_NOW_DIALOG_OPTION_KEY"));
				Object[] options = { downloadOption, notNowOption };
				final ProductUpdatePanel updatePanel = new ProductUpdatePanel(updateInfo, ProductUpdatePanel.PanelType.NOTIFY);
				JOptionPane optionPane = new JOptionPane(updatePanel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, options, options[0]);
				downloadOption.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent arg0) {
						File downloadLocationFile = updatePanel.getDownloadLocation();
						if (!downloadLocationFile.exists()) {
							JOptionPane.showMessageDialog(parentDialogOrFrame, LicensingResUtil.getString("IDS_ERROR_DOWNLOAD_LOCATION_INVALID") + "\n",
									LicensingResUtil.getString("IDS_UPDATE_DIALOG_TITLE"), JOptionPane.INFORMATION_MESSAGE, new ImageIcon(LicensingResUtil.getImageResource("warning.png")));
							return;
						}
						// check that the download location is writable
						File sampleFile = new File(downloadLocationFile.getAbsolutePath(), "sample" + Math.random());
						// A file with a random name is created and deleted to test that the folder
						// is writable. On an IOException the update dialog stays open so the user
						// can pick another folder.
						try {
							sampleFile.createNewFile();
							sampleFile.delete();
						} catch (IOException e) {
							e.printStackTrace();
							JOptionPane.showMessageDialog(parentDialogOrFrame, LicensingResUtil.getString("IDS_ERROR_DOWNLOAD_LOCATION_INVALID") + "\n",
									LicensingResUtil.getString("IDS_UPDATE_DIALOG_TITLE"), JOptionPane.INFORMATION_MESSAGE, new ImageIcon(LicensingResUtil.getImageResource("warning.png")));
							return;
						}
						dlg.dispose();
						// The download runs on its own thread, so the modal update dialog, already
						// disposed, does not wait for it.
						new Thread(new Runnable() {
				        	 public void run(){
						        performDownload(parentDialogOrFrame, updateInfo, downloadLocationFile, downloadFullInstall);
				        	 }
				         }).start();
					}
				});
				notNowOption.addActionListener(new ActionListener(){
					@Override
					public void actionPerformed(ActionEvent arg0) {
						dlg.dispose();	
					}
				});

				dlg.setComponentOrientation(optionPane.getComponentOrientation());
				dlg.setContentPane(optionPane);
				dlg.setLocationRelativeTo(parentFrameOrDialog);
				dlg.setModal(true);
				dlg.setResizable(false);
				dlg.pack();
				updatePanel.registerDialog(dlg);
				dlg.setVisible(true);
			} else if (showProgress && updateInfo.getUpdateStatus() == UpdateStatus.UPTODATE) {
				JOptionPane.showMessageDialog(parentDialogOrFrame, String.format(LicensingResUtil.getString("IDS_LABEL_APPLICATION_UP_TO_DATE"), productName),
						LicensingResUtil.getString("IDS_UPDATE_DIALOG_TITLE"), JOptionPane.WARNING_MESSAGE); 
			}
		}
	}

	/**
	 * Runs on the thread started by manageProductUpdate and loops while the user chooses Retry
	 * after a DownloadException. A successful download shows a non-modal install dialog whose
	 * install button hands the file and its patch flag to the installation handler; a false result
	 * from doDownload ends without a message.
	 */
	private void performDownload(Component parentDialog, ProductUpdateInfo updateInfo, File downloadDirectory, boolean downloadFullInstall) {
		DownloadManager downloadManager = new DownloadManager(parentDialog, browser, updateInfo, downloadDirectory, downloadFullInstall, productName);
		boolean retry =  true;
		while (retry) {
			try {
				if (downloadManager.doDownload()) {
					retry = false;
					final JDialog dlg = new JDialog((JFrame)parentFrameOrDialog, LicensingResUtil.getString("IDS_UPDATE_DIALOG_TITLE"));
					JButton installOption = new JButton (LicensingResUtil.getString("IDS_INSTALL_DIALOG_OPTION"));
					installOption.setMnemonic(LicensingResUtil.getAccessKey("IDK_INSTALL_DIALOG_OPTION_KEY"));
					JButton notNowOption =  new JButton (LicensingResUtil.getString("IDS_NOT_NOW_DIALOG_OPTION"));
					notNowOption.setMnemonic(LicensingResUtil.getAccessKey("IDK_NOT_NOW_DIALOG_OPTION_KEY"));
					installOption.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent arg0) {
							if (installationHandler == null) {
								getLogger().logError(LicensingResUtil.getString("IDS_ERROR_NO_INSTALLER_HANDLER"));
								JOptionPane.showMessageDialog(parentFrameOrDialog, LicensingResUtil.getString("IDS_ERROR_NO_INSTALLER_HANDLER"), 
										LicensingResUtil.getString("IDS_UPDATE_DIALOG_TITLE"), JOptionPane.ERROR_MESSAGE);
							} else {
								installationHandler.performInstallation(downloadManager.getDownloadDestinationFile(), downloadManager.isPatchInstaller);
							}
						}					
					});
					notNowOption.addActionListener(new ActionListener(){
						@Override
						public void actionPerformed(ActionEvent arg0) {
							dlg.dispose();	
						}
					});
					ProductUpdatePanel updatePanel = new ProductUpdatePanel(updateInfo, ProductUpdatePanel.PanelType.INSTALL);
					Object[] options = { installOption, notNowOption };
					JOptionPane optionPane = new JOptionPane(updatePanel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, options, options[0]);
					dlg.setComponentOrientation(optionPane.getComponentOrientation());
					dlg.setContentPane(optionPane);
					dlg.setLocationRelativeTo(parentFrameOrDialog);
					dlg.setModal(false);
					dlg.setResizable(false);
					dlg.pack();
					updatePanel.registerDialog(dlg);
					dlg.setVisible(true);	
				} else {
					retry = false;
				} 
			} catch (DownloadManager.DownloadException e) {
				String destSite = updateInfo.getFullBuildURL();
				if (!downloadFullInstall) {
					destSite = updateInfo.getPatchBuildURL();
				}
				getLogger().logError(String.format(LicensingResUtil.getString("IDS_ERROR_DOWNLOAD_NOT_STARTED"), destSite));
				Object[] options = { LicensingResUtil.getString("IDS_RETRY_DIALOG_OPTION"), LicensingResUtil.getString("IDS_CANCEL_DIALOG_OPTION")};
				int choice = JOptionPane.showOptionDialog(parentDialog, LicensingResUtil.getString("IDS_LABEL_CONFIRM_RETRY_DOWNLOAD"),
				    LicensingResUtil.getString("IDS_COMMUNICATION_ERROR_DIALOG_TITLE"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, null,
				    options, options[0]);
				// Index 0 is Retry. Cancel returns 1 and closing the prompt returns -1; both end
				// the loop.
				retry = (choice == 0);
			}
		}
	}
	
	
	//
	// METHOD NAME: 	generateTransactionID
	// DESCRIPTION: 	Generates a "unique" transaction ID.
	//				
	//
	private static Random rGenerator = null;
	/**
	 * Seeds one shared Random from System.nanoTime on first use and returns its next long as
	 * decimal text, which can be negative, for example "-42". Uniqueness is only probabilistic.
	 */
	public static String generateTransactionID() {
		if (rGenerator == null) {
			rGenerator = new Random(System.nanoTime());
		}
		long randomLongKey = rGenerator.nextLong();
		String transactionIDStr = (Long.valueOf(randomLongKey)).toString();
		return transactionIDStr;
	}

	////////////////////////////////////////////////////////////////////
	// DIALOG POPUPS
	////////////////////////////////////////////////////////////////////
	
	//
	// METHOD NAME: 	showTrialSubscriptionExpiredError
	// DESCRIPTION: 	Shows the trial subscription expired dialog
	//	
	private ErrorDlgButtonOption showTrialSubscriptionExpiredError() {
		// Only the external UI offers SWITCH_USER; the Swing dialog gets only EXIT. The paid
		// variant below follows the same rule.
		ErrorDlgButtonOption dlgButtonSelected;
		ErrorDlgButtonOption[] buttonOptions = null;
		if (mUseExternalBrowser) {
			buttonOptions = new ErrorDlgButtonOption[]{ErrorDlgButtonOption.SWITCH_USER, ErrorDlgButtonOption.EXIT};
		} else {
			buttonOptions = new ErrorDlgButtonOption[]{ErrorDlgButtonOption.EXIT};
		}
		dlgButtonSelected = showErrorDialog("IDS_SUBSCRIPTION_TRIAL_EXPIRED_TITLE", 
				"IDS_SUBSCRIPTION_TRIAL_EXPIRED", productName, marketPlaceName, 
				AlertSeverityEnum.Error, buttonOptions);
		return dlgButtonSelected;
	}
	
	private ErrorDlgButtonOption showPaidSubscriptionExpiredError() {
		ErrorDlgButtonOption dlgButtonSelected;
		ErrorDlgButtonOption[] buttonOptions = null;
		if (mUseExternalBrowser) {
			buttonOptions = new ErrorDlgButtonOption[]{ErrorDlgButtonOption.SWITCH_USER, ErrorDlgButtonOption.EXIT};
		} else {
			buttonOptions = new ErrorDlgButtonOption[]{ErrorDlgButtonOption.EXIT};
		}		
		dlgButtonSelected = showErrorDialog("IDS_SUBSCRIPTION_PAID_EXPIRED_TITLE", 
				"IDS_SUBSCRIPTION_PAID_EXPIRED", productName, marketPlaceName, 
				AlertSeverityEnum.Error, buttonOptions);
		return dlgButtonSelected;
	}
	

	/**
	 * A single EXIT button, so in Swing every outcome, including closing the window, returns EXIT.
	 */
	private ErrorDlgButtonOption showActivationError() {
		ErrorDlgButtonOption dlgButtonSelected;

		dlgButtonSelected = showErrorDialog("IDS_SUBSCRIPTION_ACTIVATION_ERROR_TITLE", 
				"IDS_SUBSCRIPTION_ACTIVATION_ERROR", productName, productName,
					AlertSeverityEnum.Error, new ErrorDlgButtonOption[]{ErrorDlgButtonOption.EXIT});
		return dlgButtonSelected;
	}

	private ErrorDlgButtonOption showActivationDeniedError() {
		ErrorDlgButtonOption dlgButtonSelected;

		dlgButtonSelected = showErrorDialog("IDS_SUBSCRIPTION_ACTIVATION_DENIED_TITLE", 
				"IDS_SUBSCRIPTION_ACTIVATION_DENIED", productName, marketPlaceName,
					AlertSeverityEnum.Error, new ErrorDlgButtonOption[]{ErrorDlgButtonOption.EXIT});
		return dlgButtonSelected;
	}

	/**
	 * Shows the login stored in preferences, which is null if none was stored, with the
	 * marketplace name as the second argument.
	 */
	private ErrorDlgButtonOption showDeactivationError() {
		ErrorDlgButtonOption dlgButtonSelected;

		String ibmLogin = productRootPrefs.node(USER_CREDENTIALS).get(USER_IDENTITY, null);
		dlgButtonSelected = showErrorDialog("IDS_SUBSCRIPTION_DEACTIVATION_ERROR_TITLE", 
				"IDS_SUBSCRIPTION_DEACTIVATION_ERROR", ibmLogin, marketPlaceName,
					AlertSeverityEnum.Error, new ErrorDlgButtonOption[]{ErrorDlgButtonOption.EXIT});
		
		return dlgButtonSelected;
	}
	
	private void testAllErrorDialogs() {
		ErrorDlgButtonOption dlgButtonSelected = showNoSubscriptionError();
		dlgButtonSelected = showTrialSubscriptionExpiredError(); 
		dlgButtonSelected = showPaidSubscriptionExpiredError();
		dlgButtonSelected = showActivationError(); 
		dlgButtonSelected = showActivationDeniedError(); 
		dlgButtonSelected = showNoSubscriptionError();
		dlgButtonSelected = showNoOfflineForTrialDialog();
		dlgButtonSelected = showOfflinePeriodExpiredDialog();
		dlgButtonSelected = showTimeMismatchDialog();
		dlgButtonSelected = showOfflinePeriodExpiringDialog(3);
	}
	

	/**
	 * RETRY is listed first, so in Swing the first button maps to RETRY and the second or a closed
	 * window maps to EXIT.
	 */
	private ErrorDlgButtonOption showNoOfflineForTrialDialog() {
		ErrorDlgButtonOption dlgButtonSelected = null;
		ErrorDlgButtonOption[] options = new ErrorDlgButtonOption[]{ErrorDlgButtonOption.RETRY, ErrorDlgButtonOption.EXIT};
		dlgButtonSelected = showErrorDialog("IDS_NO_INTERNET_ACCESS_DIALOG_TITLE", 
				"IDS_NO_OFFLINE_FOR_TRIAL", productName, licenseBaseURL,
					AlertSeverityEnum.Error, options);

		return dlgButtonSelected;
	}

	
	private ErrorDlgButtonOption showOfflinePeriodExpiredDialog() {
		ErrorDlgButtonOption dlgButtonSelected = null;

		dlgButtonSelected = showErrorDialog("IDS_NO_INTERNET_ACCESS_DIALOG_TITLE", 
				"IDS_OFFLINE_EXPIRED", productName, licenseBaseURL,
					AlertSeverityEnum.Error, new ErrorDlgButtonOption[]{ErrorDlgButtonOption.RETRY, ErrorDlgButtonOption.EXIT});
		
		return dlgButtonSelected;
	}

	
	private ErrorDlgButtonOption showTimeTamperedErrorDialog() {
		ErrorDlgButtonOption dlgButtonSelected = null;

		dlgButtonSelected = showErrorDialog("IDS_SIGN_IN_ERROR_DIALOG_TITLE", 
				"IDS_SIGN_IN_ERROR", productName, productName,
					AlertSeverityEnum.Error, new ErrorDlgButtonOption[]{ErrorDlgButtonOption.RETRY, ErrorDlgButtonOption.EXIT});
		return dlgButtonSelected;
	}
	
	private ErrorDlgButtonOption showTimeMismatchDialog() {
		ErrorDlgButtonOption dlgButtonSelected = null;

		dlgButtonSelected = showErrorDialog("IDS_TIME_MISMATCH_TITLE", 
				"IDS_TIME_MISMATCH", licenseBaseURL, "",
					AlertSeverityEnum.Error, new ErrorDlgButtonOption[]{ErrorDlgButtonOption.CLOSE});
		return dlgButtonSelected;
	}

	/**
	 * The number of days left is the first message argument, for example "3", and the base URL is
	 * the second.
	 */
	private ErrorDlgButtonOption showOfflinePeriodExpiringDialog(int offlineDaysLeft) {
		ErrorDlgButtonOption dlgButtonSelected = null;

		dlgButtonSelected = showErrorDialog("IDS_SUBSCRIPTION_OFFLINE_EXPIRING_TITLE", 
				"IDS_OFFLINE_EXPIRING", Integer.toString(offlineDaysLeft), licenseBaseURL,
					AlertSeverityEnum.Warning, new ErrorDlgButtonOption[]{ErrorDlgButtonOption.CONTINUE});

		return dlgButtonSelected;
	}

	
	private ErrorDlgButtonOption showNoIBMIDLoginErrorDialog() {
		ErrorDlgButtonOption dlgButtonSelected = null;

		dlgButtonSelected = showErrorDialog("IDS_NO_IBM_ID_TITLE", 
				"IDS_NO_IBM_ID", productName, licenseBaseURL,
					AlertSeverityEnum.Error, new ErrorDlgButtonOption[]{ErrorDlgButtonOption.RETRY, ErrorDlgButtonOption.EXIT});
		return dlgButtonSelected;
	}
	
	private ErrorDlgButtonOption showNoInternetAccessDialog() {
		ErrorDlgButtonOption dlgButtonSelected = null;

		dlgButtonSelected = showErrorDialog("IDS_NO_INTERNET_ACCESS_DIALOG_TITLE", 
				"IDS_NO_INTERNET_ACCESS", licenseBaseURL, "",
					AlertSeverityEnum.Error, new ErrorDlgButtonOption[]{ErrorDlgButtonOption.RETRY, ErrorDlgButtonOption.EXIT});
		return dlgButtonSelected;
	}

	
	private ErrorDlgButtonOption showNoSubscriptionError() { 
		ErrorDlgButtonOption dlgButtonSelected;

		dlgButtonSelected = showErrorDialog("IDS_NO_SUBSCRIPTION_TITLE", 
				"IDS_NO_SUBSCRIPTION", productName, marketPlaceName,
					AlertSeverityEnum.Error, new ErrorDlgButtonOption[]{ErrorDlgButtonOption.EXIT});
		return dlgButtonSelected;
	}
	

	/**
	 * Resolves title and message from resource keys and fills {0} with feature and {1} with arg5
	 * through MessageFormat. If a message read "{0} expired, see {1}", it would become the product
	 * name followed by the marketplace name. MessageFormat treats single quotes as escapes, so
	 * apostrophes in the resource text must be doubled. The external browser receives both the
	 * formatted text and the raw keys and arguments.
	 */
	private ErrorDlgButtonOption showErrorDialog(String titleKey, String messageKey, String feature, String arg5, 
			AlertSeverityEnum severityEnum, ErrorDlgButtonOption[] listOfButtonOptions) {
		ErrorDlgButtonOption dlgButtonSelected = null;
		String dialogTitle = LicensingResUtil.getString(titleKey);
		// Every outcome is logged at error level after the dialog closes, together with the
		// pressed button.
		String sMsg = MessageFormat.format(LicensingResUtil.getString(messageKey), feature, arg5);
		
		// The external browser shows the dialog if there is one, otherwise Swing is used
		if (mUseExternalBrowser && mExternalBrowser != null) {
			dlgButtonSelected = mExternalBrowser.alertUserWithError(dialogTitle, sMsg, titleKey, messageKey, new String[]{feature, arg5}, severityEnum, listOfButtonOptions);
		} else {
			dlgButtonSelected = showErrorDialogInSwing(dialogTitle, sMsg, severityEnum, listOfButtonOptions);
		}
		getLogger().logError("LicMgr showErrorDialog " + dialogTitle + " dlgButtonSelected=" + dlgButtonSelected);
		return dlgButtonSelected;
	}
	
	/**
	 * titleKey and messageKey already hold the resolved title and message. The message is shown as
	 * HTML in a read-only pane on the label's background colour, and an activated link opens in
	 * the system browser. The chosen index is mapped back with
	 * getErrorDlgButtonOptionFromDialogReturn.
	 */
	private ErrorDlgButtonOption showErrorDialogInSwing(String titleKey, String messageKey, 
			AlertSeverityEnum severityEnum, ErrorDlgButtonOption[] listOfButtonOptions) {
		ErrorDlgButtonOption dlgButtonSelected;
		
        JLabel label = new JLabel();
		JTextPane pane = new JTextPane();
        pane.setContentType("text/html");
        pane.setText(messageKey);
        SimpleAttributeSet attribs = new SimpleAttributeSet();
        StyleConstants.setBackground(attribs, label.getBackground());
        pane.getStyledDocument().setParagraphAttributes(0, pane.getDocument().getLength(), attribs, false);
        pane.setEditable(false);
        pane.addHyperlinkListener(new HyperlinkListener() {

			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					BrowserLaunch.getBrowserLaunch().openURL(e.getURL().toExternalForm());
				}				
			}
        	
        }
        );
		
		
		Object[] buttonOptions = getOptions(listOfButtonOptions);
		int jOptionPaneOptionsType = getOptionsType(listOfButtonOptions);
		int jOptionPaneDlgType = JOptionPane.NO_OPTION;
		if (severityEnum == AlertSeverityEnum.Info) {
			jOptionPaneDlgType = JOptionPane.INFORMATION_MESSAGE;
		} else if (severityEnum == AlertSeverityEnum.Warning) {
			jOptionPaneDlgType = JOptionPane.WARNING_MESSAGE;
		} else {
			jOptionPaneDlgType = JOptionPane.ERROR_MESSAGE;
		} 
		Frame parent = null;
		// On macOS a new, never-shown JFrame placed at the screen centre becomes the parent for
		// the dialog.
		if (OSInfo.OSType.MAC == OSInfo.getOSType()) {
			parent = new JFrame();
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			parent.setLocation(screenSize.width/ 2, screenSize.height/ 2);
		}
		// buttonOptions[0] is the default, so every caller must pass at least one button.
		int optSelectedIndex = JOptionPane.showOptionDialog(parent,
            	pane, titleKey,
	            jOptionPaneOptionsType, jOptionPaneDlgType,
	    		null, buttonOptions, buttonOptions[0]);
		
		dlgButtonSelected = getErrorDlgButtonOptionFromDialogReturn(jOptionPaneOptionsType, optSelectedIndex);
		
		return dlgButtonSelected;
	}

	/**
	 * Maps by button count, not by the buttons passed. With three buttons, index 0 is SWITCH_USER
	 * and index 1 is RETRY; with two, index 0 is RETRY; anything else, including -1 for a closed
	 * window, is EXIT. A YES/NO dialog therefore returns RETRY for YES.
	 */
	private ErrorDlgButtonOption getErrorDlgButtonOptionFromDialogReturn(
			int jOptionPaneOptionsType, int optSelectedIndex) {
		ErrorDlgButtonOption dlgButtonSelected;
		if (jOptionPaneOptionsType == JOptionPane.YES_NO_CANCEL_OPTION) {
			if (optSelectedIndex == 0) {
				dlgButtonSelected = ErrorDlgButtonOption.SWITCH_USER;
			} else if (optSelectedIndex == 1) {
				dlgButtonSelected = ErrorDlgButtonOption.RETRY; 
			} else {
				// close window button  
				dlgButtonSelected = ErrorDlgButtonOption.EXIT;
			}
		} else if (jOptionPaneOptionsType == JOptionPane.YES_NO_OPTION) {
			if (optSelectedIndex == 0) {
				dlgButtonSelected = ErrorDlgButtonOption.RETRY;
			} else {
				// close window button [X]
				dlgButtonSelected = ErrorDlgButtonOption.EXIT;
			}
		} else {
			// close window button [X]
			dlgButtonSelected = ErrorDlgButtonOption.EXIT;
		}
		return dlgButtonSelected;
	}
	
	/**
	 * Two buttons give YES_NO_OPTION, three give YES_NO_CANCEL_OPTION, and any other count gives
	 * DEFAULT_OPTION. The labels come from getOptions, so only the count matters here.
	 */
	private int getOptionsType(
			ErrorDlgButtonOption[] listOfButtonOptions) {
		int legacyOption;
		if (listOfButtonOptions.length == 2) {
			legacyOption = JOptionPane.YES_NO_OPTION;
		} else if (listOfButtonOptions.length == 3) {
			legacyOption = JOptionPane.YES_NO_CANCEL_OPTION;
		} else {
			legacyOption = JOptionPane.DEFAULT_OPTION;
		}
		return legacyOption;
	}

	/**
	 * Looks up a localized label for each button in the given order; an option not handled below
	 * leaves a null entry.
	 */
	private Object[] getOptions(
			ErrorDlgButtonOption[] listOfButtonOptions) {
		Object[] options = new Object[listOfButtonOptions.length];
		for (int idx = 0; idx < listOfButtonOptions.length; idx++) {
			ErrorDlgButtonOption buttonOption = listOfButtonOptions[idx];
			if (buttonOption == ErrorDlgButtonOption.SWITCH_USER) {
				options[idx] = LicensingResUtil.getString("IDS_SWITCH_USER_DIALOG_OPTION");
			} else if (buttonOption == ErrorDlgButtonOption.RETRY) {
				options[idx] = LicensingResUtil.getString("IDS_RETRY_DIALOG_OPTION");
			} else if (buttonOption == ErrorDlgButtonOption.EXIT) {
				options[idx] = LicensingResUtil.getString("IDS_EXIT_DIALOG_OPTION");
			} else if (buttonOption == ErrorDlgButtonOption.CANCEL) {
				options[idx] = LicensingResUtil.getString("IDS_CANCEL_DIALOG_OPTION");
			} else if (buttonOption == ErrorDlgButtonOption.CLOSE) {
				options[idx] = LicensingResUtil.getString("IDS_CLOSE_DIALOG_OPTION");
			} else if (buttonOption == ErrorDlgButtonOption.CONTINUE) {
				options[idx] = LicensingResUtil.getString("IDS_CONTINUE_DIALOG_OPTION");
			} else if (buttonOption == ErrorDlgButtonOption.YES) {
				options[idx] = LicensingResUtil.getString("IDS_YES_DIALOG_OPTION");
			} else if (buttonOption == ErrorDlgButtonOption.NO) {
				options[idx] = LicensingResUtil.getString("IDS_NO_DIALOG_OPTION");
			}
		}
		return options;
	}
	
	
	////////////////////////////////////////////////////////////////////
	// END DIALOG POPUPS
	////////////////////////////////////////////////////////////////////

	
	
	////////////////////////////////////////////////////////////////////
	// CONVERSION ROUTINES
	////////////////////
	
	private String convertToStatusString(LicenseStatus licenseStatus) {
		// Reverse of convertToLicenseStatus. UNKNOWN and any unmatched value become notLicensed,
		// so a round trip turns UNKNOWN into NOT_LICENSED.
		String sRetval;
		if (LicenseInfo.LicenseStatus.LICENSED.compareTo(licenseStatus) == 0) {
			sRetval = LIC_STATUS_LICENSED;
		} else if (LicenseInfo.LicenseStatus.LICENSE_DELETED.compareTo(licenseStatus) == 0) {
			sRetval = LIC_STATUS_LICENSE_DELETED;
		} else if (LicenseInfo.LicenseStatus.LICENSE_SUSPENDED.compareTo(licenseStatus) == 0) {
			sRetval = LIC_STATUS_LICENSE_SUSPENDED;
		} else if (LicenseInfo.LicenseStatus.NOT_LICENSED.compareTo(licenseStatus) == 0) {
			sRetval = LIC_STATUS_NOT_LICENSED;
		} else if (LicenseInfo.LicenseStatus.ACTIVATED.compareTo(licenseStatus) == 0) {
			sRetval = LIC_STATUS_ACTIVATED;
		} else if (LicenseInfo.LicenseStatus.DEACTIVATED.compareTo(licenseStatus) == 0) {
			sRetval = LIC_STATUS_DEACTIVATED;
		} else if (LicenseInfo.LicenseStatus.ACTIVATED_ON_OTHER_MACHINE.compareTo(licenseStatus) == 0) {
			sRetval = LIC_STATUS_ACTIVATED_ON_OTHER_MACHINE;
		} else if (LicenseInfo.LicenseStatus.ACTIVATION_ERROR.compareTo(licenseStatus) == 0) {
			sRetval = LIC_STATUS_ACTIVATION_ERROR;
		} else if (LicenseInfo.LicenseStatus.ACTIVATION_DENIED.compareTo(licenseStatus) == 0) {
			sRetval = LIC_STATUS_ACTIVATION_DENIED;
		} else {
			sRetval = LIC_STATUS_NOT_LICENSED;
		}
		return sRetval;
	}
	/**
	 * The match is exact and case-sensitive; anything else, such as Activated with a capital
	 * letter, becomes UNKNOWN.
	 */
	private LicenseStatus convertToLicenseStatus(String licenseStatusString) {
	LicenseStatus licStatusEnum;
	if (LIC_STATUS_LICENSED.compareTo(licenseStatusString) == 0) {
		licStatusEnum = LicenseInfo.LicenseStatus.LICENSED;
	} else if (LIC_STATUS_LICENSE_DELETED.compareTo(licenseStatusString) == 0) {
		licStatusEnum = LicenseInfo.LicenseStatus.LICENSE_DELETED;
	} else if (LIC_STATUS_LICENSE_SUSPENDED.compareTo(licenseStatusString) == 0) {
		licStatusEnum = LicenseInfo.LicenseStatus.LICENSE_SUSPENDED;
	} else if (LIC_STATUS_NOT_LICENSED.compareTo(licenseStatusString) == 0) {
		licStatusEnum = LicenseInfo.LicenseStatus.NOT_LICENSED;
	} else if (LIC_STATUS_ACTIVATED.compareTo(licenseStatusString) == 0) {
		licStatusEnum = LicenseInfo.LicenseStatus.ACTIVATED;
	} else if (LIC_STATUS_DEACTIVATED.compareTo(licenseStatusString) == 0) {
		licStatusEnum = LicenseInfo.LicenseStatus.DEACTIVATED;
	} else if (LIC_STATUS_ACTIVATED_ON_OTHER_MACHINE.compareTo(licenseStatusString) == 0) {
		licStatusEnum = LicenseInfo.LicenseStatus.ACTIVATED_ON_OTHER_MACHINE;
	} else if (LIC_STATUS_ACTIVATION_ERROR.compareTo(licenseStatusString) == 0) {
		licStatusEnum = LicenseInfo.LicenseStatus.ACTIVATION_ERROR;
	} else if (LIC_STATUS_ACTIVATION_DENIED.compareTo(licenseStatusString) == 0) {
		licStatusEnum = LicenseInfo.LicenseStatus.ACTIVATION_DENIED;
	}else {
		licStatusEnum = LicenseInfo.LicenseStatus.UNKNOWN;
	}
	return licStatusEnum;
}

	/**
	 * Applies to later manageProductUpdate calls; null leaves the URLs sent by the server
	 * unchanged.
	 */
	public void setAlternativeDownloadURL(String alternativeDownloadURL) {
		this.alternativeDownloadURL = alternativeDownloadURL;
	}
	
	
	/**
	 * Thread class to activate or deactivate one or more user based features
	 *
	 */
	public class ActivationThread extends Thread implements LicenseManagerEventListener {
		/**
		 * Sender and listener for one request. run sends it and then polls every 50 ms until
		 * canTerminate; the response callbacks record the result, set activationCheckAvailable and
		 * notify the caller waiting on this thread object. Callers register it as a listener
		 * before start, then call canTerminate and remove it afterwards, or the thread keeps
		 * polling.
		 */
		private String transactionID;
		private List<String> featureList;
		private boolean activationCheckComplete;
		private boolean activationCheckAvailable;
		private LicenseManagerResponseEventType activationRequestType;
		private HashMap<String, LicenseInfo> licensedFeatures;
		
		/**
		 * The assert checks the request type only when assertions are enabled with -ea.
		 */
		public ActivationThread(String feature, LicenseManagerResponseEventType activationRequestType) {
			featureList = new ArrayList<String>(); 
			featureList.add(feature);
			activationCheckComplete = false;
			activationCheckAvailable = false;
			assert(activationRequestType == LicenseManagerResponseEventType.ACTIVATE 
					|| activationRequestType == LicenseManagerResponseEventType.DEACTIVATE
					|| activationRequestType == LicenseManagerResponseEventType.REACTIVATE);
			this.activationRequestType = activationRequestType;
		}

		/**
		 * Keeps the caller's list itself, so later changes to that list change the features this
		 * thread reports on.
		 */
		public ActivationThread(List<String> featureList, LicenseManagerResponseEventType activationRequestType) {
			this.featureList = featureList; 
			this.activationRequestType = activationRequestType;
			activationCheckComplete = false;
			activationCheckAvailable = false;
		}

		@Override
		public void run() {
			
			transactionID = checkLicenseStatus(featureList, activationRequestType);
			
			// keep running until canTerminate() is called
			while (!activationCheckComplete) {
				try {
					sleep(50);
				} catch (InterruptedException e1) {
				}
			}
		}
		
		public void canTerminate() {
			activationCheckComplete = true;
		}

		
		public boolean isActivationCheckAvailable() {
			return activationCheckAvailable;
		}

		
		/**
		 * Returns the first status that is not LICENSED among the requested features, in list
		 * order. It returns NOT_LICENSED when no reply was recorded or a feature is missing, and
		 * LICENSED when all are LICENSED; for [a, b] with b ACTIVATED the result is ACTIVATED.
		 */
		public LicenseInfo.LicenseStatus getFailureStatus() {
			LicenseInfo.LicenseStatus baseLicenseStatus = null;
									
			if (licensedFeatures == null) {
				return LicenseInfo.LicenseStatus.NOT_LICENSED;
			} else {
				Iterator<String> iter = featureList.iterator();
				while (iter.hasNext()) {
					String featureName = iter.next();
					LicenseInfo licenseInfo = licensedFeatures.get(featureName);
					if (licenseInfo == null) {
						return LicenseInfo.LicenseStatus.NOT_LICENSED;
					} else {
						LicenseInfo.LicenseStatus licenseStatus = licenseInfo.getLicenseStatus();
						if (licenseStatus != LicenseInfo.LicenseStatus.LICENSED) {
							baseLicenseStatus = licenseStatus;
							break;
						}
					}
				}
				if (baseLicenseStatus == null) {
					return LicenseInfo.LicenseStatus.LICENSED;						
				} else {
					return baseLicenseStatus;
				}
			}
		}
			
		@Override
		public void userActivated(LicenseManagerActivateEvent responseEvent) {
			// A missing or mismatched transaction ID is only logged, and the response is still
			// accepted.
			if (transactionID == null || transactionID.compareTo(responseEvent.getTransactionID()) != 0) {
				getLogger().logError(LicensingResUtil.getString("IDS_ERROR_INVALID_TRANSACTIONID_RECEIVED"));
			}
			licensedFeatures = responseEvent.getLicensedFeatures();
			activationCheckAvailable = true;
			// notify needs the monitor that the waiting caller holds while in wait, so it is taken
			// here.
			synchronized(this){
	            this.notify();
	        }
		}

		@Override
		public void userAuthenticated(LicenseManagerAuthenticationEvent responseEvent) {
		}
		
		@Override
		public void userDeactivated(LicenseManagerDeactivateEvent responseEvent) {
			if (transactionID == null || transactionID.compareTo(responseEvent.getTransactionID()) != 0) {
				getLogger().logError(LicensingResUtil.getString("IDS_ERROR_INVALID_TRANSACTIONID_RECEIVED"));
			}
			activationCheckAvailable = true;
			synchronized(this){
	            this.notify();
	        }
		}

		@Override
		public void licenseFeatureChecked(LicenseManagerCheckLicenseEvent responseEvent) {
			if (transactionID.compareTo(responseEvent.getTransactionID()) != 0) {
				getLogger().logError(LicensingResUtil.getString("IDS_ERROR_INVALID_TRANSACTIONID_RECEIVED"));
			}
			licensedFeatures = responseEvent.getLicensedFeatures();
			activationCheckAvailable = true;
			synchronized(this){
	            this.notify();
	        }
		}

		@Override
		public void productUpdateAvailable(LicenseManagerProductUpdateEvent responseEvent) {
		}
	}

	
	/**
	 * Same pattern as ActivationThread for checkUserLicense requests, polling every 200 ms. Only
	 * licenseFeatureChecked records a result and wakes the waiter.
	 */
	public class CheckLicenseThread extends Thread implements LicenseManagerEventListener {
		private String transactionID;
		private List<String> featureList;
		private boolean licenseCheckComplete;
		private boolean licenseCheckAvailable;
		private LicenseManagerResponseEventType licenseCheckRequestType;
		private HashMap<String, LicenseInfo> licensedFeatures;
		
		public CheckLicenseThread(String feature) {
			featureList = new ArrayList<String>(); 
			featureList.add(feature);
			licenseCheckComplete = false;
			licenseCheckAvailable = false;
			licenseCheckRequestType = LicenseManagerResponseEventType.CHECK_USER_LICENSE;
		}

		public CheckLicenseThread(List<String> featureList, LicenseManagerResponseEventType licenseCheckRequestType) {
			this.featureList = featureList; 
			this.licenseCheckRequestType = licenseCheckRequestType;
			licenseCheckComplete = false;
			licenseCheckAvailable = false;
		}

		@Override
		public void run() {
			
			transactionID = checkLicenseStatus(featureList, licenseCheckRequestType);
			
			while (!licenseCheckComplete) {
				try {
					sleep(200);
				} catch (InterruptedException e1) {
				}
			}
		}
		
		public void canTerminate() {
			licenseCheckComplete = true;
		}

		
		public boolean isLicenseCheckAvailable() {
			return licenseCheckAvailable;
		}

		
		public LicenseInfo.LicenseStatus getFailureStatus() {
			LicenseInfo.LicenseStatus baseLicenseStatus = null;
									
			if (licensedFeatures == null) {
				return LicenseInfo.LicenseStatus.NOT_LICENSED;
			} else {
				Iterator<String> iter = featureList.iterator();
				while (iter.hasNext()) {
					String featureName = iter.next();
					LicenseInfo licenseInfo = licensedFeatures.get(featureName);
					if (licenseInfo == null) {
						return LicenseInfo.LicenseStatus.NOT_LICENSED;
					} else {
						LicenseInfo.LicenseStatus licenseStatus = licenseInfo.getLicenseStatus();
						if (licenseStatus != LicenseInfo.LicenseStatus.LICENSED) {
							baseLicenseStatus = licenseStatus;
							break;
						}
					}
				}
				if (baseLicenseStatus == null) {
					return LicenseInfo.LicenseStatus.LICENSED;						
				} else {
					return baseLicenseStatus;
				}
			}
		}
			
		@Override
		public void userActivated(LicenseManagerActivateEvent responseEvent) {
			
		}

		@Override
		public void userAuthenticated(LicenseManagerAuthenticationEvent responseEvent) {
		}
		
		@Override
		public void userDeactivated(LicenseManagerDeactivateEvent responseEvent) {
			
			
		}

		public void userReactivated(LicenseManagerReactivateEvent responseEvent) {
			
		}
		
		@Override
		public void licenseFeatureChecked(LicenseManagerCheckLicenseEvent responseEvent) {
			if (transactionID.compareTo(responseEvent.getTransactionID()) != 0) {
				getLogger().logError(LicensingResUtil.getString("IDS_ERROR_INVALID_TRANSACTIONID_RECEIVED"));
			}
			licensedFeatures = responseEvent.getLicensedFeatures();
			licenseCheckAvailable = true;
			synchronized(this){
	            this.notify();
	        }
		}

		@Override
		public void productUpdateAvailable(LicenseManagerProductUpdateEvent responseEvent) {
		}
	}

	public enum LicenseCheckState {
		BASE_VALID_SERVER_REACHABLE,
		VALID_SERVER_UNREACHABLE_OFFLINE_VALID,
		INVALID_SERVER_REACHABLE_AUTHENTICATION_FAILED,
		INVALID_SERVER_UNREACHABLE_MUST_AUTHENTICATE,
		INVALID_SERVER_UNREACHABLE_OFFLINE_EXPIRED
	}

	/**
	 * Result of getLicenseOnlineState. Only the two VALID values let
	 * LicenseCheckResults.canRunBase succeed.
	 */
	public enum LicenseOnlineState {
		VALID_SERVER_REACHABLE,
		VALID_SERVER_UNREACHABLE_OFFLINE_OK,
		INVALID_SERVER_UNREACHABLE_MUST_AUTHENTICATE,
		INVALID_SERVER_UNREACHABLE_OFFLINE_EXPIRED
	}
	
	public enum AuthenticationAndBaseLicenseState {
		AUTHENTICATION_SUCESS,
		AUTHENTICATION_FAILURE,
		SWITCH_ID,
		RETRY
	}
	
	/**
	 * Buttons offered by error dialogs and the choice returned. From Swing, only EXIT, RETRY and
	 * SWITCH_USER can come back.
	 */
	public enum ErrorDlgButtonOption {
		EXIT,
		CANCEL,
		CLOSE,
		CONTINUE,
		SWITCH_USER,
		RETRY,
		YES,
		NO
	}
	
	/**
	 * Outcome of performLicenseCheckAdvanced, which the application queries for the base product
	 * and each option.
	 */
	class LicenseCheckResults {
		
		LicenseOnlineState mLicenseOnlineState;
		LicenseBaseOptionsResults mLicenseBaseOptionResults;
		boolean mRequiredAuthentication;
		boolean mSuccessfullAuthentication;
			
		/**
		 * True only when the online state is valid and base results exist with a valid base; if
		 * authentication was required, it must also have succeeded. OFFLINE_OK with a stored valid
		 * base gives true, while a reachable server with no credentials in silent mode gives
		 * false.
		 */
		boolean canRunBase() {
			boolean canRun = false;
			if (isValidOnlineState(mLicenseOnlineState)) {
				if (mRequiredAuthentication) {
					if (mSuccessfullAuthentication && (mLicenseBaseOptionResults != null)) {
						canRun = mLicenseBaseOptionResults.isBaseValidLicense();
					} else {
						canRun = false;
					}
				} else if (mLicenseBaseOptionResults != null) {
					canRun = mLicenseBaseOptionResults.isBaseValidLicense();
				}
			}
			return canRun;
		}
		
		/**
		 * Returns false as soon as one option maps to false; an empty map and null values count as
		 * valid. Base results must be set before calling.
		 */
		public boolean areAllOptionsValid() {
			HashMap<String, Boolean> map = mLicenseBaseOptionResults.getOptionFeaturesMap();
			boolean allValid = true;
			
			Iterator<String> iter = map.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				Boolean value = map.get(key);
				if (value != null && !value) {
					allValid = false;
					break;
				}
			}
			return allValid;
		}
		
		/**
		 * An option missing from the map counts as invalid.
		 */
		public boolean isOptionValid(String optionName) {
			Boolean optionValue = mLicenseBaseOptionResults.getOptionFeaturesMap().get(optionName);
			if (optionValue == null || !optionValue) {
				return false;
			} else {
				return true;
			}
		}

		public void requiredAuthentication(boolean requiredAuthentication) {
			this.mRequiredAuthentication = requiredAuthentication;			
		}
		
		public void setSuccessfullAuthentication(boolean successfullAuthentication) {
			this.mSuccessfullAuthentication = successfullAuthentication;
		}
		
		public boolean isSuccessfullAuthentication() {
			return mSuccessfullAuthentication;
		}

		public void setLicenseOnlineState(LicenseOnlineState licenseOnlineState) {
			mLicenseOnlineState = licenseOnlineState;
		}
		public LicenseOnlineState getLicenseOnlineState() {
			return mLicenseOnlineState;
		}
		public LicenseBaseOptionsResults getLicenseBaseOptionsResults() {
			return mLicenseBaseOptionResults;
		}
		public void setLicenseBaseOptionsResults(LicenseBaseOptionsResults licenseBaseOptionResults) {
			mLicenseBaseOptionResults = licenseBaseOptionResults;
		}
		/**
		 * Marks authentication as required, so canRunBase then also needs the copied success flag.
		 */
		public void copyAuthenticationResults(AuthenticateResults authenticationResults) {
			requiredAuthentication(true);
			setSuccessfullAuthentication(authenticationResults.isSuccessfullAuthenticationAndActivation());
			setLicenseBaseOptionsResults(authenticationResults.getLicenseBaseOptionsResults());
		}

	}
	
	class PrivateLicenseCheckResults extends LicenseCheckResults {
		ErrorDlgButtonOption mErrorDlgButtonOption;

		PrivateLicenseCheckResults() {
			super();
		}

		public void setErrorDlgButtonOption(ErrorDlgButtonOption response) {
			mErrorDlgButtonOption = response;
		}

		public ErrorDlgButtonOption getErrorDlgButtonOption() {
			return mErrorDlgButtonOption;
		}

	}

	/**
	 * Starts with a new base result that is invalid and has no options, so a failed or cancelled
	 * sign-in reports an invalid base.
	 */
	class AuthenticateResults {
		LicenseBaseOptionsResults mLicenseBaseOptionsResults;
		boolean mSuccessfullAuthenticationAndActivation;
		

		
		AuthenticateResults() {
			mLicenseBaseOptionsResults = new LicenseBaseOptionsResults();
			mSuccessfullAuthenticationAndActivation = false;
		}
		public boolean isSuccessfullAuthenticationAndActivation() {
			return mSuccessfullAuthenticationAndActivation;
		}
		public void setSuccessfullAuthenticationAndActivations(boolean successfullAuthenticationAndActivation) {
			mSuccessfullAuthenticationAndActivation = successfullAuthenticationAndActivation;
		}
		public LicenseBaseOptionsResults getLicenseBaseOptionsResults() {
			return mLicenseBaseOptionsResults;
		}
		public void setLicenseBaseOptionsResults(LicenseBaseOptionsResults licenseBaseOptionResults) {
			mLicenseBaseOptionsResults = licenseBaseOptionResults;
		}
		public void addToOptionFeaturesMap(String optionName, boolean b) {
			mLicenseBaseOptionsResults.addToOptionFeaturesMap(optionName, b);
		}
		public void setBaseValidLicense(boolean valid) {
			mLicenseBaseOptionsResults.setBaseValidActivatedLicense(valid);
		}
	}
	
	class PrivateAuthenticateResults extends AuthenticateResults{
		ErrorDlgButtonOption mErrorDlgButtonOption;

		PrivateAuthenticateResults() {
			super();
		}
		
		public void setErrorDlgButtonOption(ErrorDlgButtonOption response) {
			mErrorDlgButtonOption = response;
		}

		public ErrorDlgButtonOption getErrorDlgButtonOption() {
			return mErrorDlgButtonOption;
		}

	}
	
	/**
	 * Base validity plus a map from option feature name to the flag its producer computed. It
	 * starts invalid and empty.
	 */
	class LicenseBaseOptionsResults {	
		boolean mBaseValidLicense;
		HashMap<String, Boolean> mOptionFeaturesMap;
		
		LicenseBaseOptionsResults() {
			mBaseValidLicense = false;
			mOptionFeaturesMap = new HashMap<String, Boolean>();
		}

		
		public boolean isBaseValidLicense() {
			return mBaseValidLicense;
		}
		
		public void setBaseValidActivatedLicense(boolean baseValidLicense) {
			mBaseValidLicense = baseValidLicense;
		}
		
		public HashMap<String, Boolean> getOptionFeaturesMap() {
			return mOptionFeaturesMap;
		}
		
		public void addToOptionFeaturesMap(String optionName, boolean b) {
			mOptionFeaturesMap.put(optionName, b);
		}
	}

	/**
	 * Adds the dialog button and the deactivation flag that performFeatureStateCheck uses to steer
	 * performLicenseCheckAdvanced.
	 */
	class PrivateLicenseBaseOptionsResults extends LicenseBaseOptionsResults {
		ErrorDlgButtonOption mErrorDlgButtonOption;	
		private boolean mLicenseDeactivated;
		private boolean mForceReauthentication;

		PrivateLicenseBaseOptionsResults() {
			super();
			mLicenseDeactivated = false;
			mForceReauthentication = false;
		}

		public void setErrorDlgButtonOption(ErrorDlgButtonOption response) {
			mErrorDlgButtonOption = response;
		}

		public ErrorDlgButtonOption getErrorDlgButtonOption() {
			return mErrorDlgButtonOption;
		}

		public boolean isLicenseDeactivated() {
			return mLicenseDeactivated;
		}
		
		public void setLicenseDeactivated(boolean licenseDeactivated) {
			mLicenseDeactivated = licenseDeactivated;
		}
		
		public void setForceReauthentication(boolean forceReauthentication) {
			mForceReauthentication = forceReauthentication;
		}

		public boolean isForceReauthentication() {
			return mForceReauthentication;
		}
	}
	
	
	/**
	 * Thread class that asks the license server whether a product update is available
	 *
	 */
	public class CheckProductUpdateThread extends Thread implements LicenseManagerEventListener {
		/**
		 * Sender and listener for one update check. run builds the checkForUpdates request with
		 * its own transaction ID, sends it to the unauthenticated URL, then polls every 200 ms
		 * until canTerminate. The caller waits on this object for productUpdateAvailable.
		 */
		private String partNumber;
		private PlatformType operatingSystem;
		private String language;
		private String currentBuildVersion;
		private ProductUpdateInfo updateInfo;
		private String transactionID;
		private boolean updateCompleted;
		private boolean updateAvailable;
		
		public CheckProductUpdateThread(String partNumber, PlatformType os, String language, String currentBuildVersion) {
			this.partNumber = partNumber; 
			this.operatingSystem = os;
			this.language = language;
			this.currentBuildVersion = currentBuildVersion;
			updateCompleted = false;
			updateAvailable = false;
			updateInfo = null;
		}

		@Override
		public void run() {
			JSONObject jsonObj = new JSONObject();

			jsonObj.put(LIC_API_VERSION_ID, LIC_API_VERSION);
			jsonObj.put(LIC_REQUEST_TYPE, LIC_RESPONSETYPE_CHECKUPDATES);
			
			jsonObj.put(LIC_PART_NUMBER, partNumber);
			jsonObj.put(LIC_OPERATING_SYSTEM, ProductUpdateInfo.convertPlatformTypeToString(operatingSystem));
			jsonObj.put(LIC_LANGUAGE, language);
			
			jsonObj.put(LIC_CURRENT_PRODUCT_VERSION, currentBuildVersion);
						
			transactionID = generateTransactionID();
			jsonObj.put(LIC_TRANSACTION_ID, transactionID);

			getLogger().logTrace(String.format(LicensingResUtil.getString("IDS_TRACE_SENDING_JSON"), jsonObj.toString()));

			String urlStr = licenseServerUnauthURL;
			getLogger().logTrace("CheckProductUpdateThread sending request="+jsonObj.toString()+" to "+urlStr);
			LoadURLParams loadUrlParams = new LoadURLParams(urlStr, jsonObj.toString(),MIMETYPE_JSON);
			
			if (mUseExternalBrowser) {
				//
				IExternalBrowser.HttpMsgResponse response = mExternalBrowser.postJson(urlStr, jsonObj.toString());
				getLogger().logTrace("call CheckProductUpdateThread to external browser here url="+urlStr + "  JSON="+jsonObj.toString());
				if (response != null) {
					getLogger().logTrace("   response JSON="+((response.getJsonObject() == null) ? "null" : response.getJsonObject().toString()));
					processReceivedJSONMsg(response.getJsonObject());
				}
			} else if (browser != null) {
				browser.loadURL(loadUrlParams);
			} else {
				// No browser to handle it
				getLogger().logTrace("Browser has not been initialized for run");
			}
			
			while (!updateCompleted) {
				try {
					sleep(200);
				} catch (InterruptedException e1) {
				}
			}
		}
		
		public void canTerminate() {
			updateCompleted = true;
		}

		
		public boolean isUpdateAvailable() {
				return updateAvailable;
		}

		
		@Override
		public void userActivated(LicenseManagerActivateEvent responseEvent) {
		}

		@Override
		public void userAuthenticated(LicenseManagerAuthenticationEvent responseEvent) {
		}
		
		@Override
		public void userDeactivated(LicenseManagerDeactivateEvent responseEvent) {		
		}

		@Override
		public void licenseFeatureChecked(LicenseManagerCheckLicenseEvent responseEvent) {
		}
		
		/**
		 * Records the info and wakes the waiter without comparing transaction IDs, so any update
		 * response completes a pending check.
		 */
		@Override
		public void productUpdateAvailable(LicenseManagerProductUpdateEvent responseEvent) {
			updateInfo = responseEvent.getProductUpdateInfo();
			updateAvailable = true;
			synchronized(this){
	            this.notify();
	        }
		}
		
		public ProductUpdateInfo getUpdateInfo() {
			return updateInfo;
		}
	}
	
		//===============================
		// Timer Classes
		//
	class LicValidatorTimer extends Timer {
			/**
			 * Counts the ticks whose online state was valid.
			 */
			int nCount = 0;
		LicValidatorTimer() {
			// The delay serves as both the first delay and the repeat period, ten minutes. The
			// listener is added afterwards because the superclass receives null.
			super(10 * 60 * 1000, null);
			addActionListener(new TimerActionListener());
		}
		
	    class TimerActionListener implements ActionListener {
	    	public TimerActionListener() {}
	    	
	    	public void actionPerformed(java.awt.event.ActionEvent e) {
	    		// every 10 minutes check the online state; an invalid state triggers the time tampering callback
	    		LicenseOnlineState licOnlineState = getLicenseOnlineState(false);
				if (!isValidOnlineState(licOnlineState)) {
					// Requires activateTimeTamperingTimer to have set the callback; it runs on the
					// event dispatch thread.
					mTimeTamperingCallback.processTimeTampered();
				} else {
					nCount++;	
				}
	    	}
	    }
	}
	
	//
	// Time Tampering Timer Classes
	//===============================
	
	
	public interface TimeTamperingCallback {
	    /**
	     * Implemented by the application and called from the timer's tick when the periodic online
	     * check returns an invalid state.
	     */
	    public void processTimeTampered();
	}


	// structure that represents the credentials received from the server.
	//
	private class CredentialsInfo {
		HashMap<String, LicenseInfo> mLicensedFeaturesMap; 
		String mLoginID = null;
		String mUniqueID = null;
		String mTransactionID;
		
		Date mOfflineExpiryDate;
		Date mCurrentDate;
		Boolean mIsTrialLicense;
		
		public CredentialsInfo(String loginID, String uniqueID, String transactionID, Date currentDate, Date offlineExpiryDate, Boolean isTrialLicense, HashMap<String, LicenseInfo> licensedFeatureMap) {
			mTransactionID = transactionID;
			mUniqueID = uniqueID;
			mLoginID = loginID;
			mLicensedFeaturesMap = licensedFeatureMap;
			mCurrentDate = currentDate;
			mOfflineExpiryDate = offlineExpiryDate;
			mIsTrialLicense = isTrialLicense;
		}
		
		public HashMap<String, LicenseInfo> getLicensedFeaturesMap() {
			return mLicensedFeaturesMap;
		}
		
		public String getLoginID() {
			return mLoginID;
		}
		
		public String getUniqueID() {
			return mUniqueID;
		}
		
		public String getTransactionID() {
			return mTransactionID;
		}

		
		public Date getOfflineExpiryDate() {
			return mOfflineExpiryDate;
		}

		public Date getCurrentDate() {
			return mCurrentDate;
		}
		
		public Boolean getIsTrialLicense() {
			return mIsTrialLicense;
		}

	}
	
	////////////////////////////////////////////////////////////////////
	// MISC. PRIVATE MEMBER VARIABLES
	////////////////////////////////////////////////////////////////////

	
	private String partialJsonParseString = "";

	// Record the timestamp of the last network connection check
	private Date onlineCheckTimestamp = null;
	
	private boolean onlineStatus = true; // The initial status is always ONLINE.
	
	/**
	 * Filled by determineClientIDs; an empty clientId_machineID means the identity has not been
	 * determined yet.
	 */
	private String clientId_computerName = "";
	private String clientId_hostName = "";
	private String clientId_computerHostName = "";
	private String clientId_os = "";
	private String clientId_osName = "";
	private String clientId_machineID = "";

	/**
	 * Set by each license check and reused as the owner of the update dialogs.
	 */
	private Component parentFrameOrDialog;

	/**
	 * Shared by all instances and read by createActivateRequest and checkLicenseStatus. It is null
	 * until determineClientIDs or buildMachineObject runs.
	 */
	public static JSONObject machineObject = null;
	
	/**
	 * Embedded browser used for every request when no external browser is set. It is null after
	 * shutdown or when creation failed, and requests are then only traced.
	 */
	private Browser browser;
	
	////////////////////////////////////////////////////////////////////
	// END - MISC. PRIVATE MEMBER VARIABLES
	////////////////////////////////////////////////////////////////////
	

	private static LicenseLogger logger = new NullLogger(); 
	private String productName;
	private String marketPlaceName;
	private static int mApplicationTypeId = 1;
	/**
	 * Static, so the most recently constructed instance sets the browser mode for all, while
	 * mExternalBrowser is kept per instance.
	 */
	private static boolean mUseExternalBrowser = false;
	private IExternalBrowser mExternalBrowser = null;
	private static String productVersion = ""; 

	private IBMIdLoginDialog loginDialog; //Use a single instance of the login dialog
	private HashSet<LicenseManagerEventListener> licenseManagerResponseListeners;

	/**
	 * Root preferences node for this product; the credentials and the saved time live in child
	 * nodes.
	 */
	private Preferences productRootPrefs;

	private InstallationHandler installationHandler = null;
	private String alternativeDownloadURL = null;

	/**
	 * Directory holding one copy of the encrypted last-seen time; null when it could not be
	 * created.
	 */
	File tempLicDir;
	File tempDir;

	/**
	 * How long getLicenseStatus, getExpiryDate, performFeatureStateCheck and getProductUpdateInfo
	 * wait for a reply before treating the server as silent.
	 */
	private static final long LICENSE_SERVER_RESPONSE_TIMEOUT = 45 * 1000; // Milliseconds

	/**
	 * Set by the constructor from the production, development or environment-supplied base URL;
	 * the two endpoint URLs are derived from it.
	 */
	private static String licenseBaseURL = "";
	private static String mLicenseServerURL = "";
	private static String licenseServerUnauthURL = "";
	
	private static String licenseProductionBaseURL = "https://license-server.example/licsrv";
	private static String licenseDevBaseURL = "https://license-server.example/licsrvstage";
	/**
	 * On macOS, three directories above application.home; otherwise application.home itself, each
	 * with a trailing separator. If application.home is unset, the text begins with null.
	 */
	private static final String INSTALL_DEFAULT_PATH = OSInfo.getOSType() == OSInfo.OSType.MAC ? System.getProperty("application.home") + System.getProperty("file.separator") +  ".." + System.getProperty("file.separator") +  ".." + System.getProperty("file.separator") +  ".." + System.getProperty("file.separator") : System.getProperty("application.home") + System.getProperty("file.separator");

	private static final String ENV_SPSS_FORCE_AUTHENTICATION = "SPSS_FORCE_AUTHENTICATION";
	
	/**
	 * Section and entry read from the default settings ini by isAutoUpdateEnabled.
	 */
	private static final String DEFAULT_SETTING = "Settings";
	private static final String AUTO_UPDATE = "STATS_AUTO_UPDATE";
	private static boolean autoUpdateInitialized = false;
	private static boolean autoUpdateEnabled = false;

	/**
	 * Static and set by the constructor. It makes hasInternetConnection report offline and allows
	 * offline days for trial licenses.
	 */
	private static boolean mForceOffline = false;


	static int numCalls = 0;

	// the acceptable time difference in milliseconds for time tampering
	private static final long TWO_HOURS_IN_MILLISECONDS = 2 * 60 * 60 * 1000;

	// Date Format for time stamps.
	private String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private String mActivationTransactionID = "";
	
	/**
	 * Created by activateTimeTamperingTimer and stopped and cleared by
	 * deactivateTimeTamperingTimer.
	 */
	LicValidatorTimer mLicValidatorTimer;
	TimeTamperingCallback mTimeTamperingCallback;
	
	
	////////////////////////////////////////////////////////////////////
	// ENUMERATIONS
	////////////////////////////////////////////////////////////////////
	//
	// These enum values specify severity of the alert dialog.
	//
	public enum AlertSeverityEnum
	{
	    //
	    Info,
	    Warning,
	    Error
	};


	
	/**
	 * POSTs requestString as JSON to strUrl with HTTP basic authentication. The base64 user name
	 * and password are decoded and re-encoded together as user:password.
	 */
	public static class CloudantConnector {
		
		
		
		/**
		 * Returns false if any step throws, true otherwise. The response body is read but not
		 * returned, and a non-2xx reply surfaces as an IOException from getInputStream, giving
		 * false.
		 */
		public static boolean postJSONToRepository(String strUrl, String requestString, String encodedUserName, String encodedPassword) {
			
			boolean retValue = true;
			
			try {
				URL url = new URL(strUrl);
				
				HttpURLConnection connection = null;
				
				try {
					connection = (HttpURLConnection) url.openConnection();
					try {
						// user name and password are passed base64-encoded
						final String websiteUserName = new String(Base64.decodeBase64(encodedUserName.getBytes()));
						final String websiteUserPassword = new String(Base64.decodeBase64(encodedPassword.getBytes()));
						final String userNameAndPassword = "" + websiteUserName + ":" + websiteUserPassword + "";
						final String authString = new String(Base64.encodeBase64(userNameAndPassword.getBytes()));
						
						connection.setRequestMethod("POST"); //$NON-NLS-1$
						connection.setDoOutput(true);
						connection.setDoInput(true);
						connection.setUseCaches(false);
						connection.setAllowUserInteraction(false);
						connection.setRequestProperty( "Content-Type", "application/json");
						connection.setRequestProperty("Authorization", "Basic " + authString);
					} catch(ProtocolException pe) {
						pe.printStackTrace();
						retValue = false;
					}
					
					// getOutputStream sends the request headers, so the method and properties must
					// be set before this call.
					OutputStream out = connection.getOutputStream();
					try {
						OutputStreamWriter wr = new OutputStreamWriter(out);
						wr.write(requestString);
						wr.flush();
						wr.close();
					} catch(IOException ioe) {
						ioe.printStackTrace();
						retValue = false;
					} finally {
						if(out != null) {
							out.close();
						}
					}
					
					// Reading the input stream waits for the server's reply; the connection is
					// disconnected in the finally block whatever happens.
					InputStream in = connection.getInputStream();
					BufferedReader reader = null;
					String response = null;
					try {
						reader = new BufferedReader(new InputStreamReader(in));
						String str;
						while ((str = reader.readLine()) != null) {
							response = response + str;
						}
						
						reader.close();
					}
					catch(IOException ioe) {
						ioe.printStackTrace();
						retValue = false;
					} finally {
						if (in != null) {
							in.close();
						}
					}
					
				} catch(IOException e) {
					e.printStackTrace();
					retValue = false;
				} finally {
					if(connection != null) {
						connection.disconnect();
					}
				}
			}
			catch(MalformedURLException e) {
				e.printStackTrace();
				retValue = false;
			}		
			
			return retValue;
		}
	}

}
