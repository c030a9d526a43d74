package com.ibm.spss.common.licensing.util;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * 
 * Encrypts text into printable text and back
 *
 */
public class PassEncrypt
{
	private static final String DEFAULT_KEY = "cdrlicrdc.PassEncrypt";
	private static final String CIPHER = "AES/ECB/PKCS5Padding";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	//
	// METHOD NAME: 	encryptString
	// DESCRIPTION: 	Encrypts the text with the given key, or the class's own key when
	//					the key is empty, and returns it as printable Base64 text
	//
	public String encryptString(String text, String key)
	{
		try
		{
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey((key == null || key.isEmpty()) ? DEFAULT_KEY : key));
			return Base64.encodeBase64String(cipher.doFinal(text.getBytes(UTF8)));
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	//
	// METHOD NAME: 	decryptPrintableString
	// DESCRIPTION: 	Decrypts printable text made by encryptString with the class's own key;
	//					returns an empty array for text that it did not make
	//
	public byte[] decryptPrintableString(byte[] printable)
	{
		try
		{
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, secretKey(DEFAULT_KEY));
			return cipher.doFinal(Base64.decodeBase64(printable));
		}
		catch (GeneralSecurityException e)
		{
			return new byte[0];
		}
	}

	private static SecretKeySpec secretKey(String key) throws GeneralSecurityException
	{
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF8));
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}
}
