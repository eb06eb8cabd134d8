/*
 * Plain settings object for authentication retries. It holds an on/off setting, a pending flag,
 * and the interval and attempt count, which are kept as strings rather than numbers.
 */
package com.talveno.mobilize.jte.service;

public class AuthRetryConfiguration {

	public enum AuthRetrySetting {
		NO_AUTH_RETRY,
		ENABLE_AUTH_RETRY
	}
	
	/**
	 * Retries start disabled and not pending until a setter changes them.
	 */
	protected AuthRetrySetting authRetrySetting = AuthRetrySetting.NO_AUTH_RETRY;
	protected boolean authRetriesPending = false;
	
	/**
	 * Both values default to null and are held as text, so callers must parse them before using
	 * them as numbers.
	 */
	protected String retryInterval = null;
	protected String retryAttepts = null;

	public AuthRetrySetting getAuthRetrySetting() {
		return authRetrySetting;
	}

	public void setAuthRetrySetting(AuthRetrySetting authRetrySetting) {
		this.authRetrySetting = authRetrySetting;
	}

	public String getRetryInterval() {
		return retryInterval;
	}

	public void setRetryInterval(String retryInterval) {
		this.retryInterval = retryInterval;
	}

	public String getRetryAttepts() {
		return retryAttepts;
	}

	public void setRetryAttepts(String retryAttepts) {
		this.retryAttepts = retryAttepts;
	}
	
	public boolean isAuthRetriesPending() {
		return authRetriesPending;
	}

	public void setAuthRetriesPending(boolean authRetriesPending) {
		this.authRetriesPending = authRetriesPending;
	}

	@Override
	public String toString() {
		return "ProxyConfiguration [proxySetting=" + authRetrySetting + ", proxySetting=" + authRetrySetting + "]";
	}
	
	
}
