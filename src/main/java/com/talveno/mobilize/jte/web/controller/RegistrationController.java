package com.talveno.mobilize.jte.web.controller;

import com.talveno.mobilize.jte.model.Registration;
import com.talveno.mobilize.jte.web.service.RegistrationService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.support.ServletContextResource;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.support.RequestContextUtils;
import org.springframework.web.servlet.view.RedirectView;
import org.w3c.dom.Document;

/**
 * Controller POST for registration and GET for registration page and subsequent action pages
 * 
 * 
 */
@Controller("registrationController")
public class RegistrationController {
	protected static final Log logger = LogFactory.getLog(RegistrationController.class);
	/**
	 * Set lazily by the first /validateApp request. getServletContextResource builds every
	 * resource from this field, so lookups only work after that assignment.
	 */
	protected ServletContext servletContext = null;
	/**
	 * Installer files and their descriptor are looked up under this directory in the web
	 * application, e.g. installer/desktop-client-info.xml.
	 */
	protected static final String RELATIVE_INSTALLER_DIR_NAME = "installer";
	protected static final String DESKTOP_CLIENT_INFO_XML_NAME = "desktop-client-info.xml";

	@Autowired
    protected RegistrationService registerService;
	
	/**
	 * Handles Registration Data Retrieval from MX Registration Screen
	 * 
	 * @param request
	 * @param registration - Populated from MX Registration Page On Submit POST
	 * 
	 * @return Model And View (Redirect to the Registration Welcome Page)
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/registration")
	public ModelAndView handleRegistrationPostFromMediaExchange(HttpServletRequest request, @ModelAttribute Registration registration) {
		logger.debug("received registration post request from MX, registration:"+(registration != null ? registration.toString() : ""));
		// save registration for later use and display
		HttpSession session = request.getSession();
		// Stored before queuing so the redirected welcome page can read it back from the session
		// even if queuing fails, because persistRegistrationData only logs failures.
		session.setAttribute("registration", registration);

		// Queue the registration data
		persistRegistrationData(registration);
		
		// Relative redirect that the browser resolves against the /registration URL, giving
		// /registration/action/welcome, which handleRegistrationAction serves.
		return new ModelAndView(new RedirectView("registration/action/welcome"));
	}
	

	/**
	 * Handles Subscription Data from MX
	 * 
	 * @param request
	 * @param registration - Populated from MX Subscription screen
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/subscription")
	@ResponseBody
	public void handleSubscriptionPostFromMediaExchange(HttpServletRequest request, @ModelAttribute Registration registration) {
		logger.debug("received subscription post request from MX, registration:"+(registration != null ? registration.toString() : ""));
		
		// Queue the registration data
		persistRegistrationData(registration);
		
		return;
	}
	
	/**
	 * Handles Registration Data Retrieval from MX Registration Screen
	 * 
	 * @param request
	 * @param registration - Populated from MX
	 * @return Model And View (New Registration Welcome Page)
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/registration")
	public ModelAndView handleGetFromMediaExchange(HttpServletRequest request, @ModelAttribute Registration registration) {
		logger.debug("received get request from MX, registration:"+(registration != null ? registration.toString() : ""));
		return getRegistrationModelAndView(request, registration, "welcome", "");
	}

	/**
	 * handles the welcome page and all actions available on it
	 * 
	 * @param request
	 * @param action
	 * @return
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/registration/action/{action}")
	public ModelAndView handleRegistrationAction(HttpServletRequest request, @PathVariable String action) {
		logger.debug("processing registration action: " + action);
		HttpSession session = request.getSession();
		// get the registration
		Registration registration = (Registration) session.getAttribute("registration");
		String errorKey = null;
		// registration is null when no POST to /registration stored one in this session. errorKey
		// is always null on this path.
		return getRegistrationModelAndView(request, registration, action, errorKey);
	}

	/**
	 * Handles GET request on /validateApp to validate that the MX installer application files exist
	 * 
	 * @param request
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/validateApp")
	@ResponseBody
	public void handleAppValidation(HttpServletRequest request) throws Exception {
		logger.debug("received application validation request from: "+request.getRemoteHost());
		
		// The resource lookups below need this field set, so it must be assigned before them.
		if (servletContext == null) {
			servletContext = getServletContext(request);
		}
		
		// load install file names from desktop-client-info.xml and test if they exist
		ServletContextResource desktopClientInfoResource = getServletContextResource(RELATIVE_INSTALLER_DIR_NAME + "/" + DESKTOP_CLIENT_INFO_XML_NAME);
		// The descriptor must name both platform installers. getValueForExpression throws a plain
		// Exception when either file element is missing or empty, and handleException reports it.
		Document document = getDesktopClientInfoXml(desktopClientInfoResource.getInputStream());
		String windowsFileName = getValueForExpression(document, "/talveno-desktop-client/version/windows/file/text()");
		String macFileName = getValueForExpression(document, "/talveno-desktop-client/version/macosx/file/text()");
		
		// Each installer needs a matching .md5 file beside it. The first missing file throws
		// FileNotFoundException and stops the remaining checks. getFile also throws
		// FileNotFoundException when the resource cannot be resolved to a file on disk.
		validateFileExists(getServletContextResource(RELATIVE_INSTALLER_DIR_NAME + "/" + windowsFileName).getFile());
		validateFileExists(getServletContextResource(RELATIVE_INSTALLER_DIR_NAME + "/" + windowsFileName + ".md5").getFile());
		validateFileExists(getServletContextResource(RELATIVE_INSTALLER_DIR_NAME + "/" + macFileName).getFile());
		validateFileExists(getServletContextResource(RELATIVE_INSTALLER_DIR_NAME + "/" + macFileName + ".md5").getFile());
		// A normal return leaves the response body empty. Any failure writes the exception class
		// and message instead.
		return;
	}
	
	/**
	 * Handles FileNotFoundException exceptions by writing the exception class and message to the response
	 * 
	 * @param exception
	 * @param response
	 * @throws IOException
	 */
	@ExceptionHandler(FileNotFoundException.class)
	public void handleFileNotFoundException(FileNotFoundException exception, HttpServletResponse response) throws IOException {
		// Spring picks the most specific matching handler, so missing installer files come here
		// rather than to handleException.
		logger.error("desktop client installer file not found", exception);
		response.getWriter().write(exception.getClass().getCanonicalName() + "\n" + exception.getMessage());
	}
	
