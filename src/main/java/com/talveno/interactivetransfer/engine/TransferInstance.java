package com.talveno.interactivetransfer.engine;

import java.net.URL;

/**
 * The target a transfer runs against.
 */
public class TransferInstance {

	private final URL url;

	public TransferInstance(URL url) {
		this.url = url;
	}

	public URL getUrl() {
		return url;
	}
}
