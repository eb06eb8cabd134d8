/*
 * Holds the server URL, credentials, API version and licence flag of one provider connection. It
 * is either filled by setters after the empty constructor or copied from a Subscription.
 */
package com.talveno.mobilize.jte.model;

/**
 * Minimal class holding the provider connection details of a subscription
 *
 */
public class Provider {
	String mxServerUrl;
	String username;
	String password;
	String apiVersion;
	/**
	 * Starts true and neither constructor changes it, so only setIsLicensed can clear it.
	 */
	boolean isLicensed = true;

    public Provider () {
	}

	/**
	 * Reads the four values once, so later changes to the subscription are not seen here. A null
	 * subscription throws NullPointerException.
	 */
	public Provider(Subscription subscription) {
		this.mxServerUrl = subscription.getMxServerURL();
		this.username = subscription.getUsername();
		this.password = subscription.getPassword();
		this.apiVersion = subscription.getApiVersion();
	}

	public String getUsername() {
		return this.username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getMxServerUrl() {
		return mxServerUrl;
	}

	public void setMxServerUrl(String mxServerUrl) {
		this.mxServerUrl = mxServerUrl;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public boolean getIsLicensed() { return isLicensed; }

	public void setIsLicensed(boolean isLicensed) { this.isLicensed = isLicensed; }
}
