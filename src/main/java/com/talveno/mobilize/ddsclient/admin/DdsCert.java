/*
 * Builds addtrust and deltrust commands for CA certificates. For addtrust the PEM text is
 * URL-encoded. For deltrust the fingerprint is either supplied directly or derived from the
 * certificate through CertProcessor. The command is built on the first getDdsCmd call and cached.
 * Two static parsers split trusted-CA lines from two text formats into type, DN and fingerprint.
 */
package com.talveno.mobilize.ddsclient.admin;

import com.talveno.mobilize.ddsclient.core.exception.DdsClientException;
import com.talveno.mobilize.ddsclient.core.message.DdsMessage;
import com.talveno.mobilize.ddsclient.util.CertProcessor;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

public class DdsCert extends DdsMessage
{
    public enum Action {addtrust, deltrust };

    private String	strCert;
    private String	certDN;
    private String	certFingerPrint;
    /**
     * Set only by the certificate constructor; the fingerprint constructor supplies both values,
     * so the lazy getters never need a processor on that path.
     */
    private CertProcessor certProcessor;
    private Action	action;
    private String	ddsCmd;

    public DdsCert(Action action, String strCert)
    {
        this.action = action;
        this.strCert = strCert;
        certProcessor = new CertProcessor(strCert);
    }

    public DdsCert(String certFingerPrint, String certDN)
    {
        this.certFingerPrint = certFingerPrint;
        // A null DN becomes "", so getCertDN returns it and does not try the processor.
        this.certDN = certDN == null ? "" : certDN;
        this.action = Action.deltrust;
    }

    public String getDdsCmd() throws DdsClientException
    {
        // The first build is cached, so later calls return the same string without re-encoding.
        if (this.ddsCmd != null)
            return this.ddsCmd;

        if (this.action == Action.addtrust) {
            try {
            	// URLEncoder turns spaces into "+", which is then replaced with "%20"; a literal
            	// "+" was already encoded as "%2B", so it is unaffected. For example, "a b"
            	// becomes "a%20b".
            	String	encodedCert	= URLEncoder.encode(this.strCert, "UTF-8");
            	encodedCert	= encodedCert.replace( "+", "%20" );
                this.ddsCmd = this.action.toString() + " " + encodedCert;
            } catch (Exception ex) {
                String errorMsg = "Could not encode certificate:";
                DdsClientException	dcEx	= new DdsClientException( errorMsg);
                dcEx.initCause( ex);
                throw dcEx;
            }
        } else if (this.action == Action.deltrust) {
            // With the certificate constructor, the fingerprint is computed here from the
            // certificate through getCertFingerPrint.
            this.ddsCmd = this.action.toString() + " " + getCertFingerPrint();
        }

        return this.ddsCmd;
    }

    public String getCertDN() throws DdsClientException
    {
        // Extracted on first request and cached in the field.
        if (this.certDN == null) {
            try {
                this.certDN = this.certProcessor.getDN();
            } catch (Exception ex) {
                String	errorMsg	= "Could not extract CA distinguished name from the certificate:";
                DdsClientException	dcEx	= new DdsClientException( errorMsg);
                dcEx.initCause( ex);
                throw dcEx;
            }
        }

        return this.certDN;
    }

    public String getCertFingerPrint() throws DdsClientException
    {
        // Computed as a SHA-1 fingerprint on first request, then cached.
        if (this.certFingerPrint == null) {
            try {
                this.certFingerPrint = this.certProcessor.getSHA1FingerPrint();
            } catch (Exception ex) {
                String	errorMsg	= "Could not extract CA distinguished name from the certificate:";
                DdsClientException	dcEx	= new DdsClientException( errorMsg);
                dcEx.initCause( ex);
                throw dcEx;
            }
        }

        return this.certFingerPrint;
    }

    boolean isDeleteAction()
    {

        return this.action == Action.deltrust;
    }

    public Action getAction()
    {
        return action;
    }

    //Format: trusted ca /O=<org>/OU=<unit>/CN=<name>/emailAddress=<email> ca_fingerprint=<fingerprint>
    public static String[] parserTrustedCADNFromDisplay(String trustedCAItem)
    {
    	// For "trusted ca /O=X/CN=Y ca_fingerprint=AB" this gives type "trusted ca", DN
    	// "/O=X/CN=Y" and fingerprint "AB". Both markers must be present, with "/" before
    	// "ca_fingerprint", or substring throws.
    	int	index1	= trustedCAItem.indexOf( "/");
    	int	index2	= trustedCAItem.indexOf( "ca_fingerprint");

    	String	trustedType	= trustedCAItem.substring( 0, index1).trim();
    	String	trustedCaDn	= trustedCAItem.substring( index1, index2).trim();
    	// Strips a literal backslash-n pair (two characters) left at the end of the DN text.
    	if ( trustedCaDn.endsWith( "\\n") == true ) {
    	    trustedCaDn = trustedCaDn.substring(0, trustedCaDn.length() - 2);
            }
    	String	trustedCaFingerPrint
    		= trustedCAItem.substring(
    				index2 + "ca_fingerprint=".length(),
    				trustedCAItem.length());

    	return	new String[] { trustedType, trustedCaDn, trustedCaFingerPrint};
    }

    public static String[] parserTrustedCADN(String trustedCAItem)
    {
        //Format: <type>: fp=<fingerprint>/O=<org>/OU=<unit>/CN=<name>/emailAddress=<email>
        int	index1	= trustedCAItem.indexOf( ":");
        int	index2	= trustedCAItem.indexOf( "fp=");
        int	index3	= trustedCAItem.indexOf( "/");
        // The type keeps its colon. For "root: fp=AB12/O=X/CN=Y" this yields "root:", DN
        // "/O=X/CN=Y" and fingerprint "AB12". The fingerprint must not contain "/".
        String	trustedType	= trustedCAItem.substring( 0, index1 + 1).trim();
        String	trustedCaFingerPrint	= trustedCAItem.substring( index2 + 3, index3).trim();
        String	trustedCaDn	= trustedCAItem.substring( index3, trustedCAItem.length()).trim();

        return	new String[] {
        	trustedType,
        	trustedCaDn,
        	trustedCaFingerPrint};
    }

    /**
     * Applies the parent's filtering, then also removes empty lines.
     */
    protected List<String> purgeSuccessResponses(List<String>	responseItems)
    {

        List<String>    retList = super.purgeSuccessResponses(responseItems);
        Iterator<String> iter = retList.iterator();
        while (iter.hasNext()) {
            if (iter.next().length() == 0) {
                iter.remove();
            }
        }

        return retList;
    }
}
