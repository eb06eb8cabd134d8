/*
 * Serves two generated JavaScript resources under /js. messages.js loads a Java ResourceBundle,
 * serializes all of its keys and texts to a JSON string with Jackson, and passes that string with
 * a JavaScript namespace to a view. init.js passes the field length limits instead. Both handlers
 * derive the view name from the request path info.
 */
package com.talveno.mobilize.jte.web.controller;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller ("javascriptController")
@RequestMapping ("/js")
public class JavascriptController
{
    private static final Log logger = LogFactory.getLog(JavascriptController.class);

    @RequestMapping ("/messages.js")
    public ModelAndView getMessages(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        if ( logger.isTraceEnabled() )
        {
            logger.trace("JavascriptController.getMessages");
        }

        String bundle = request.getParameter("bundle");
        // Only bundle names starting with "com.talveno.mobilize.jte.web." and ending in "messages"
        // are accepted. Null or any other name falls back to the default bundle, so the parameter
        // cannot select bundles outside that prefix and suffix.
        if ( bundle == null || !bundle.startsWith("com.talveno.mobilize.jte.web.") || !bundle.endsWith("messages") )
        {
            bundle = "com.talveno.mobilize.jte.web.messages";
        }

        // A null namespace becomes "Talveno.messages"; a supplied one is passed through unchanged.
        String namespace = request.getParameter("namespace");
        if ( namespace == null )
        {
            namespace = "Talveno.messages";
        }

        // getBundle picks the JVM default locale, not the request's locale. It throws
        // MissingResourceException if an accepted name has no bundle, and that exception
        // propagates out of the handler.
        ResourceBundle resourceBundle = ResourceBundle.getBundle(bundle);
        Enumeration<String> keys = resourceBundle.getKeys();
        Map<String, String> messages = new HashMap<String, String>();
        // getKeys also returns keys inherited from parent bundles, so fallback texts are exported
        // too.
        while ( keys.hasMoreElements() )
        {
            String key = keys.nextElement();
            messages.put(key, resourceBundle.getString(key));
        }

        Map<String, Object> model = new HashMap<String, Object>();
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        String jsonMessages = mapper.writeValueAsString(messages);
        model.put("messages", jsonMessages);
        model.put("namespace", namespace);

        // removeExtension drops the final extension, so a path info ending "/messages.js" gives a
        // view name ending "/messages".
        String view = FilenameUtils.removeExtension(request.getPathInfo());

        return new ModelAndView(view, model);
    }

    @RequestMapping ("/init.js")
    public ModelAndView getInit(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        if ( logger.isTraceEnabled() )
        {
            logger.trace("JavascriptController.getInit");
        }

        Map<String, Object> model = new HashMap<String, Object>();
        // These limits mirror the checks in RegistrationAndSubscriptionValidator and
        // RegistrationOnlyValidator (channel name 1024, provider URL 256, username 64, email 254).
        // A change on one side must be made on the other.
        model.put("MAX_CHANNEL_NAME_LENGTH", 1024);
        model.put("MAX_PROVIDER_URL_LENGTH", 256);
        model.put("MAX_USERNAME_LENGTH", 64);
        model.put("MAX_FIRST_NAME_LENGTH", 1024);
        model.put("MAX_LAST_NAME_LENGTH", 1024);
        model.put("MAX_EMAIL_LENGTH", 254);
        model.put("MAX_ORGANIZATION_LENGTH", 1024);

        // Same view-name rule as getMessages, so a path info ending "/init.js" yields a view name
        // ending "/init".
        String view = FilenameUtils.removeExtension(request.getPathInfo());

        return new ModelAndView(view, model);
    }
}
