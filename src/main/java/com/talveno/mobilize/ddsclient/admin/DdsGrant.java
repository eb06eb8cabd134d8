/*
 * Builds grant, ungrant and deny commands for a privilege on a named entity and a quoted user,
 * with an optional CA authority, forced user, directory and template hashes. Replies about
 * undefined or unresolvable users become an InvalidUserDataException, and the "Done." and
 * "Matching grant not found." replies are filtered out.
 */
package com.talveno.mobilize.ddsclient.admin;

import com.talveno.mobilize.ddsclient.core.exception.DdsClientException;
import com.talveno.mobilize.ddsclient.core.exception.InvalidUserDataException;
import com.talveno.mobilize.ddsclient.core.message.DdsMessage;
import com.talveno.mobilize.ddsclient.util.DCLogger;

import java.util.ArrayList;
import java.util.List;

public class DdsGrant extends DdsMessage
{
    public enum Action { grant, ungrant, deny };
    public enum Privilege { all, display, admin, upgrade, jobdisplay, jobadmin, restricted_access, access, connections };
    private String ddsCmd;

    public DdsGrant(Action action, Privilege privilege, String entityName, String authority, String user)
    {
        String grantPrivilege = privilege.toString();
        // Enum constants cannot contain a hyphen, so the command word is mapped to
        // "restricted-access".
        if (grantPrivilege.equals("restricted_access")) {
            grantPrivilege = "restricted-access";
        }

        String direction = ""; 
        String fingerPrint = "";

        // Only the connections privilege inserts "to" before the entity name.
        if (privilege == Privilege.connections) {
            direction = "to";
        }

        if ((authority != null) && !authority.equals(""))
            fingerPrint = "ca=" + authority;

        // Empty parts leave doubled spaces. For example, (grant, display, "node1", null, "u1")
        // yields grant display  node1  "u1".
        this.ddsCmd = action.toString() + " " + grantPrivilege + " " + direction + " " + entityName + " " + fingerPrint + " \"" + user + "\"";
    }

    public DdsGrant(Action action, Privilege privilege, String entityName, String authority, String user, String forcedUser, String forcedDir, List<String> componentHashes)
    {
        String grantPrivilege = privilege.toString();
        if (grantPrivilege.equals("restricted_access")) {
            grantPrivilege = "restricted-access";
        }

        String direction = ""; 
        if (privilege == Privilege.connections) {
            direction = "to";
        }

        String fingerPrint = "";
        if ((authority != null) && !authority.equals("")) {  
            fingerPrint = "ca=" + authority;
        }

        // Null forced user and directory become empty strings, which adds trailing spaces instead
        // of tokens.
        if (forcedUser != null) {
            forcedUser = "forced_user=\"" + forcedUser + "\"";
        } else {
            forcedUser = "";
        }

        if (forcedDir != null) {
            forcedDir = "dir=\"" + forcedDir + "\"";
        } else {
            forcedDir = "";
        }

        this.ddsCmd = action.toString() + " " + grantPrivilege + " " + direction + " " + entityName + " " + fingerPrint + " \"" + user + "\" " + forcedUser + " " + forcedDir; 
    
        // Each hash adds one template_hashed token; the list must not be null, and an empty list
        // adds nothing.
        for(String componentHash : componentHashes) {
        	this.ddsCmd += (" template_hashed=" + componentHash);
        }
    }

    public String getDdsCmd()
    {
        return this.ddsCmd;
    }

    /**
     * After the parent's checks, a line about an undefined or unresolvable user is logged and
     * raised as invalid user data.
     */
    protected void checkNegativeDdsResponse(String responseItem, long responseItemId) throws DdsClientException {
        super.checkNegativeDdsResponse(responseItem, responseItemId);
		
        // Report users that are not defined on this instance
		if ( responseItem.startsWith( "User") && (
			responseItem.indexOf( "is not defined") != -1 || 
			responseItem.indexOf( "cannot be resolved") != -1) ) {
			DCLogger.warning(getClass(), responseItem);
			InvalidUserDataException	ex	= new InvalidUserDataException(responseItem);
			throw	ex;
		}
    }

    /**
     * Both lines are matched case-insensitively, so ungranting a grant that does not exist leaves
     * no result lines.
     */
    protected List<String> purgeSuccessResponses(List<String> responseItems)
    {
        List<String> retList = new ArrayList<String>();

        for (String response : responseItems) {
            if (!response.equalsIgnoreCase("Matching grant not found.") && !response.equalsIgnoreCase("Done.")) {
                retList.add(response);
            }
        }

        return retList;
    }

}
