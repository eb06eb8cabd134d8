package com.talveno.mobilize.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DDSCryptTest {

	@Test
	public void scrambledPasswordComesBackWithItsKeyOnly() {
		DDSCrypt crypt = new DDSCrypt();
		String plain = "s3cret pässword, longer than one block";
		String stored = crypt.encryptWrapper("alice", plain);

		// the form the client stores: two letters a..p / k..z per byte, whole 16 byte blocks
		assertTrue(stored, stored.matches("([a-p][k-z])+"));
		assertEquals(0, stored.length() % 32);
		assertNotEquals(plain, stored);

		assertEquals(plain, crypt.decryptWrapper("alice", stored));
		assertEquals(plain, crypt.decryptWrapper(" alice ", stored));
		assertNotEquals(plain, crypt.decryptWrapper("bob", stored));
	}
}
