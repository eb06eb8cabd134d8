package com.talveno.mobilize.jte.web;

/**
 * Wrapper for user-friendly exception messages that indicate something went wrong
 * during an Ajax/DWR request.
 */
public class DwrUserFriendlyException extends Exception
{
    public DwrUserFriendlyException(String message)
    {
        super(message);
    }
}
