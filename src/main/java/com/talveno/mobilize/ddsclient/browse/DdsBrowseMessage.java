/*
 * Builds one findfiles command line for a browse action from the prompts set on it, and turns the
 * text reply into FileInfo entries or an exception. A caller creates it with an Action, calls
 * addPrompt for the values that action reads, sends the string from getDdsCommand, then passes the
 * whole reply to setDdsResponse. setDdsResponse decides between success, invalid user, file not
 * found and other failure from markers in the reply. On success it parses each listing line with
 * one of two regexes and appends the result to the list returned by getFileInfos. Both halves read
 * the same action and prompts map, so both must stay set between the calls.
 */
package com.talveno.mobilize.ddsclient.browse;

import com.talveno.mobilize.ddsclient.browse.DdsBrowseOptions.Action;
import com.talveno.mobilize.ddsclient.browse.DdsBrowseOptions.Case;
import com.talveno.mobilize.ddsclient.browse.DdsBrowseOptions.Prompt;
import com.talveno.mobilize.ddsclient.core.exception.DdsClientException;
import com.talveno.mobilize.ddsclient.util.DCLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;

public class DdsBrowseMessage {

    /**
     * Matches a long listing line as mask, size, modification time in seconds and path; the path
     * group takes the rest of the line, so a path with spaces stays whole.
     */
    private static Pattern findfilesListingResult = Pattern.compile("(\\S*)\\s+(\\S*)\\s+(\\S*)\\s+(.+)");
    /**
     * Matches a getsize line as size followed by the path, which again takes the rest of the line.
     */
    private static Pattern findfilesSizeListingResult = Pattern.compile("(\\S*)\\s+(.+)");

    /**
     * createFileInfo marks a listing line as a directory when its mask starts with this prefix.
     */
    private static String DIRMASK = "004";

    /**
     * Picks both the command getDdsCommand builds and how setDdsResponse parses the reply lines.
     */
    public Action action;
    private Map<Prompt, String> prompts;
    /**
     * Filled by setDdsResponse and never cleared, so a second successful response on the same
     * object appends to the earlier entries.
     */
    private List<FileInfo> fileInfos;

    // prefix of the status lines sent by dds_pc, e.g.
    // - dds_pc: Exit code 0 - User ####\n
    // or
    // - dds_pc: Exit code 4, user ####\n
    // where #### is the user account
    private static final String PC_EXIT_CODE = "dds_pc:";
    /**
     * Joined with commas by getExcludePatterns and passed as the -exclude argument of the ListDir
     * and SearchDir commands.
     */
    public static final String[] EXCLUDE_PATTERNS = new String[]{"#chkpt_file#*", "#work_file#*", "Thumbs.db", ".*"};

    public DdsBrowseMessage(Action action) {
        this.action = action;
        prompts = new HashMap<Prompt, String>();
        fileInfos = new ArrayList<FileInfo>();
    }

    /**
     * Putting the same prompt twice keeps only the later value.
     */
    public void addPrompt(Prompt prompt, String proptValue) {
        if (prompts == null) {
            prompts = new HashMap<Prompt, String>();
        }
        prompts.put(prompt, proptValue);
    }

    public List<FileInfo> getFileInfos() {
        return fileInfos;
    }

