/*
 * Reading side over a DdsBrowseStream: it forwards timeout changes and reads to the stream, which
 * does the framing of replies.
 */
package com.talveno.mobilize.ddsclient.browse;

public class DdsBrowseMessageReader {
    private DdsBrowseStream ddsBrowseStream;

    public DdsBrowseMessageReader(DdsBrowseStream stream) {
        this.ddsBrowseStream = stream;
        ddsBrowseStream.setTimeout(stream.getTimeout());
    }

    public void setDdsPcResponseTimeoutInMS(int timeoutInMS){
        ddsBrowseStream.setTimeout(timeoutInMS);
    }

    public String readResponse() throws Exception {
        return ddsBrowseStream.readResponse();
    }

    /**
     * Returns the whole reply, including the status line that setDdsResponse looks for.
     */
    public String readBrowseResponse(boolean useUtf8Decoding) throws Exception {
        return ddsBrowseStream.readBrowseResponse(useUtf8Decoding);
    }

}
