/*
 * Streams a platform-specific installer file to the browser on POST /installerDownload, after
 * first saving the registration held in the HTTP session. The session's "registration" attribute
 * is validated with RegistrationOnlyValidator. It is handed to RegistrationService only when it is
 * present and error-free. Save failures are logged and do not stop the download. The user-agent
 * header then picks the Mac or Windows file name under /installer/, which the ServletContext maps
 * to a disk path. Any exception other than a client abort yields the DownloaderIframeError view.
 */
package com.talveno.mobilize.jte.web.controller;

import com.talveno.mobilize.jte.model.Registration;
import com.talveno.mobilize.jte.web.RegistrationOnlyValidator;
import com.talveno.mobilize.jte.web.WebMessages;
import com.talveno.mobilize.jte.web.service.RegistrationService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.ValidationUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller ("installerDownloadController")
@RequestMapping ("/installerDownload")
public class InstallerDownloadController
{
    private static final Log logger = LogFactory.getLog(InstallerDownloadController.class);

    @Autowired
    protected ServletContext servletContext = null;

    @Autowired
    protected RegistrationOnlyValidator registrationOnlyValidator;

    @Autowired
    protected RegistrationService registerService;

    @RequestMapping(method = RequestMethod.POST)
    public ModelAndView triggerInstallerDownload(HttpServletRequest request, HttpServletResponse resp)
    {
        logger.debug("InstallerController.triggerInstallerDownload()");
        ServletOutputStream servletOutputStream = null;
        FileInputStream fileInputStream = null;
        // Starts true and is cleared by either skip condition below, so persistence happens only
        // for a present, valid registration.
        boolean persistRegistrationData = true;

        try
        {
            HttpSession session = request.getSession();
            // getSession creates a session if none exists, in which case this is null. Any stored
            // value must be a Registration or the cast throws into the catch below.
            Registration sessionRegistration = (Registration) session.getAttribute("registration");

            if (sessionRegistration == null)
            {
                logger.debug("No session registration object, skipping persisting of data");
                persistRegistrationData = false;
            }
            else
            {
                // A fresh binding result keeps these errors local; they are only inspected here
                // and never shown to the user.
                BeanPropertyBindingResult errors = new BeanPropertyBindingResult(
                        sessionRegistration, "registration");
                ValidationUtils.invokeValidator(registrationOnlyValidator, sessionRegistration, errors);

                if (errors.hasErrors())
                {
                    logger.debug("Errors validating session registration object, skipping persisting of data");
                    persistRegistrationData = false;
                }
            }

            // Persist the registration info if we're allowed to
            if (persistRegistrationData)
            {
                // The boolean result is ignored, because a failed save is already logged inside
                // persistRegistrationData and the download continues.
                this.persistRegistrationData(sessionRegistration);
            }

            String installerVirtualPath;
            String userString = request.getHeader("user-agent");

            installerVirtualPath = "/installer/";

            // Any agent string containing "Mac" gets the Mac file. A missing header or any other
            // agent falls back to the Windows file.
            if ( (userString != null) && (userString.contains("Mac")) )
            {
                installerVirtualPath += WebMessages.getString("InstallerController.Installer.mac.filename");
            }
            else
            {
                installerVirtualPath += WebMessages.getString("InstallerController.Installer.windows.filename");
            }

            // getRealPath may return null when the web app has no file-system layout. new
            // File(null) then throws NullPointerException, and a missing file throws
            // FileNotFoundException; the catch turns both into the error view.
            String installerRealPath = servletContext.getRealPath(installerVirtualPath);
            File installer = new File(installerRealPath);
            fileInputStream = new FileInputStream(installer);

            // Headers are set before getOutputStream is used, since headers added after the
            // response is committed would be ignored.
            resp.setContentType("application/octet-stream");
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + installer.getName() + "\"");
            resp.setContentLength((int) installer.length());

            servletOutputStream = resp.getOutputStream();
            int read = 0;
            byte[] bytes = new byte[1024];

            // Copies in 1024-byte chunks and writes only the count actually read, so the final
            // partial chunk is not padded.
            while ((read = fileInputStream.read(bytes)) != -1)
            {
                servletOutputStream.write(bytes, 0, read);
            }

            // Returning null prevents views from kicking in
            return null;
        }
        catch (Exception e)
        {
            // Matching by class-name suffix detects a container's client-abort exception without a
            // compile-time dependency on it. A cancelled download logs at debug level and returns
            // null, because the response is already in use.
            if (e.getClass().getName().endsWith(".ClientAbortException"))
            {
                logger.debug("File download cancelled");
                return null;
            }

            logger.error("Exception found: ", e);
            return new ModelAndView("DownloaderIframeError", "exception", e);
        }
        finally
        {
            // Both streams are closed whichever path was taken. Close failures are ignored so they
            // cannot replace the value already being returned.
            if (fileInputStream != null)
            {
                try
                {
                    fileInputStream.close();
                }
                catch (IOException e)
                {
                }
            }

            if (servletOutputStream != null)
            {
                try
                {
                    servletOutputStream.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    /**
     * Persists the registration information, when passed in a Registration object.
     *
     * @return
     *         true if the registration was persisted, false otherwise.
     */
    protected boolean persistRegistrationData(Registration registration)
    {
        // Any exception from the service is caught, so callers get false instead of a thrown
        // error; the log line includes registration.toString().
        try
        {
            registerService.persistRegisteration(registration);
            return true;
        }
        catch (Exception exception)
        {
            logError("Web Controller Failure to Persist Registration - " + registration.toString());
            return false;
        }
    }

    // Single point for error logging; it is protected, so subclasses can override it.
    protected void logError(String message)
    {
        logger.error(message);
    }
}
