/*
 * Lazily parses a plain-text DDS config file of "key is value" or "key are value" lines into a
 * static map and reads the process control port from it. The file path comes from the CFGFILEPATH
 * system property, or "/etc/dds.cfg" when that is unset or blank. Keys are trimmed and lowercased,
 * and values have their double quotes removed.
 */
package com.talveno.mobilize.ddsclient.core;

import com.talveno.mobilize.ddsclient.core.exception.DdsClientException;
import com.talveno.mobilize.ddsclient.util.DCLogger;
import com.talveno.mobilize.ddsclient.util.IoUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <code>LocalDdsConfig</code> loads configuration directly from
 * the dds cfg file (by default /etc/dds.cfg).
 */
public class LocalDdsConfig {

    /**
     * The map is built fully in a local variable and then assigned in one step, so readers see
     * either null or a complete map.
     */
    private static volatile Map<String, String> configs;

    /**
     * returns the DDS port
     *
     * @return - DDS port
     * @throws DdsClientException
     */
    public static int getDdsPort() throws DdsClientException {

        // If loading throws, configs stays null and the next call tries again.
        if (configs == null) {
            loadDdsConfigs();
        }

        String strPort = configs.get("Process control port".toLowerCase());
        // Keys are stored lowercased, hence the lookup key is lowercased too; a missing or
        // non-numeric value makes parseInt throw NumberFormatException.
        return Integer.parseInt(strPort);

    }

    private static void loadDdsConfigs() throws DdsClientException {
        Map<String, String> loaded = new HashMap<String, String>();

        String ddsCfgFile = System.getProperty("CFGFILEPATH");
        if (ddsCfgFile == null || ddsCfgFile.trim().equals("")) {
            ddsCfgFile = "/etc/dds.cfg";
        }

        List<String> lines = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(ddsCfgFile);
            lines = IoUtil.readLines(fis, true);
        }
        catch (IOException ex) {
            String errorMessage = "error when loading dds cfg.";
            DCLogger.error(LocalDdsConfig.class, errorMessage, ex);
            DdsClientException dcEx = new DdsClientException(errorMessage, ex);
            throw dcEx;
        }
        finally {
            // The stream is closed whether or not reading succeeded, and an error on close is
            // ignored so it cannot replace the result.
            if (fis != null) {
                try {
                    fis.close();
                }
                catch (IOException e) {
                }
                fis = null;
            }
        }

        for (String line : lines) {
            line = line.trim();
            // " is " is tried before " are ". For example, `Process control port is "49221"` gives
            // the key "process control port" and the value 49221 with the quotes stripped.
            int index = line.indexOf(" is ");
            int len = 4;
            if (index == -1) { //try are
                index = line.indexOf(" are ");
                len = 5;
            }

            if (line.startsWith("#")) continue;

            // Lines with neither separator are skipped.
            if (index == -1) {
                continue;
            }
            String key = line.substring(0, index).trim().toLowerCase();
            String value = line.substring(index + len).trim();

            value = value.replaceAll("\"", "");

            // When a key repeats, the later line overwrites the earlier one.
            loaded.put(key, value);

        }
        configs = loaded;
    }
}
