/*
 * Builds a result holding a status string, a server time text and an array of device names copied
 * from organisation device records. The constructor does all the conversion, and the setters only
 * replace whole fields afterwards.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.devices.OrgDeviceName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class FindCompanyDeviceNamesReturn
{
    private String status ;
    String serverTimestamp;
    private DeviceName[] deviceNames;

    public FindCompanyDeviceNamesReturn(
            Date            serverTimestamp,
            SoapReturnStatus statusCode ,
            List<OrgDeviceName>           deviceNamesList)
    {
        // The pattern uses an unpadded 12-hour hour plus an AM/PM marker and is formatted in GMT;
        // for example, 00:30:00 GMT renders its time part as 12:30:00 AM in an English locale.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
        TimeZone gmtZone = TimeZone.getTimeZone("GMT");
        dateFormatter.setTimeZone(gmtZone);

        this.serverTimestamp = dateFormatter.format(serverTimestamp);
        this.status          = statusCode.toString();

        ArrayList<DeviceName> deviceNameArray = new ArrayList<DeviceName>();
        // A null list yields an empty array rather than null, so getDeviceNames returns null only
        // if setDeviceNames is later called with null.
        if(deviceNamesList != null)
        {
            for(Iterator<OrgDeviceName> iterator = deviceNamesList.iterator(); iterator.hasNext();)
            {
                OrgDeviceName orgDeviceName = iterator.next();
                deviceNameArray.add(new DeviceName(orgDeviceName.getName()));
            }
        }
        setDeviceNames(deviceNameArray.toArray(new DeviceName[0]));
    }

    public DeviceName[] getDeviceNames()
    {
        return deviceNames;
    }

    public void setDeviceNames(DeviceName[] deviceNames)
    {
        this.deviceNames = deviceNames;
    }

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


} // EOF: FindCompanyDeviceNamesReturn
