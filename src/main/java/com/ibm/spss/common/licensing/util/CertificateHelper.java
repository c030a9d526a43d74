package com.ibm.spss.common.licensing.util;

import com.ibm.json.java.JSONObject;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Base64;

/**
 * 
 * Checks the certificate that the license server puts in its responses: a Base64
 * SHA256withRSA signature over the JSON text of the message without its certificate,
 * with the keys of every object sorted.
 *
 */
public class CertificateHelper
{
	private static final String CERTIFICATE = "certificate";

	// The license server's public key for API version 1
	private static final String PUBLIC_KEY_V1 =
			"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApgulxec/T1KD29N+JCNP920Y7TWkE4I9IxoQBBOvnXhLCHhIRQnbogGP4uGNCh8Zrmeu9h/aFh1oM6JNSpoWc92bD4EDjlBrMGQa5VgD5EfItlreyDLGonwQnFxDwLjUUy5WefbeUPmZSELAgv7YkPQRYYe7T+0xh00xIqkAucCPZWKkrDHyVUPbXHiOVimUqJ/bKm+lE1+L9tksCEy4IViEedzqS/fy3RN3RIMopWEffDB4avsmWp0fySFKWIa9WcvTy676mItvd4N23FLYSoxcRtPdrgvvBqsAYFlcV11+LP1wyMH2TJ2A2X3xr5hipPUwTS5Yx/fx0WZ5buPRZwIDAQAB";

	private int apiVersion;

	public CertificateHelper(int apiVersion)
	{
		this.apiVersion = apiVersion;
	}

	//
	// METHOD NAME: 	isCertificateValid
	// DESCRIPTION: 	Returns true when the certificate of the message is the license
	//					server's signature of the rest of the message
	//
	public boolean isCertificateValid(JSONObject jsonMessage)
	{
		Object certificate = jsonMessage.get(CERTIFICATE);
		if ((apiVersion != 1) || !(certificate instanceof String))
			return false;
		try
		{
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decodeBase64(PUBLIC_KEY_V1)));
			Map<Object, Object> signedContent = new TreeMap<Object, Object>(jsonMessage);
			signedContent.remove(CERTIFICATE);
			StringBuilder text = new StringBuilder();
			appendCanonical(text, signedContent);

			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initVerify(publicKey);
			signature.update(text.toString().getBytes(Charset.forName("UTF-8")));
			return signature.verify(Base64.decodeBase64((String) certificate));
		}
		catch (GeneralSecurityException e)
		{
			return false;
		}
	}

	// Writes a value as JSON text with the keys of every object sorted
	private static void appendCanonical(StringBuilder text, Object value)
	{
		if (value instanceof Map)
		{
			text.append('{');
			String separator = "";
			for (Map.Entry<?, ?> entry : new TreeMap<Object, Object>((Map<?, ?>) value).entrySet())
			{
				text.append(separator);
				appendCanonical(text, String.valueOf(entry.getKey()));
				text.append(':');
				appendCanonical(text, entry.getValue());
				separator = ",";
			}
			text.append('}');
		}
		else if (value instanceof List)
		{
			text.append('[');
			String separator = "";
			for (Object item : (List<?>) value)
			{
				text.append(separator);
				appendCanonical(text, item);
				separator = ",";
			}
			text.append(']');
		}
		else if (value instanceof String)
		{
			text.append('"');
			for (char c : ((String) value).toCharArray())
			{
				if (c == '"' || c == '\\')
					text.append('\\').append(c);
				else if (c < 0x20)
					text.append(String.format("\\u%04x", (int) c));
				else
					text.append(c);
			}
			text.append('"');
		}
		else
		{
			text.append(String.valueOf(value));
		}
	}
}
