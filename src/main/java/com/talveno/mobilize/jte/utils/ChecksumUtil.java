package com.talveno.mobilize.jte.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * MD5 checksums of files, as lower-case hex.
 */
public class ChecksumUtil {

	public static String generateChecksumForFilepath(String filepath) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream input = new FileInputStream(filepath);
		try {
			byte[] buffer = new byte[16 * 1024];
			int read;
			while ((read = input.read(buffer)) != -1) {
				digest.update(buffer, 0, read);
			}
		} finally {
			input.close();
		}
		return String.format("%032x", new BigInteger(1, digest.digest()));
	}
}
