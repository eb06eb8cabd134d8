/*
 * Stores each registration as an XML object in an S3 bucket. initialize must run first: it settles
 * bucketName, builds the s3 client from system-property credentials, optionally redirects it to
 * another endpoint, and makes sure the bucket exists. persistRegistration then reads both fields.
 * It serializes the registration, builds a key from a date folder and a random file name, uploads
 * the text through uploadToS3, and returns the key.
 */
package com.talveno.mobilize.jte.web.service.impl.registration;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.talveno.mobilize.jte.model.Registration;
import com.talveno.mobilize.jte.web.service.impl.registration.exception.RegistrationPersistenceInitializationException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class RegistrationS3Persistence extends RegistrationPersistenceBase {
	
	protected String bucketName = "registration-data";
	/**
	 * Name of the system property read by getRootBucketName; a non-empty value replaces the
	 * default bucket name.
	 */
	protected static String BUCKETPARAM = "PARAM2";
	/**
	 * System property with the S3 endpoint URL (buckets then go in the path); the SDK's own when unset.
	 */
	protected static String ENDPOINTPARAM = "S3_ENDPOINT";
	/**
	 * Null until initialize runs, so uploadToS3, createRootBucket and persistRegistration depend
	 * on initialize having succeeded.
	 */
	protected AmazonS3 s3;
	
	public RegistrationS3Persistence() {
	}
	
	@Override
	public void initialize () throws RegistrationPersistenceInitializationException {		
		try {
			// Allow the Param 2 to override the bucket
			bucketName = getRootBucketName ();
			
			
			AWSCredentials myCredentials = getSecurityCredentials();			
			s3 = new AmazonS3Client(myCredentials);
			String endpoint = System.getProperty(ENDPOINTPARAM);
			// An empty property counts as unset and leaves the client on its default endpoint.
			if ((endpoint != null) && (endpoint.length() > 0)) {
				s3.setEndpoint(endpoint);
				s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
			}
			
			// Create a single bucket if it doesn't exist
			createRootBucket(bucketName);
			
		} catch(Exception exception) {
			// The original exception is logged here because only its message is carried into the
			// checked exception.
			logger.error("Failure to initialize Amazon S3 Persistence", exception);
			throw new RegistrationPersistenceInitializationException(exception.getMessage());
		}
	}
	
	protected AWSCredentials getSecurityCredentials () {
		AWSCredentials myCredentials = new BasicAWSCredentials(System.getProperty("AWS_ACCESS_KEY_ID"),
				   												System.getProperty("AWS_SECRET_KEY"));
		
		return myCredentials;
	}
	
	protected String getXmlName () {
		// A random UUID per call keeps keys from colliding within the same date folder.
		String xmlName = UUID.randomUUID() + ".xml";		
		return xmlName;
	}
	
	protected void createRootBucket (String bucketName) throws AmazonClientException {
		// Only create if it doesn't exist
		if (!s3.doesBucketExist(bucketName)) {
			logger.debug("Create Root Bucket - " + bucketName);
			s3.createBucket(bucketName);
		}
	}	

	protected String getFolderName () {
		
		Date now = new Date();
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
		// uses the JVM default time zone, so the folder follows the server's local date.
		SimpleDateFormat dateformatYYYYMMDD = new SimpleDateFormat("yyyy-MM-dd");		
		return(new String(dateformatYYYYMMDD.format(now)));
		
	}
	
	protected void uploadToS3(String bucketName, String keyName, String data) {
		byte[] byteArray = data.getBytes(StandardCharsets.UTF_8);
		ByteArrayInputStream xmlStream = new ByteArrayInputStream(byteArray);
		
		// Create meta data		
		ObjectMetadata xmlMetadata = new ObjectMetadata();
		// The length is set up front so the client knows the body size and need not buffer the
		// stream to find it.
		xmlMetadata.setContentLength((long) byteArray.length);
		
		PutObjectRequest request = new PutObjectRequest(bucketName, keyName, xmlStream, xmlMetadata);	
		s3.putObject(request);
	}
	
	@Override
	public String persistRegistration(Registration registration) throws Exception {
		try {
			
			String xmlData = Registration.exportRegistrationToXmlString(registration);
			// The key has the form "<yyyy-MM-dd>/<uuid>.xml", so objects are grouped by upload
			// day.
			String keyName = getFolderName() + "/" + getXmlName();
			
			if (logger.isDebugEnabled()) {
				logger.debug("Write to S3 - " + bucketName + "/" + keyName);
			}
			
			uploadToS3(bucketName, keyName, xmlData);
			
			return keyName;
		} catch(AmazonClientException e) {
			// Only client failures are logged before being rethrown; an exception from the XML
			// export propagates unlogged.
			logger.error("Failure to persist registration data",e);
			throw e;
		}
	}
	
	@Override
	public String getDescription () {
		return "File XML Storage to Amazon S3";
	}
	
	protected String getRootBucketName () {
		// Allow the Param 2 to override the bucket
		String value = System.getProperty(BUCKETPARAM);
		// A non-empty property wins; otherwise the current field value is kept, which is
		// "registration-data" unless it was changed before initialize.
		if ((value != null) && (value.length() > 0)) {
			return value;
		}
		return this.bucketName;
	}
}
