package com.talveno.mobilize.jte.web;

import java.net.ServerSocket;
import java.net.URI;

import org.elasticmq.rest.sqs.SQSRestServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

/**
 * Loopback SQS (ElasticMQ) and S3 (S3Proxy over an in-memory store) for the S3SAVE mode, for its
 * tests and by hand:
 * mvn exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.talveno.mobilize.jte.web.LoopbackAws -Dexec.args="9324 9000"
 * (the S3 keys are the system properties AWS_ACCESS_KEY_ID and AWS_SECRET_KEY the web app reads).
 */
public final class LoopbackAws {

	private LoopbackAws() {
	}

	public static SQSRestServer startSqs(int port) {
		quietLogging();
		SQSRestServer server = SQSRestServerBuilder.withInterface("127.0.0.1").withPort(port).start();
		server.waitUntilStarted();
		return server;
	}

	public static S3Proxy startS3(int port, String identity, String credential) throws Exception {
		quietLogging();
		S3Proxy s3 = S3Proxy.builder()
				.blobStore(ContextBuilder.newBuilder("transient").credentials("loopback", "loopback")
						.build(BlobStoreContext.class).getBlobStore())
				.endpoint(URI.create("http://127.0.0.1:" + port))
				.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, identity, credential).build();
		s3.start();
		return s3;
	}

	public static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		try {
			return socket.getLocalPort();
		} finally {
			socket.close();
		}
	}

	private static void quietLogging() {
		((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.WARN);
	}

	public static void main(String[] args) throws Exception {
		String identity = System.getProperty("AWS_ACCESS_KEY_ID");
		String credential = System.getProperty("AWS_SECRET_KEY");
		if (args.length != 2 || identity == null || credential == null) {
			System.err.println("usage: -DAWS_ACCESS_KEY_ID=.. -DAWS_SECRET_KEY=.. LoopbackAws SQS_PORT S3_PORT");
			System.exit(2);
		}
		startSqs(Integer.parseInt(args[0]));
		startS3(Integer.parseInt(args[1]), identity, credential);
		System.out.println("SQS_ENDPOINT=http://127.0.0.1:" + args[0] + " S3_ENDPOINT=http://127.0.0.1:" + args[1]);
		Thread.currentThread().join();
	}
}
