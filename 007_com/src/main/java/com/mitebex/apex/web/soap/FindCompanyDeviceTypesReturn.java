/*
 * Builds a result with a status string, a GMT server time text and an array that wraps each device
 * type from a sorted set. The array keeps the set's iteration order, which a SortedSet defines by
 * its ordering.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.devices.DeviceType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TimeZone;

public class FindCompanyDeviceTypesReturn
{
    private String status ;
    String serverTimestamp;
    private SoapDeviceType[] deviceTypes;

    public FindCompanyDeviceTypesReturn(
            Date            serverTimestamp,
            SoapReturnStatus statusCode ,
            SortedSet<DeviceType>      deviceTypes)
    {
        // This is the same day/month/year 12-hour pattern in GMT used by the other result types
        // here, so every timestamp reads alike.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
        TimeZone gmtZone = TimeZone.getTimeZone("GMT");
        dateFormatter.setTimeZone(gmtZone);
        this.serverTimestamp = dateFormatter.format(serverTimestamp);
        this.status = statusCode.toString();

        Collection<SoapDeviceType> deviceTypeNames = new ArrayList<SoapDeviceType>();

        // With a null set the array is empty, not null.
        if(deviceTypes != null)
        {
            Iterator iterator = deviceTypes.iterator();
            while (iterator.hasNext())
            {
                // The raw iterator returns Object, so this cast matches the set's declared element
                // type.
                DeviceType deviceType = (DeviceType)iterator.next();
                deviceTypeNames.add(new SoapDeviceType(deviceType));
            }
        }
        setDeviceTypes(deviceTypeNames.toArray(new SoapDeviceType[0]));
    }

    public SoapDeviceType[] getDeviceTypes()
    {
        return deviceTypes;
    }

    public void setDeviceTypes(SoapDeviceType[] deviceTypes)
    {
        this.deviceTypes = deviceTypes;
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


} // EOF: FindCompanyDeviceTypesReturn
