/*
 * Wraps the find-responses reply as three bean properties. The no-argument constructor leaves
 * empty strings and a null list, which gives a serializer a blank instance to fill through the
 * setters. The other constructor formats the time in GMT, takes the status text and stores the
 * response list reference as passed.
 */
package com.mitebex.apex.web.soap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * This is the return wrapper for the find responses operation.
 */
public class FindResponsesReturn
{
    private String status;
    private String serverTimestamp;
    private SoapResponseList responseList;
    
    /**
     * This is the shared timestamp pattern: a day-first date and a 12-hour time with an AM/PM
     * marker. Each constructor call builds its own formatter from it.
     */
    private static String     dateFormat       = "dd/MM/yyyy h:mm:ss a";
    
    public FindResponsesReturn()
    {
        this.status = "";
        this.serverTimestamp = "";
        this.responseList = null;
    }
    
    public FindResponsesReturn( Date serverTimestamp, SoapReturnStatus status, SoapResponseList responseList )
    {
        SimpleDateFormat df = new SimpleDateFormat( dateFormat );
        df.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
        this.serverTimestamp = df.format( serverTimestamp );
        this.status = status.toString();
        
        this.responseList = responseList;
    }
    
    public String getStatus()
    {
        return status;
    }
    
    public void setStatus( String status )
    {
        this.status = status;
    }
    
    public String getServerTimestamp()
    {
        return serverTimestamp;
    }
    
    public void setServerTimestamp( String serverTimestamp )
    {
        this.serverTimestamp = serverTimestamp;
    }
    
    public SoapResponseList getResponseList()
    {
        return responseList;
    }
    
    public void setResponseList( SoapResponseList responseList )
    {
        this.responseList = responseList;
    }
}
