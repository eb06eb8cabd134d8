package com.talveno.jsf.services.protocoltunnel.handlers;

import com.talveno.jsf.services.protocoltunnel.versions.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Collects a GET request's packets; toString gives them as URL-safe Base64, the cookie value the
 * server decodes.
 */
public class HttpOutputStream extends ByteArrayOutputStream
{
	public String toString()
	{
		return Base64.encodeBytes(toByteArray(), Base64.URL_SAFE);
	}
}
