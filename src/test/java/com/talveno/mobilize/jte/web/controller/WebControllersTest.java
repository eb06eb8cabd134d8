package com.talveno.mobilize.jte.web.controller;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.talveno.mobilize.jte.model.Registration;
import com.talveno.mobilize.jte.web.RegistrationOnlyValidator;
import com.talveno.mobilize.jte.web.WebTestSupport;
import com.talveno.mobilize.jte.web.service.impl.RegistrationServiceImpl;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The controllers through the web app's own dispatcher-servlet.xml, with the local-disk
 * registration service as their parent context.
 */
public class WebControllersTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private MockMvc mvc;

	@Before
	public void setUp() throws Exception {
		WebTestSupport.emptyRegistrationDir();
		mvc = mvc(new File("src/main/webapp"));
	}

	private static MockMvc mvc(File webapp) {
		AnnotationConfigApplicationContext root = new AnnotationConfigApplicationContext(RegistrationServiceImpl.class,
				RegistrationOnlyValidator.class);
		File dispatcherXml = new File("src/main/webapp/WEB-INF/dispatcher-servlet.xml");
		XmlWebApplicationContext context = new XmlWebApplicationContext();
		context.setParent(root);
		context.setServletContext(new MockServletContext("file:" + webapp.getAbsolutePath()));
		context.setConfigLocation("file:" + dispatcherXml.getAbsolutePath());
		context.refresh();
		return MockMvcBuilders.webAppContextSetup(context).build();
	}

	@Test
	public void registrationPostIsWrittenRedirectedAndShown() throws Exception {
		MockHttpSession session = new MockHttpSession();
		mvc.perform(post("/registration").session(session).param("username", "alice").param("channelId", "7")
				.param("channelName", "News").param("providerUrl", "https://provider.test"))
				.andExpect(status().isFound()).andExpect(redirectedUrl("registration/action/welcome"));

		Registration written = Registration.importRegistrationFromXmlString(
				FileUtils.readFileToString(WebTestSupport.onlyRegistrationFile(), "UTF-8"));
		assertEquals("News", written.getChannelName());
		assertTrue(WebTestSupport.onlyRegistrationFile().getName().startsWith("alice_7_"));

		mvc.perform(get("/registration/action/welcome").session(session).header("User-Agent", "Mozilla/5.0 (Macintosh)"))
				.andExpect(view().name("RegistrationPage")).andExpect(model().attribute("action", "welcome"))
				.andExpect(model().attribute("osDependentResourceSuffix", "mac"))
				.andExpect(model().attribute("registration", session.getAttribute("registration")))
				.andExpect(forwardedUrl("/WEB-INF/jsp/RegistrationPage.jsp"));
	}

	@Test
	public void registrationPageForOthersIsWindows() throws Exception {
		mvc.perform(get("/registration").param("channelName", "News"))
				.andExpect(view().name("RegistrationPage")).andExpect(model().attribute("osDependentResourceSuffix", "win"))
				.andExpect(model().attributeExists("buildNumber"));
	}

	@Test
	public void subscriptionPostIsWritten() throws Exception {
		mvc.perform(post("/subscription").param("username", "bob").param("channelId", "3"))
				.andExpect(status().isOk()).andExpect(content().string(""));
		assertTrue(WebTestSupport.onlyRegistrationFile().getName().startsWith("bob_3_"));
	}

	@Test
	public void installerByUserAgentAndSessionRegistrationWritten() throws Exception {
		MockHttpSession session = new MockHttpSession();
		Registration registration = new Registration();
		registration.setFirstName("Al");
		registration.setLastName("Smith");
		registration.setEmail("al@example.com");
		registration.setOrganization("Acme");
		session.setAttribute("registration", registration);
		mvc.perform(post("/installerDownload").session(session).header("User-Agent", "Mozilla/5.0 (Macintosh; Mac OS X)"))
				.andExpect(header().string("Content-Disposition", "attachment; filename=\"TalvenoDesktopClient.dmg\""))
				.andExpect(content().bytes(FileUtils.readFileToByteArray(new File("src/main/webapp/installer/TalvenoDesktopClient.dmg"))));
		assertTrue(WebTestSupport.onlyRegistrationFile().exists());

		WebTestSupport.emptyRegistrationDir();
		mvc.perform(post("/installerDownload").header("User-Agent", "Mozilla/5.0 (Windows NT 10.0)"))
				.andExpect(header().string("Content-Disposition", "attachment; filename=\"TalvenoDesktopClient.exe\""));
		assertEquals(0, WebTestSupport.REGISTRATION_DIR.list().length);
	}

	@Test
	public void missingInstallerShowsTheErrorView() throws Exception {
		mvc(temp.getRoot()).perform(post("/installerDownload"))
				.andExpect(view().name("DownloaderIframeError")).andExpect(model().attributeExists("exception"));
	}

	@Test
	public void validateAppPassesOnTheShippedInstallers() throws Exception {
		mvc.perform(get("/validateApp")).andExpect(status().isOk()).andExpect(content().string(""));
	}

	@Test
	public void validateAppNamesWhatIsMissing() throws Exception {
		File installer = temp.newFolder("installer");
		File info = new File(installer, "desktop-client-info.xml");
		FileUtils.writeStringToFile(info, "<talveno-desktop-client><version><windows><file>a.exe</file></windows>"
				+ "</version></talveno-desktop-client>", "UTF-8");
		MockMvc temporary = mvc(temp.getRoot());
		temporary.perform(get("/validateApp")).andExpect(content().string(
				"java.lang.Exception\nno value found for xpath expression /talveno-desktop-client/version/macosx/file/text()"));

		FileUtils.writeStringToFile(info, "<talveno-desktop-client><version><windows><file>a.exe</file></windows>"
				+ "<macosx><file>a.dmg</file></macosx></version></talveno-desktop-client>", "UTF-8");
		FileUtils.writeStringToFile(new File(installer, "a.exe"), "x", "UTF-8");
		temporary.perform(get("/validateApp")).andExpect(content().string(startsWith("java.io.FileNotFoundException\n")))
				.andExpect(content().string(containsString("a.exe.md5")));
	}

	@Test
	public void javascriptViews() throws Exception {
		mvc.perform(get("/js/messages.js").param("namespace", "My.texts"))
				.andExpect(view().name("/js/messages")).andExpect(model().attribute("namespace", "My.texts"))
				.andExpect(model().attribute("messages", containsString("\"email.invalidEmailAddress\":\"")));
		mvc.perform(get("/js/init.js")).andExpect(view().name("/js/init"))
				.andExpect(model().attribute("MAX_EMAIL_LENGTH", 254));
		mvc.perform(get("/downloader")).andExpect(view().name("DownloaderIframe"));
	}
}
