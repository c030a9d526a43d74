/*
 * Hosts an embedded browser for sign-in against the license server and listens for license manager
 * events. userAuthenticated records the user's ID, switches to a blank card and posts an
 * activation request tagged with a new transaction ID. userActivated and licenseFeatureChecked
 * store the returned feature map and hide the dialog. isFeatureLicensed and getLicenseStatus read
 * that map, so they give false or UNKNOWN until one of those events has arrived.
 */
package com.ibm.spss.common.licensing.ui.dialogs;

import com.ibm.json.java.JSONObject;
import com.ibm.spss.common.licensing.LicenseInfo;
import com.ibm.spss.common.licensing.LicenseManager;
import com.ibm.spss.common.licensing.event.LicenseManagerActivateEvent;
import com.ibm.spss.common.licensing.event.LicenseManagerAuthenticationEvent;
import com.ibm.spss.common.licensing.event.LicenseManagerCheckLicenseEvent;
import com.ibm.spss.common.licensing.event.LicenseManagerDeactivateEvent;
import com.ibm.spss.common.licensing.event.LicenseManagerEventListener;
import com.ibm.spss.common.licensing.event.LicenseManagerProductUpdateEvent;
import com.ibm.spss.common.licensing.event.LicenseManagerReactivateEvent;
import com.ibm.spss.common.licensing.resources.LicensingResUtil;
import com.spss.uitools.help.BrowserLaunch;
import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.Cookie;
import com.teamdev.jxbrowser.chromium.LoadURLParams;
import com.teamdev.jxbrowser.chromium.LoggerProvider;
import com.teamdev.jxbrowser.chromium.PopupContainer;
import com.teamdev.jxbrowser.chromium.PopupHandler;
import com.teamdev.jxbrowser.chromium.PopupParams;
import com.teamdev.jxbrowser.chromium.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JDialog;
import javax.swing.JPanel;

public class IBMIdLoginDialog extends JDialog implements LicenseManagerEventListener
{
	private Browser browser;
	private boolean authenticated = false;	
	private String ibmid = "";
	private String IUI = "";
	private List<String> featureList;
	private String transactionID;
	private HashMap<String,LicenseInfo> licensedFeaturesMap = null;
	CardLayout mCardLayout;
	public static final String MAIN_PAGE = "MAIN_PAGE";
	public static final String BLANK_PAGE = "BLANK_PAGE";
	JPanel mCardLayoutPanel;
	
	public IBMIdLoginDialog(Dialog parent, String title, Browser browser, List<String> featureList)
	{
		this(parent, title, null, browser, featureList);
	}
	
	public IBMIdLoginDialog(Frame parent, String title, Browser browser, List<String> featureList)
	{
		this(parent, title, null, browser, featureList);
	}

	/**
	 * A null or empty url falls back to the license server URL; the dialog starts non-modal, but
	 * initializeComponents sets document modality.
	 */
	public IBMIdLoginDialog(Dialog parent, String title, String url, Browser browser, List<String> featureList)
	{
		super(parent,title,false);

		this.browser = browser;
		this.featureList = featureList;
		if((url==null)||(url.length()==0))
		{
			url = LicenseManager.getLicenseServerURL();
		}
		initializeComponents(url);
	}
	
	public IBMIdLoginDialog(Frame parent, String title, String url, Browser browser, List<String> featureList)
	{
		super(parent,title,false);

		this.browser = browser;
		this.featureList = featureList;
		if((url==null)||(url.length()==0))
		{
			url = LicenseManager.getLicenseServerURL();
		}
		initializeComponents(url);
	}	
		
	public Browser getBrowser()
	{
		return this.browser;
	}
	
	/**
	 * Cookies are deleted before the page loads, so no earlier session's cookies are sent; the
	 * browser view and a white blank panel share a card layout, and the browser view is shown
	 * first.
	 */
	protected void initializeComponents(String url)
	{
		setModalityType(ModalityType.DOCUMENT_MODAL);
		addPopupHandler();
		clearCache();
			
		BrowserView browserView = new BrowserView(browser);
		mCardLayout = new CardLayout();
		mCardLayoutPanel = new JPanel(mCardLayout);
		mCardLayoutPanel.add(browserView,MAIN_PAGE);
		JPanel blankPanel = new JPanel();
		blankPanel.setBackground(Color.white);
		mCardLayoutPanel.add(blankPanel,BLANK_PAGE);
		mCardLayout.show(mCardLayoutPanel, MAIN_PAGE);
		add(mCardLayoutPanel,BorderLayout.CENTER);
		setSize(800,600);
		setLocationRelativeTo(null);
		browser.loadURL(url);
	}
	
	public void clearCache()
	{
		if ( browser != null ) {
			browser.getCookieStorage().getAllCookies();
			browser.getCookieStorage().deleteAll();
		}
	}
	
