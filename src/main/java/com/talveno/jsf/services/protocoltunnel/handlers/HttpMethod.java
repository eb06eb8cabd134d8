package com.talveno.jsf.services.protocoltunnel.handlers;

/**
 * How a request carries its packets: GET in a cookie, POST in the body.
 */
public enum HttpMethod
{
	GET, POST
}