	/**
	 * Handles generic exceptions by writing the exception class and message to the response body
	 * 
	 * @param exception
	 * @param response
	 * @throws IOException
	 */
	@ExceptionHandler(Exception.class)
	public void handleException(Exception exception, HttpServletResponse response) throws IOException {
		logger.error("an exception occurred validating registration application", exception);
		// The body is the canonical class name, a newline, then the message, e.g.
		// "java.lang.Exception" followed by "no value found for xpath expression ...".
		response.getWriter().write(exception.getClass().getCanonicalName() + "\n" + exception.getMessage());
	}

	/*
	 * Protected methods
	 */
	/**
	 * Gets the servlet context from the WebApplicationContext for the given HttpServletRequest
	 * 
	 * @param request
	 * @return
	 */
	protected ServletContext getServletContext(HttpServletRequest request) {
		return RequestContextUtils.getWebApplicationContext(request).getServletContext();
	}
	
	/**
	 * Gets a ServletContextResource for the given path (path must not start with a '/')
	 * 
	 * @param path
	 * @return
	 */
	protected ServletContextResource getServletContextResource(String path) {
		// servletContext must already be set by handleAppValidation.
		return new ServletContextResource(servletContext, path);
	}

	/**
	 * If the file does not exist, throws exception
	 * 
	 * @param file
	 * @throws FileNotFoundException
	 */
	protected void validateFileExists(File file) throws FileNotFoundException {
		// Only existence is checked, so a directory with that name also passes.
		if (!file.exists()) {
			throw new FileNotFoundException("File not found: " + file.getAbsolutePath());
		}
	}
	
	/**
	 * Parses a desktopClientInfoXml from the given input stream and returns the Document
	 * 
	 * @param inputStream
	 * @return
	 * @throws Exception
	 */
	protected Document getDesktopClientInfoXml(InputStream inputStream) throws Exception {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// Entity references stay as reference nodes instead of being replaced by their text.
		documentBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		Document document = documentBuilder.parse(inputStream);
		return document;
	}

	/**
	 * Returns the value for the given xpathExpression or throws exception if xpathExpression evaluates to null or empty
	 * 
	 * @param document
	 * @param xpathExpression
	 * @return
	 * @throws Exception
	 */
	protected String getValueForExpression(Document document, String xpathExpression) throws Exception {
		XPath xpath = XPathFactory.newInstance().newXPath();
		XPathExpression expr = xpath.compile(xpathExpression);
		// The string value of an absent node is an empty string, not null, so the isEmpty check is
		// what catches a missing element.
		String result = expr.evaluate(document);
		if (result == null || result.isEmpty()) {
			throw new Exception("no value found for xpath expression " + xpathExpression);
		}
		return result;
	}

	/**
	 * Builds the RegistrationPage model: registration (may be null), osDependentResourceSuffix,
	 * buildNumber, action and errorKey.
	 */
	protected ModelAndView getRegistrationModelAndView(HttpServletRequest request, Registration registration, String action,
			String errorKey) {
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("registration", registration);
		
		String osDependentResourceSuffix = null;
		// Any user agent without "macintosh" (case-insensitive) gets "win", and so does a missing
		// header.
		String userString = request.getHeader("user-agent");
		// determine if this is a mac or win and get appropriate download links
		if (userString !=null && userString.toLowerCase().contains("macintosh")) {
			osDependentResourceSuffix = "mac";
		} else {
			osDependentResourceSuffix = "win";
		}
		
		model.put("osDependentResourceSuffix", osDependentResourceSuffix);
		
		// get the build number from the properties
		model.put("buildNumber", ResourceBundle.getBundle("config").getString("build"));
		
		// add other model additions
		model.put("action", action);
		// buildNumber above comes from the "config" resource bundle. A missing bundle or a missing
		// build key throws MissingResourceException.
		model.put("errorKey", errorKey);
		
		return new ModelAndView("RegistrationPage", model);
	}
	
	/**
	 * Launch persistence of Registration Object
	 * 
	 * @param registration
	 */
	
	protected boolean persistRegistrationData(Registration registration) {
		// Returns false on any queuing failure. The failure is only logged, never rethrown, so
		// both POST handlers carry on regardless.
		boolean status = false;
		try {
			registerService.persistRegisteration(registration);
			status = true;
		} catch (Exception exception) {
			logError("Web Controller Failure to Persist Registration - "+ registration.toString());		
		}
		return status;
	}
	
	protected void logError(String message) {
		logger.error(message);
	}
	
}