	/**
	 * A fresh transaction ID is stored before sending, so the event handlers can compare the
	 * reply's ID against it. The JSON request text and LicenseManager.MIMETYPE_JSON are passed
	 * through LoadURLParams, and the result arrives through the listener callbacks rather than as
	 * a return value.
	 */
	private void doAuthUserLicenseCheck(List<String> featureList)
	{
		transactionID = LicenseManager.generateTransactionID();
		JSONObject activateMsg = LicenseManager.createActivateRequest(transactionID,featureList);
		LicenseManager.getLogger().logTrace(String.format(LicensingResUtil.getString("IDS_TRACE_SENDING_JSON"),activateMsg.toString()));

		LoadURLParams loadURLParams = new LoadURLParams(LicenseManager.getLicenseServerURL(),activateMsg.toString(),LicenseManager.MIMETYPE_JSON);
		browser.loadURL(loadURLParams);
	}

	/**
	 * Only cookies for the license server URL are returned, and only those set since clearCache
	 * ran in initializeComponents.
	 */
	public List<Cookie> getStoredCookies()
	{
		return browser.getCookieStorage().getAllCookies(LicenseManager.getLicenseServerURL());
	}
	
	private void addPopupHandler()
	{
		// Pages that open a popup have its URL opened through BrowserLaunch instead, and the
		// handler returns no popup container.
		browser.setPopupHandler(new PopupHandler() 
		{
		    @Override
		    public PopupContainer handlePopup(final PopupParams params) 
		    {
		    	BrowserLaunch.getBrowserLaunch().openURL(params.getURL());
		        return null;
		    }
		});
	}
	
	public boolean isAuthenticated()
	{
		return authenticated;
	}

	public String getIBMId()
	{
		return ibmid;
	}

	public String getIUI()
	{
		return IUI;
	}
	/**
	 * Used to toggle JxBrowser logging
	 * @param enable true to turn on logging, false to turn off logging
	 */
	public static void enableLogging(boolean enable) {
		LoggerProvider.setLevel(enable ? Level.ALL : Level.OFF);
	}

	@Override
	public void userActivated(LicenseManagerActivateEvent ae)
	{
		// transactionID is assigned only in doAuthUserLicenseCheck, so an activation request must
		// have been sent before this event arrives; a mismatch is logged but the features are
		// still accepted.
		if(transactionID.compareTo(ae.getTransactionID())!=0)
			LicenseManager.getLogger().logError(LicensingResUtil.getString("IDS_ERROR_INVALID_TRANSACTIONID_RECEIVED"));
		licensedFeaturesMap = ae.getLicensedFeatures();
		setVisible(false);
	}

	@Override
	public void userDeactivated(LicenseManagerDeactivateEvent ae)
	{
		
	}

	public void userReactivated(LicenseManagerReactivateEvent ae)
	{
		
	}
	
	@Override
	public void userAuthenticated(LicenseManagerAuthenticationEvent ae)
	{
		ibmid = ae.getIBMId();
		IUI = ae.getIUI();
		authenticated = true;
		// perform an activation call to get the licensed features
		mCardLayout.show(mCardLayoutPanel, BLANK_PAGE);
		doAuthUserLicenseCheck(featureList);
	}
		
	@Override
	public void licenseFeatureChecked(LicenseManagerCheckLicenseEvent le)
	{
		// A transaction ID mismatch is ignored here, and the dialog is marked authenticated even
		// without a userAuthenticated event, in which case getIBMId and getIUI stay empty strings.
		if(transactionID.compareTo(le.getTransactionID())!=0)
		{
			
		}
		authenticated = true;
		licensedFeaturesMap = le.getLicensedFeatures();
		setVisible(false);
	}

	@Override
	public void productUpdateAvailable(LicenseManagerProductUpdateEvent ufe)
	{
		
	}
	
	/**
	 * Returns false both when no feature map has arrived yet and when the feature is absent from
	 * it.
	 */
	public boolean isFeatureLicensed(String feature)
	{
		if(licensedFeaturesMap==null)
			return false;
		LicenseInfo li = licensedFeaturesMap.get(feature);
		if(li==null)
			return false;
		else
			return li.isLicensed();
	}
	
	/**
	 * Mirrors isFeatureLicensed, reporting UNKNOWN instead of false for a missing map or feature.
	 */
	public LicenseInfo.LicenseStatus getLicenseStatus(String feature)
	{
		if(licensedFeaturesMap==null)
			return LicenseInfo.LicenseStatus.UNKNOWN;
		LicenseInfo li = licensedFeaturesMap.get(feature);
		if(li==null)
			return LicenseInfo.LicenseStatus.UNKNOWN;
		return li.getLicenseStatus();
	}

}
