/*
 * Holds a status string, a GMT server time text and a Holidays object, all set from constructor
 * arguments.
 */
package com.mitebex.apex.web.soap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FindHolidaysReturn 
{
//Private Data
  private String status;
  private String serverTimestamp;
  private Holidays holidays; 
  
// Constructor  
public FindHolidaysReturn(Date serverTimestamp ,String status, Holidays holidays)
    {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
        TimeZone gmtZone = TimeZone.getTimeZone("GMT");
         dateFormatter.setTimeZone(gmtZone);
         this.serverTimestamp = dateFormatter.format(serverTimestamp);
       
        // Unlike the other result types here, status arrives as a ready string rather than a
        // SoapReturnStatus and is stored as given, including null.
        this.status = status;
        
        // The Holidays reference is stored as passed, not copied.
        this.holidays = holidays;
    }


// Methods
public String getServerTimestamp() {
    return serverTimestamp;
}

public void setServerTimestamp(String serverTimestamp) {
    this.serverTimestamp = serverTimestamp;
}

public String getStatus() {
    return status;
}

public void setStatus(String status) {
    this.status = status;
}


public Holidays getHolidays() {
    return holidays;
}

public void setHolidays(Holidays holidays) {
    this.holidays = holidays;
}
        
}
