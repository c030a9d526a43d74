/*
 * Checks that PassEncrypt turns a timestamp into text that no longer shows its year, that
 * decryptPrintableString gives the timestamp back, and that text it did not encrypt gives an empty
 * array instead of an exception.
 */
package com.ibm.spss.common.licensing.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

// The saved times that the time-tamper check compares are kept with PassEncrypt
public class PassEncryptTest
{
	@Test
	public void savedTimeComesBackAndForeignTextGivesNothing()
	{
		PassEncrypt passEncrypt = new PassEncrypt();
		String encrypted = passEncrypt.encryptString("2026-12-17 19:06:33", "");
		assertFalse(encrypted.contains("2026"));
		assertEquals("2026-12-17 19:06:33", new String(passEncrypt.decryptPrintableString(encrypted.getBytes(StandardCharsets.US_ASCII)), StandardCharsets.UTF_8));
		assertEquals(0, passEncrypt.decryptPrintableString("2026-12-17 19:06:33".getBytes(StandardCharsets.US_ASCII)).length);
	}
}
