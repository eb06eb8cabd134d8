package com.talveno.mobilize.jte.web.tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class RemoteAddrAndMethodFilterTest {

	/** Runs one request through the filter set up as web.xml does; returns the response. */
	private static MockHttpServletResponse filter(String method, String remoteAddr, MockFilterChain chain) throws Exception {
		MockFilterConfig config = new MockFilterConfig();
		config.addInitParameter("Allow-Request-Method", "POST");
		config.addInitParameter("Allow-Remote-Address", "127.0.0.1");
		RemoteAddrAndMethodFilter filter = new RemoteAddrAndMethodFilter();
		filter.init(config);
		MockHttpServletRequest request = new MockHttpServletRequest(method, "/registration");
		request.setRemoteAddr(remoteAddr);
		MockHttpServletResponse response = new MockHttpServletResponse();
		filter.doFilter(request, response, chain);
		return response;
	}

	@Test
	public void getFromElsewhereIsRefused() throws Exception {
		MockFilterChain chain = new MockFilterChain();
		assertEquals(405, filter("GET", "192.0.2.9", chain).getStatus());
		assertNull(chain.getRequest());
	}

	@Test
	public void eitherParameterLetsARequestThrough() throws Exception {
		MockFilterChain local = new MockFilterChain();
		assertEquals(200, filter("GET", "127.0.0.1", local).getStatus());
		assertNotNull(local.getRequest());
		MockFilterChain posted = new MockFilterChain();
		assertEquals(200, filter("POST", "192.0.2.9", posted).getStatus());
		assertNotNull(posted.getRequest());
	}
}
