package com.talveno.mobilize.jte.web.service.impl.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.talveno.mobilize.jte.model.Registration;
import com.talveno.mobilize.jte.web.LoopbackAws;
import com.talveno.mobilize.jte.web.service.impl.registration.exception.RegistrationQueueInitializationException;
import com.talveno.mobilize.jte.web.service.impl.RegistrationServiceImpl;
import com.talveno.mobilize.jte.web.service.impl.SaveRegistrationServiceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.elasticmq.rest.sqs.SQSRestServer;
import org.gaul.s3proxy.S3Proxy;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** S3SAVE mode against loopback SQS and S3: post service, poll service and S3 store as the web app runs them. */
public class S3SaveTest {

	private static final String[] SETTINGS = { "PARAM1", "PARAM2", "PARAM3", "SQS_ENDPOINT", "S3_ENDPOINT",
			"AWS_ACCESS_KEY_ID", "AWS_SECRET_KEY" };

	private static SQSRestServer sqsServer;
	private static S3Proxy s3Server;
	private static AmazonSQS sqs;
	private static AmazonS3 s3;

	private final List<RegistrationQueueAmazonSQS> started = new ArrayList<RegistrationQueueAmazonSQS>();
	private final String queueName = "registrations-" + System.nanoTime();

	@BeforeClass
	public static void startServers() throws Exception {
		int sqsPort = LoopbackAws.freePort();
		int s3Port = LoopbackAws.freePort();
		sqsServer = LoopbackAws.startSqs(sqsPort);
		s3Server = LoopbackAws.startS3(s3Port, "test-key", "test-secret");
		AWSStaticCredentialsProvider credentials = new AWSStaticCredentialsProvider(new BasicAWSCredentials("test-key", "test-secret"));
		sqs = AmazonSQSClientBuilder.standard().withCredentials(credentials)
				.withEndpointConfiguration(new EndpointConfiguration("http://127.0.0.1:" + sqsPort, "us-east-1")).build();
		s3 = AmazonS3ClientBuilder.standard().withCredentials(credentials).withPathStyleAccessEnabled(true)
				.withEndpointConfiguration(new EndpointConfiguration("http://127.0.0.1:" + s3Port, "us-east-1")).build();
		System.setProperty("SQS_ENDPOINT", "http://127.0.0.1:" + sqsPort);
		System.setProperty("S3_ENDPOINT", "http://127.0.0.1:" + s3Port);
		System.setProperty("AWS_ACCESS_KEY_ID", "test-key");
		System.setProperty("AWS_SECRET_KEY", "test-secret");
		System.setProperty("PARAM1", "S3SAVE");
		System.setProperty("PARAM2", "registration-test");
	}

	@AfterClass
	public static void stopServers() throws Exception {
		for (String setting : SETTINGS) {
			System.clearProperty(setting);
		}
		if (s3Server != null) {
			s3Server.stop();
		}
		if (sqsServer != null) {
			sqsServer.stopAndWait();
		}
	}

	@After
	public void stopThreads() throws Exception {
		for (RegistrationQueueAmazonSQS queue : started) {
			queue.runThread = false;
			queue.queueThread.interrupt();
			queue.queueThread.join(10000);
		}
	}

	/** The poll service, keeping its poll so the test can stop it. */
	private SaveRegistrationServiceImpl pollService() {
		return new SaveRegistrationServiceImpl() {
			@Override
			protected RegistrationQueueSQSPoll getRegistrationQueuePoll() {
				RegistrationQueueSQSPoll poll = new RegistrationQueueSQSPoll();
				started.add(poll);
				return poll;
			}
		};
	}

	private Map<String, String> counts() {
		String url = sqs.getQueueUrl(queueName).getQueueUrl();
		return sqs.getQueueAttributes(url, Arrays.asList("ApproximateNumberOfMessages", "ApproximateNumberOfMessagesNotVisible"))
				.getAttributes();
	}

	private static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.met()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	private interface Condition {
		boolean met() throws Exception;
	}

	@Test
	public void postedRegistrationEndsInTheBucketAndLeavesTheQueueEmpty() throws Exception {
		System.setProperty("PARAM3", queueName);
		RegistrationServiceImpl postService = new RegistrationServiceImpl() {
			@Override
			protected RegistrationQueueFactory getFactory() {
				return new RegistrationQueueFactory() {
					@Override
					protected void initializeQueueInstance(RegistrationQueuePostSQS queue) throws RegistrationQueueInitializationException {
						started.add(queue);
						super.initializeQueueInstance(queue);
					}
				};
			}
		};
		postService.initializeService();
		Registration registration = new Registration();
		registration.setUsername("alice");
		registration.setChannelId(7L);
		registration.setEmail("alice@example.com");
		postService.persistRegisteration(registration);
		waitFor("the message in SQS", new Condition() {
			public boolean met() {
				return "1".equals(counts().get("ApproximateNumberOfMessages"));
			}
		});

		pollService().initializeService();
		waitFor("the object in S3", new Condition() {
			public boolean met() {
				return s3.doesBucketExistV2("registration-test") && !s3.listObjects("registration-test").getObjectSummaries().isEmpty();
			}
		});
		waitFor("an empty queue", new Condition() {
			public boolean met() {
				Map<String, String> counts = counts();
				return "0".equals(counts.get("ApproximateNumberOfMessages")) && "0".equals(counts.get("ApproximateNumberOfMessagesNotVisible"));
			}
		});
		List<S3ObjectSummary> objects = s3.listObjects("registration-test").getObjectSummaries();
		assertEquals(1, objects.size());
		Registration stored = Registration.importRegistrationFromXmlString(s3.getObjectAsString("registration-test", objects.get(0).getKey()));
		assertEquals(registration.toString(), stored.toString());
	}

	@Test
	public void pollStartingFirstCreatesTheQueue() throws Exception {
		System.setProperty("PARAM3", queueName);
		pollService().initializeService();
		boolean listed = false;
		for (String url : sqs.listQueues().getQueueUrls()) {
			listed |= url.endsWith("/" + queueName);
		}
		assertTrue(listed);
	}
}
