/*
 * Contract for the HTTPS client. It opens connections, optionally with username and password, adds
 * certificates to the trust store, and sends API requests whose responses come back as maps of
 * name to object. It also builds the URL of each server endpoint from a subscription, a provider
 * or a transfer.
 */
package com.talveno.mobilize.jte.service;

import com.talveno.mobilize.jte.model.Provider;
import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.model.Transfer;

import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public interface HttpsService {
	HttpsURLConnection connect(String serverURL) throws Exception;
	
	/**
	 * The requiresAuth flag is passed alongside the credentials, so a caller can supply a username
	 * and password while still saying whether authentication applies.
	 */
	HttpsURLConnection connect(String serverURL, String username, String password, boolean requiresAuth) throws Exception;

	void init() throws Exception;

	public void addCertificatesToTrustStore(List<Certificate> certificates) throws Exception;

	/**
	 * Takes an already opened connection, such as one returned by connect. This overload carries
	 * requestPostFields as text, and the overload below takes only the connection.
	 */
	Map<String, Object> sendApiRequest(final HttpsURLConnection urlConnection,
			final String requestPostFields) throws Exception;
	
	Map<String, Object> sendApiRequest(final HttpsURLConnection urlConnection) throws Exception;

	/**
	 * The URL builders below return the address as a string; opening it is a separate call to
	 * connect.
	 */
	String getApiVersionUrl(final Subscription subscription);

	String getApiVersionUrl(Provider provider);

	String getIsLicensedUrl(Provider provider, int i);

	String getCreatePackageUrl(final Subscription subscription);
	
	String getStartPackageDeliveryUrl(final Subscription subscription, Transfer transfer);
	
	String getChannelsTreeUrl(final Subscription subscription);

	String getCanUserSendPackagesUrl(final Subscription subscription);

	String getCanUserReceievePackagesUrl(final Subscription subscription);

	String getJteDownloadConfigUrl(final Subscription subscription, Transfer transfer);

	String getJteUploadConfigUrl(final Subscription subscription, Transfer transfer);

	String getPackageDownloadSuccessUrl(final Subscription subscription, Transfer transfer);

	String getPackageDownloadCancelledUrl(final Subscription subscription, Transfer transfer);

	String getPackageDownloadFailedUrl(final Subscription subscription, Transfer transfer);

	String getFeedUrl(final Subscription subscription);

	String getDeliveryStatusUrl(final Subscription subscription, Transfer transfer);
	
}
