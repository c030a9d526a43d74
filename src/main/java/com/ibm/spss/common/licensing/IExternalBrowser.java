package com.ibm.spss.common.licensing;

import com.ibm.json.java.JSONObject;

import java.util.List;

public interface IExternalBrowser
{
	public class HttpMsgResponse
	{
		private int			mStatus = 0;
		private JSONObject 	mJsonObject = null;
		private String 		mURL = "";
		private String 		mMimeType = "";
		private String 		mCharSet = "";
		
		public HttpMsgResponse(int status, JSONObject jsonObject, String URL, String mimeType, String charSet)
		{
			mStatus = status;
			mJsonObject = jsonObject;
			mURL = URL;
			mMimeType = mimeType;
			mCharSet = charSet;
		}
		
		public JSONObject getJsonObject()
		{
			return mJsonObject;
		}
		
		public String getURL()
		{
			return mURL;
		}

		public String getMimeType()
		{
			return mMimeType;
		}

		public String getCharSet()
		{
			return mCharSet;
		}
		
		public int getStatus()
		{
			return mStatus;
		}
	}
	
	//
	// called to authenticate with a license server
	//
	HttpMsgResponse authenticate(String jwt, List<String> features);

	/*
	 * Given a JSON object, post it on the server.
	 */
	HttpMsgResponse postJson(String URL, String jsonPayload);

	/*
	 * Given message parameters, display a simple alert box to the user
	 */
	LicenseManager.ErrorDlgButtonOption alertUserWithError(String title, String mainMessage, String detailsMessage, String linkURL, String[] supportingInfo,
			LicenseManager.AlertSeverityEnum severity, LicenseManager.ErrorDlgButtonOption[] options);
}
