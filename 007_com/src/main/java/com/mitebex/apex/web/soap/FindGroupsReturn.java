/*
 * Builds a result holding a status string, a GMT server time text and the given group array
 * wrapped in SoapGroups.
 */
package com.mitebex.apex.web.soap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FindGroupsReturn
{
    private String status;
    private SoapGroups matchingGroups;
    String serverTimestamp;

    public FindGroupsReturn(
            Date             serverTimestamp,
            SoapReturnStatus statusCode,
            SoapGroup[]         groups)
    {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
        TimeZone gmtZone = TimeZone.getTimeZone("GMT");
        dateFormatter.setTimeZone(gmtZone);

        // Uses the same day/month/year 12-hour GMT pattern as the other result types, so a time of
        // 13:00:00 GMT prints as 1:00:00 PM in an English locale.
        this.serverTimestamp = dateFormatter.format(serverTimestamp);
        this.status = statusCode.toString();

        // The array is passed straight to the wrapper; no null check or copy happens here.
        matchingGroups = new SoapGroups(groups);
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getStatus()
    {
        return status;
    }

    public void setMatchingGroups(SoapGroups matchingGroups)
    {
        this.matchingGroups = matchingGroups;
    }

    public SoapGroups getMatchingGroups()
    {
        return matchingGroups;
    }

    public String getServerTimestamp()
    {
        return serverTimestamp;
    }

    public void setServerTimestamp(String serverTimestamp)
    {
        this.serverTimestamp = serverTimestamp;
    }
}
