/*
 * Wraps each Event from a list in a SoapFindEvent and stores the resulting array with a status
 * string and a GMT server time text. The no-arg constructor instead starts with empty strings and
 * an empty array, so no field is null.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.event.Event;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class FindEventsReturn
{
    String status;
    String serverTimestamp;
    SoapFindEvent[] event;

//constructors
    public FindEventsReturn(){
        status = "";
        serverTimestamp = "";
        event = new SoapFindEvent[0];
    }

    public FindEventsReturn(
            Date             serverTimestamp,
            SoapReturnStatus statusCode,
            List<Event>         event)
    {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
        TimeZone gmtZone = TimeZone.getTimeZone("GMT");
        dateFormatter.setTimeZone(gmtZone);

        this.serverTimestamp = dateFormatter.format(serverTimestamp);
        this.status = statusCode.toString();

        Collection<SoapFindEvent> soapFindEventList = new ArrayList<SoapFindEvent>();
        // A null list leaves the buffer empty, giving a zero-length array.
        if(event != null)
        {
			// The for-each keeps the list's order, so result index i matches list index i.
			for (Event e : event)
			{
				soapFindEventList.add(new SoapFindEvent(e));
            } 
        }
        
        // The constructor parameter named event shadows the field, so the assignment must go
        // through this.
        this.event = soapFindEventList.toArray(new SoapFindEvent[0]);
    }

//methods

    public SoapFindEvent[] getEvent()
    {
        return event;
    }

    public void setEvent(SoapFindEvent[] event)
    {
        this.event = event;
    }

    public String getServerTimestamp()
    {
        return serverTimestamp;
    }


    public void setServerTimestamp(String serverTimestamp)
    {
        this.serverTimestamp = serverTimestamp;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }
}
