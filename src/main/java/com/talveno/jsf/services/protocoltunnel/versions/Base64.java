package com.talveno.jsf.services.protocoltunnel.versions;

import java.io.IOException;

/**
 * Base64 for the cookie payload. Options are bit flags: URL_SAFE picks the '-' and '_' alphabet;
 * other bits (the server decodes with 24, URL_SAFE plus a line-breaking flag) change nothing here,
 * as this class never breaks lines.
 */
public class Base64
{
	public static final int URL_SAFE = 16;

	public static String encodeBytes(byte[] source, int options)
	{
		java.util.Base64.Encoder encoder = ((options & URL_SAFE) != 0) ? java.util.Base64.getUrlEncoder() : java.util.Base64.getEncoder();
		return encoder.encodeToString(source);
	}

	public static byte[] decode(String text, int options) throws IOException
	{
		java.util.Base64.Decoder decoder = ((options & URL_SAFE) != 0) ? java.util.Base64.getUrlDecoder() : java.util.Base64.getDecoder();
		try
		{
			return decoder.decode(text.trim());
		}
		catch (IllegalArgumentException e)
		{
			throw new IOException("Bad Base64 payload: " + e.getMessage());
		}
	}
}