    /**
     * Depth is read for every action, but only ListDir, FileStat and DirStat put it in the
     * command; SearchDir passes it on and getSearchDirCmd does not use it.
     */
    String getDdsCommand() {
        String ddsCmd = null;
        String depthString = getDepthOption();
        if (action == Action.ListRoot) {
            ddsCmd = "findfiles -rootlist -longunix";
        } else if (action == Action.SearchDir) {
            ddsCmd = getSearchDirCmd(depthString);
        } else if (action == Action.ListDir) {
            String pattern = "*";
            String dirFullPath = prompts.get(Prompt.DirFullPath);
            // Example with DirFullPath /var/data and no Depth: findfiles "/var/data" -exclude
            // "#chkpt_file#*,#work_file#*,Thumbs.db,.*" -direxclude .?* -follow -depth 1 -longunix
            // -name  * with two spaces before the star.
            ddsCmd = "findfiles \"" + dirFullPath + "\"" + " -exclude "
                    + "\"" + getExcludePatterns() + "\" -direxclude .?* -follow -depth " + depthString + " -longunix -name " + " " + pattern;
        } else if (action == Action.FileStat) {
            String dirFullPath = prompts.get(Prompt.DirFullPath);
            // FileStat searches the parent directory for the file's simple name with -nodirs, e.g.
            // /dir1/dir2/my_file gives findfiles "/dir1/dir2" ... -nodirs -longunix -name
            // "my_file".
            String[] fileData = splitParentFile(dirFullPath);
            ddsCmd = "findfiles \"" + fileData[0] + "\"" + " -follow -depth " + depthString + " -nodirs -longunix -name \"" + fileData[1] + "\"";
        } else if (action == Action.DirStat) {
            String dirFullPath = prompts.get(Prompt.DirFullPath);
            // One trailing separator is removed, so /var/data/ and /var/data give the same
            // command.
            dirFullPath = stripTrailingDirSep(dirFullPath);
            ddsCmd = "findfiles \"" + dirFullPath + "\"" + " -follow -depth " + depthString + " -longunix -name \"^\"";
        } else if (action == Action.DirFileSize) {
            String dirFullPath = prompts.get(Prompt.DirFullPath);
            dirFullPath = stripTrailingDirSep(dirFullPath);
            String dirFileSizeArgs = prompts.get(Prompt.DirFileSizeArguments);
            // The arguments are appended right after the closing quote with no separator, so the
            // prompt value must begin with a space.
            ddsCmd = "findfiles \"" + dirFullPath + "\"" + dirFileSizeArgs + " -getsize -follow";
        }
        return ddsCmd;
    }

    /**
     * Unlike ListDir, this takes the user pattern from getPattern, adds the case option and uses
     * -leafname; it leaves depthString out of the command.
     */
    protected String getSearchDirCmd(String depthString) {
        String pattern = getPattern();
        String ignoreCaseOption = getIgnoreCaseOption();
        String dirFullPath = prompts.get(Prompt.DirFullPath);
        String ddsCmd = "findfiles \"" + dirFullPath + "\"" + " -exclude "
                + "\"" + getExcludePatterns() + "\" -direxclude .?* -follow -longunix -leafname " + " " + pattern + ignoreCaseOption;

        return ddsCmd;
    }

    /**
     * A non-empty pattern is wrapped in double quotes, e.g. *.txt gives "*.txt"; null or empty
     * falls back to a bare star.
     */
    protected String getPattern() {
        String pattern = "*";
        String patternStr = prompts.get(Prompt.Pattern);
        if (patternStr != null && !patternStr.isEmpty()) {
            pattern = "\"" + patternStr + "\"";
        }
        return pattern;
    }

