package com.talveno;

/**
 * Static bindings to the native DDS library. One of the bootStrap methods must load the library
 * before any native method here is called.
 */
public class DDSApi {

    // This function will load the native library using the
    // absolute path name to the specified file. This
    // method should be used for specifying a particular
    // library file

    // the path should specify the directory containing the ddsapi.dll file
    // on Microsoft Windows, e.g.  "C:\Program Files (x86)\Signiant\Manager+Agents\SigniantAgent"
    public static void bootStrapWindowsFromPath(String libraryDir) throws Exception {
        String libFileName = libraryDir;
        // A trailing backslash or forward slash is kept as given, so the separator is never
        // doubled. For example, "C:\Agent" becomes "C:\Agent\ddsapi.dll".
        if ((libFileName.endsWith("\\") == false) &&
            (libFileName.endsWith("/")  == false)      ) {
            libFileName += "\\"; // Microsoft Windows directory separator
        }
        // Microsoft Windows dynamic link library files have the .dll extension
        libFileName += "ddsapi.dll";
        // System.load needs an absolute file name, so a relative libraryDir fails here rather than
        // being searched for.
        System.load(libFileName);
    }

    // the path should specify the directory containing the libddsapi.so file
    // on Linux, e.g. "/opt/sigagent+"
    public static void bootStrapLinuxFromPath(String libraryDir) throws Exception {
        String libFileName = libraryDir;
        // Only a forward slash counts as a separator here. For example, "/opt/agent" becomes
        // "/opt/agent/libddsapi.so".
        if (libFileName.endsWith("/") == false) {
            libFileName += "/"; // UNIX directory separator
        }
        // Shared object files have the .so extension
        libFileName += "libddsapi.so";
        System.load(libFileName);
    }

    // This function will load the native library using the
    // "System.loadLibrary" method, it loads the library
    // using the "named" method
    public static void bootStrap() throws Exception {
        // To work properly the library path (java.library.path) needs to be
        // set with the command line option "-Djava.library.path=xxx".

        // System.loadLibrary requires that you omit the library file prefix and extension
        System.loadLibrary("ddsapi");
    }

    /**
     * Calling any native method before the library is loaded throws UnsatisfiedLinkError, not a
     * false return.
     */
    public static native boolean openJniLogFile(String filePath);
    // DDSAPI must bootstrapped prior to this call being made
    public static native boolean closeJniLogFile();

    // DDSAPI must bootstrapped prior to this call being made
    public static native boolean terminate();

    /**
     * Get the localhosts name as DDS sees it
     * DDSAPI must bootstrapped prior to this call being made
     *
     * @return localHostsName
     */
    public static native String getlocalhostname();


    /**
     * Get the local certificate chain
     * DDSAPI must bootstrapped prior to this call being made
     *
     * @return localCertChain
     */
    public static native String[] getLocalCertChain();

    /**
     * Get the array of trusted CA certificates
     * DDSAPI must bootstrapped prior to this call being made
     *
     * @return trustedCACert
     */
    public static native String[] getTrustedCACert();


    /**
     * Returns the current timer offset
     * DDSAPI must bootstrapped prior to this call being made
     *
     * @return current timer offset in an array of byte type
     */
     public static native byte[] currentTimerOffset();



    /**
     * Returns the current timer value
     * DDSAPI must bootstrapped prior to this call being made
     *
     * @return current timer value in an array of byte type
     */
    public static native byte[] currentTimerValue();

}
