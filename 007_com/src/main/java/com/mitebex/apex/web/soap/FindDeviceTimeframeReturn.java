/*
 * Converts a set of date rules into SoapDeviceTimeframe entries wrapped in SoapDeviceTimeframes,
 * together with a status string and a GMT server time text. Each rule is cast before conversion,
 * so a rule of any other DateRule type stops construction with a ClassCastException.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.time.DateRule;
import com.mitebex.apex.model.time.RepeatingPattern;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;

public class FindDeviceTimeframeReturn
{
    private String status;
    String serverTimestamp;
    private SoapDeviceTimeframes deviceTimeframes;

    public FindDeviceTimeframeReturn(
            Date             serverTimestamp,
            SoapReturnStatus statusCode,
            Set<DateRule>  ruleList)
    {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
        TimeZone gmtZone = TimeZone.getTimeZone("GMT");
        dateFormatter.setTimeZone(gmtZone);
        this.serverTimestamp = dateFormatter.format(serverTimestamp);
        this.status = statusCode.toString();

        ArrayList<SoapDeviceTimeframe> deviceTimeframeArray = new ArrayList<SoapDeviceTimeframe>();
        // A null set yields a wrapper around an empty array; the wrapper itself is always created.
        if(ruleList != null)
        {
            for(Iterator it = ruleList.iterator() ; it.hasNext() ; )
            {
                // every rule in the set is expected to be a RepeatingPattern
                RepeatingPattern rules = (RepeatingPattern)it.next();
                // Entries follow the set's iterator order, and the declared Set type promises no
                // particular order.
                deviceTimeframeArray.add(new SoapDeviceTimeframe(rules));
            }
        }
        // The list is converted to an array before wrapping, because the wrapper constructor takes
        // an array.
        setDeviceTimeframes(new SoapDeviceTimeframes(deviceTimeframeArray.toArray(new SoapDeviceTimeframe[0])));
    }

    public SoapDeviceTimeframes getDeviceTimeframes()
    {
        return deviceTimeframes;
    }

    public void setDeviceTimeframes(SoapDeviceTimeframes deviceTimeframes)
    {
        this.deviceTimeframes = deviceTimeframes;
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