    /**
     * Example: the four EXCLUDE_PATTERNS give #chkpt_file#*,#work_file#*,Thumbs.db,.* with no
     * spaces.
     */
    protected String getExcludePatterns() {
        StringBuilder sb = new StringBuilder();
        for (String excludePattern : EXCLUDE_PATTERNS) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(excludePattern);
        }
        return sb.toString();
    }

    /**
     * The text true in any case gives " -ic" and any other non-empty value gives " -noic", from
     * the enum constant names. Null or empty gives an empty string, so no option is added. The
     * leading space lets the result be appended straight after the pattern.
     */
    private String getIgnoreCaseOption() {
        String ignoreCaseStr = "";
        String ignoreCase = prompts.get(Prompt.IgnoreCase);
        if (ignoreCase != null && !ignoreCase.isEmpty()) {
            ignoreCaseStr = " -";
            if (ignoreCase.equalsIgnoreCase("true")) {
                ignoreCaseStr += Case.ic;
            } else {
                ignoreCaseStr += Case.noic;
            }
        }
        return ignoreCaseStr;
    }

    /**
     * Null or empty Depth falls back to 1; any other text is passed through unchecked.
     */
    private String getDepthOption() {
        String depthString = prompts.get(Prompt.Depth);
        if (depthString == null || depthString.isEmpty()) {
            depthString = "1";
        }
        return depthString;
    }

    /**
     * Logs the raw reply at debug level, classifies it, then either parses it into fileInfos or
     * throws. Every failure path throws, with the message built by extractPCErrorFromResponse.
     */
    void setDdsResponse(String ddsResponse) throws DdsClientException {
        if (DCLogger.isEnabledFor(Level.DEBUG)) {
            DCLogger.debug(getClass(), "DdsBrowseMessage response - " + ddsResponse);
        }

        boolean bIsSuccessful = false;

        // a line like "dds_pc: Exit code 0 - ..." marks a successful response
        String successPattern = PC_EXIT_CODE + " Exit code 0 ";
        // The trailing space in the marker keeps a code such as 04 from counting as success.
        bIsSuccessful = ddsResponse.indexOf(successPattern) > -1;

        boolean isInvalidUser = false;
        boolean bFileNotFound = false;

        // Error markers are checked only on failure, and the invalid-user check comes first, so a
        // reply with both markers is reported as invalid user.
        if (!bIsSuccessful) {
            isInvalidUser = ddsResponse.indexOf("mid=9002") != -1;

            if (!isInvalidUser) {
                bFileNotFound = (ddsResponse.indexOf("xit code 17") != -1);
            }
        }

        if (DCLogger.isEnabledFor(Level.DEBUG)) {
            DCLogger.debug(getClass(), "DdsBrowseMessage bIsSuccessful=" + bIsSuccessful
                    + ",isInvalidUser=" + isInvalidUser
                    + ",file not found=" + bFileNotFound);
        }


        if (bIsSuccessful) {
            parseResponseItemIntoFileInfos(ddsResponse);
        } else {
            String sMsg;
            DdsClientException ex;
            if (isInvalidUser) {
                sMsg = extractPCErrorFromResponse(ddsResponse);
                // The specific exception subclasses let callers tell invalid user and file not
                // found apart from the generic failure below.
                ex = new DdsBrowseInvalidUserException(sMsg);
                throw ex;
            }
            else if (bFileNotFound) {
                // parse the result to get the error message
                sMsg = extractPCErrorFromResponse(ddsResponse);
                ex = new DdsBrowseFileNotFoundException(sMsg);
                throw ex;
            } else {
                sMsg = extractPCErrorFromResponse(ddsResponse);
                ex = new DdsClientException("Failure dds browse action - " + sMsg);
                throw ex;
            }
        }
    }

    /**
     * With two or more lines, each line without the dds_pc: prefix is kept with a leading space,
     * e.g. "Cannot open dir\ndds_pc: Exit code 17, user x" gives " Cannot open dir". With one
     * line, the text after dds_pc: is kept, or the whole reply if the prefix is absent.
     */
    private String extractPCErrorFromResponse(String sResponse) {
        String sErrorMsg = "";
        String[] aMsgs = sResponse.split("\n");
        // Expect at least 2 strings in this message
        if (aMsgs != null && aMsgs.length >= 2) {
            int nSize = aMsgs.length;
            for (int nCnt = 0; nCnt < nSize; nCnt++) {
                // keep only the lines that don't include "dds_pc:"
                if (aMsgs[nCnt].indexOf(PC_EXIT_CODE) == -1) {
                    sErrorMsg += " " + aMsgs[nCnt];
                }
            }
        } else {
            int nIndex = sResponse.indexOf(PC_EXIT_CODE);
            if (nIndex > -1) {
                sErrorMsg = sResponse.substring(nIndex + PC_EXIT_CODE.length());
            } else {
                sErrorMsg = sResponse;
            }
        }

        // Carriage returns left over from CRLF replies are removed here so the message stays on
        // one line.
        sErrorMsg = sErrorMsg.replaceAll("\n", "");
        sErrorMsg = sErrorMsg.replaceAll("\r", "");

        return sErrorMsg;
    }

    /**
     * split drops trailing empty strings, so for "a\nb\ndds_pc: Exit code 0 - User x\n" the array
     * is a, b and the status line, and only a and b are parsed.
     */
    private void parseResponseItemIntoFileInfos(String responseItem) {
        String[] fileItemsInSingleResponse = responseItem.split("\n");
        int nStartPos = 0;
        if (action.equals(DdsBrowseOptions.Action.ListDir)) {
            nStartPos = 1; // ListDir skips the first line
        }
        int nLength = fileItemsInSingleResponse.length - 1; // the last line is not a file item, skip it
        for (int i = nStartPos; i < nLength; i++) {
            String fileItem = fileItemsInSingleResponse[i];

            // trim off the trailing '\r' character
            String strFileInfo;
            if (fileItem.endsWith("\r")) {
                strFileInfo = fileItem.substring(0, fileItem.length() - 1);
            } else {
                strFileInfo = fileItem;
            }

            boolean isRootDirInfo = (action == Action.ListRoot);
            FileInfo fileInfo = null;
            // A line that fails to parse is logged and skipped instead of failing the whole
            // response.
            try {
                if (action == Action.DirFileSize) {
                    fileInfo = createFileSizeInfo(strFileInfo, isRootDirInfo);
                } else {
                    fileInfo = createFileInfo(strFileInfo, isRootDirInfo);
                }
            } catch (Throwable t) {
                DCLogger.warning(getClass(), "failed creating FileInfo from fileItem=" + strFileInfo + ": ex=" + t.getClass().getSimpleName() + "--" + t.getMessage());
                // skip this fileInfo
            }
            if (fileInfo != null) {
                fileInfos.add(fileInfo);
            }
        }
    }

    /**
     * Returns null for the entry of the browsed directory itself, and the caller drops it.
     * Example: "0040 512 60 /var/lib/somedir" gives a directory of size 512, modified 60000 ms
     * after the epoch, named somedir, with parent /var/lib. A size or time that is not a number
     * throws NumberFormatException to the caller.
     */
    private FileInfo createFileInfo(String strFileInfo, boolean isRootDir) throws Exception {
        FileInfo fileInfo = new FileInfo();

        Matcher matcher = findfilesListingResult.matcher(strFileInfo);
        matcher.matches();

        if (matcher.groupCount() < 4) {
            throw new Exception("Invalid find files result -" + strFileInfo);
        } else {
            String sDirMask = matcher.group(1);
            sDirMask = sDirMask.trim();
            String sSize = matcher.group(2);
            sSize = sSize.trim();
            String sDate = matcher.group(3);
            sDate = sDate.trim();
            String sFile = matcher.group(4);
            fileInfo.setIsDir(sDirMask.startsWith(DIRMASK));
            fileInfo.setSize(Long.parseLong(sSize));
            fileInfo.setFullPath(sFile);
            // The listing gives seconds, while Date takes milliseconds.
            long lDate = (Long.parseLong(sDate) * 1000);
            Date modifiedTime = new Date(lDate);
            fileInfo.setModified(modifiedTime);

            // for ListDir and SearchDir, skip the entry for the browsed directory itself
            if (action == Action.ListDir || action == Action.SearchDir) {
                String browsedDirFullPath = prompts.get(Prompt.DirFullPath);
                // The match ignores case.
                if (sFile.equalsIgnoreCase(browsedDirFullPath)) {
                    return null;
                }
            }

            // For ListRoot the name is upper-cased and cut after the first colon, e.g. c:\ becomes
            // C:. A name with no colon is kept as is, and the parent is empty.
            if (isRootDir) {
                fileInfo.setParent("");
                int index = sFile.indexOf(":");
                String rootDirSimpleName = sFile;
                if (index >= 0) {
                    rootDirSimpleName = rootDirSimpleName.toUpperCase();
                    rootDirSimpleName = rootDirSimpleName.substring(0, index + 1);
                }
                fileInfo.setFile(rootDirSimpleName);
            } else {
                // sFile is a full path here, with "\" or "/" as separator
                // windows:
                //  file:  " \dir\file.doc" "C:/dir1/file.txt"
                // unix:
                //  directory: "/var/lib/somedir/"
                //  file: "/var/lib/somedir/file1.txt"
                // use "\" if the path has one, otherwise "/"
                String pathSeparater = "\\";
                if (sFile.indexOf(pathSeparater) == -1) {
                    pathSeparater = "/";
                }
                // Example: C:\dir1\file.txt splits into file.txt and C:\dir1, and
                // /var/lib/somedir/ splits into an empty name and /var/lib/somedir.
                int index = sFile.lastIndexOf(pathSeparater);
                String fileSimpleName = sFile.substring(index + 1, sFile.length());
                String parentPath = sFile.substring(0, index);
                fileInfo.setFile(fileSimpleName);
                fileInfo.setParent(parentPath);
            }
        }
        return fileInfo;
    }

    /**
     * Used for DirFileSize. It sets only size, full path, name and parent, so getModified and
     * getIsDir stay null on these entries. Example: "2048 /data/a.bin" gives size 2048, file a.bin
     * and parent /data.
     */
    private FileInfo createFileSizeInfo(String strFileInfo, boolean isRootDir) throws Exception {
        FileInfo fileInfo = new FileInfo();

        Matcher matcher = findfilesSizeListingResult.matcher(strFileInfo);
        matcher.matches();

        if (matcher.groupCount() < 2) {
            throw new Exception("Invalid find files get size result -" + strFileInfo);
        } else {
            String sSize = matcher.group(1);
            sSize = sSize.trim();
            String sFile = matcher.group(2);
            fileInfo.setSize(Long.parseLong(sSize));
            fileInfo.setFullPath(sFile);

            // sFile is a full path here, with "\" or "/" as separator;
            // use "\" if the path has one, otherwise "/"
            String pathSeparater = "\\";
            if (sFile.indexOf(pathSeparater) == -1) {
                pathSeparater = "/";
            }
            int index = sFile.lastIndexOf(pathSeparater);
            String fileSimpleName = sFile.substring(index + 1, sFile.length());
            String parentPath = sFile.substring(0, index);
            fileInfo.setFile(fileSimpleName);
            fileInfo.setParent(parentPath);

        }
        return fileInfo;
    }

    /**
     * Returns the parent directory and simple name after removing one trailing separator.
     * /dir1/dir2/my_file gives /dir1/dir2 and my_file, /my_file gives / and my_file, and a path
     * with no separator gives the path in both slots.
     */
    private String[] splitParentFile(String sFile) {
        String[] files = new String[2];
        sFile = stripTrailingDirSep(sFile);

        //sFile = windows: e:\dir1\dir2\my_file
        //sFile = unix: /dir1/dir2/my_file
        String pathSeparater = "\\";
        if (sFile.indexOf(pathSeparater) == -1) {
            pathSeparater = "/";
        }
        int index = sFile.lastIndexOf(pathSeparater);
        if (index > 0) {
            // The parent also loses its own trailing separator, so a doubled separator does not
            // reach the command.
            files[0] = stripTrailingDirSep(sFile.substring(0, index));
            files[1] = sFile.substring(index + 1, sFile.length());
        } else if (index == 0) {
            files[0] = pathSeparater;
            files[1] = sFile.substring(1);
        } else {
            files[0] = sFile;
            files[1] = sFile;
        }
        return files;
    }

    /**
     * Only one trailing backslash or slash is removed, e.g. /a// becomes /a/.
     */
    private String stripTrailingDirSep(String sPath) {
        String sResult;
        if (sPath.endsWith("\\")) {
            sResult = sPath.substring(0, sPath.length() - 1);
        } else if (sPath.endsWith("/")) {
            sResult = sPath.substring(0, sPath.length() - 1);
        } else {
            sResult = sPath;
        }

        return sResult;
    }

}
