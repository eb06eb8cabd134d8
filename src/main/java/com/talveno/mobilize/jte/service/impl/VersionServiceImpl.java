package com.talveno.mobilize.jte.service.impl;

import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.ThickClient;
import com.talveno.mobilize.jte.service.HttpsService;
import com.talveno.mobilize.jte.service.VersionService;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * Versions are dotted numbers ("1.2.3"). The running version is the bundle's ThickClient.version.
 * The update folder (ThickClient.installerLocationUrl, a system property of that name first) holds the installers and the descriptor
 * desktop-client-info.xml that the registration web app serves too; it names this platform's
 * installer, and the latest version is the one in that file name ("...-1.2.3.exe"), as the
 * start-up clean-up of old installers reads it.
 */
public class VersionServiceImpl implements VersionService {

	protected static final String VERSION_INFO_FILE = "desktop-client-info.xml";
	protected static final Pattern VERSION_IN_FILE_NAME = Pattern.compile("(\\d+\\.\\d+\\.\\d+)");

	protected HttpsService httpsService = null;
	protected Document versionInfo = null;

	@Override
	public String getCurrentVersion() {
		return Messages.getString("ThickClient.version");
	}

	@Override
	public String getLatestVersion() throws Exception {
		String updateFile = getUpdateFile();
		Matcher matcher = VERSION_IN_FILE_NAME.matcher(updateFile);
		if (!matcher.find()) {
			throw new Exception("no version in installer name " + updateFile);
		}
		return matcher.group(1);
	}

	@Override
	public String getUpdateFile() throws Exception {
		if (versionInfo == null) {
			refreshVersionInfo();
		}
		String file = XPathFactory.newInstance().newXPath().evaluate(
				"/talveno-desktop-client/version/" + (ThickClient.MAC_OS_X ? "macosx" : "windows") + "/file/text()", versionInfo).trim();
		if (file.isEmpty()) {
			throw new Exception("no installer named in " + VERSION_INFO_FILE);
		}
		return file;
	}

	@Override
	public boolean isNewVersionAvailable() throws Exception {
		return isNewerVersion(getLatestVersion());
	}

	@Override
	public boolean isNewerVersion(String version) throws Exception {
		return compare(version, getCurrentVersion()) > 0;
	}

	@Override
	public boolean isVersionEqualOrGreater(String version, String otherVersion) throws Exception {
		return compare(version, otherVersion) >= 0;
	}

	@Override
	public Document refreshVersionInfo() throws Exception {
		String url = System.getProperty("ThickClient.installerLocationUrl", Messages.getString("ThickClient.installerLocationUrl"));
		InputStream input = httpsService.connect(url + (url.endsWith("/") ? "" : "/") + VERSION_INFO_FILE).getInputStream();
		try {
			versionInfo = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input);
		} finally {
			input.close();
		}
		return versionInfo;
	}

	/**
	 * Compares part by part as numbers; a missing part counts as 0, so "2.0" equals "2.0.0". A
	 * part that is not a number throws NumberFormatException.
	 */
	protected int compare(String version, String otherVersion) {
		String[] parts = version.trim().split("\\.");
		String[] otherParts = otherVersion.trim().split("\\.");
		for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
			long part = i < parts.length ? Long.parseLong(parts[i]) : 0;
			long otherPart = i < otherParts.length ? Long.parseLong(otherParts[i]) : 0;
			if (part != otherPart) {
				return part < otherPart ? -1 : 1;
			}
		}
		return 0;
	}

	public void setHttpsService(HttpsService httpsService) {
		this.httpsService = httpsService;
	}
}
