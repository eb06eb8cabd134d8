/*
 * Contract for comparing the running version with the latest available one, fetching an update
 * file, and refreshing version info as an XML DOM Document. Every call except getCurrentVersion
 * may throw.
 */
package com.talveno.mobilize.jte.service;

import org.w3c.dom.Document;

public abstract interface VersionService {
    public abstract String getCurrentVersion();

    public abstract String getLatestVersion() throws Exception;

    public abstract String getUpdateFile() throws Exception;

    public abstract boolean isNewVersionAvailable() throws Exception;

    public abstract boolean isNewerVersion(String paramString) throws Exception;

    public abstract boolean isVersionEqualOrGreater(String paramString1, String paramString2) throws Exception;

    public abstract Document refreshVersionInfo() throws Exception;
}
