/*
 * Handles GET /downloader by logging a debug line and returning the DownloaderIframe view with an
 * empty model; nothing is read from the request.
 */
package com.talveno.mobilize.jte.web.controller;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller ("downloaderIframeController")
@RequestMapping ("/downloader")
public class DownloaderIframeController
{
    private static final Log logger = LogFactory.getLog(DownloaderIframeController.class);

    @RequestMapping(method = RequestMethod.GET)
    public ModelAndView register()
    {
        logger.debug("generating download iframe content");
        // InstallerDownloadController returns the related DownloaderIframeError view when a
        // download fails.
        return new ModelAndView("DownloaderIframe");
    }

}
