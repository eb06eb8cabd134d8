package com.talveno;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DDSApiTest {

	private static final String CERT_A = "-----BEGIN CERTIFICATE-----\nMIIBAa==\n-----END CERTIFICATE-----\n";
	private static final String CERT_B = "-----BEGIN CERTIFICATE-----\nMIIBAb==\n-----END CERTIFICATE-----\n";
	private static final String KEY = "-----BEGIN PRIVATE KEY-----\nMIIEvQ==\n-----END PRIVATE KEY-----\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// the build puts the stand-in library in the folder ddsapi beside the classes folder
	private static String libraryDir() throws Exception {
		File classes = new File(DDSApi.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		return new File(classes.getParentFile(), "ddsapi").getPath();
	}

	@BeforeClass
	public static void load() throws Exception {
		DDSApi.bootStrapLinuxFromPath(libraryDir());
	}

	private void write(String name, String text) throws IOException {
		FileWriter w = new FileWriter(new File(folder.getRoot(), name));
		w.write(text);
		w.close();
	}

	@Test
	public void bootStrapLinuxFromPathWithAndWithoutTrailingSlash() throws Exception {
		DDSApi.bootStrapLinuxFromPath(libraryDir());
		DDSApi.bootStrapLinuxFromPath(libraryDir() + "/");
		assertTrue(DDSApi.terminate());
	}

	@Test
	public void hostNameIsThisMachines() throws Exception {
		assertEquals(InetAddress.getLocalHost().getHostName(), DDSApi.getlocalhostname());
	}

	@Test
	public void logFileIsWritten() throws Exception {
		File log = new File(folder.getRoot(), "dds.log");
		assertFalse(DDSApi.openJniLogFile(new File(folder.getRoot(), "none/dds.log").getPath()));
		assertTrue(DDSApi.openJniLogFile(log.getPath()));
		String host = DDSApi.getlocalhostname();
		assertTrue(DDSApi.closeJniLogFile());
		assertFalse(DDSApi.closeJniLogFile());
		assertTrue(FileUtils.readFileToString(log, "UTF-8").contains("getlocalhostname " + host + "\n"));
	}

	@Test
	public void certificateArraysFollowThePemFiles() throws Exception {
		write("local.pem", CERT_A + KEY + CERT_B);
		try {
			assertEquals(0, DDSApi.getLocalCertChain().length);
			System.setProperty("ddsapi.certdir", folder.getRoot().getPath());
			assertArrayEquals(new String[] { CERT_A, CERT_B }, DDSApi.getLocalCertChain());
			assertEquals(0, DDSApi.getTrustedCACert().length);
			write("trusted.pem", CERT_B);
			assertArrayEquals(new String[] { CERT_B }, DDSApi.getTrustedCACert());
		} finally {
			System.clearProperty("ddsapi.certdir");
		}
	}
}
