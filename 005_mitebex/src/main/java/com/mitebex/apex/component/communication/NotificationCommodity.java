package com.mitebex.apex.component.communication;

import com.mitebex.apex.model.devices.DeviceType;

import java.util.List;
import java.util.Map;

/**
 * Notification specific Commodity.
 */
public class NotificationCommodity extends Commodity
{
	private DeviceType deviceType;
    
    /**
     * Returns all message parts of the commodity joined together in a string.
     * 
     * @return
     */
    public String getBody()
    {
        // Parts are joined with no separator, e.g. ["Hel","lo"] gives "Hello". The message
        // override is used when set. An absent message gives "".
        StringBuffer body = new StringBuffer();
        if (fieldExists("message"))
        {
            List<String> values = getStringListValue("message");
        	
            for (String value : values)
        	{
        	    body.append(value);
        	}
        }
        
        return body.toString();
    }
    
    /**
     * Returns all HTML message parts of the commodity joined together in a string.
     * 
     * @return
     */
    public String getHtmlBody()
    {
        StringBuffer body = new StringBuffer();
        // Unlike "message", "htmlmessage" has no override field and is read only from data.
        if (fieldExists("htmlmessage"))
        {
            List<String> values = getStringListValue("htmlmessage");
            
            for (String value : values)
        	{
        	    body.append(value);
        	}
        }
        
        return body.toString();
    }
	
	@Override
	public CommodityType getCommodityType()
	{
		return CommodityType.NOTIFICATION;
	}

    /**
	 * @return the deviceType
	 */
	public DeviceType getDeviceType()
	{
		return this.deviceType;
	}

	/**
	 * @param deviceType the deviceType to set
	 */
	public void setDeviceType(DeviceType deviceType)
	{
		this.deviceType = deviceType;
	}
	
    @Override
    public NotificationCommodity clone()
    {
        // Copies the device type, the case flag and a copy of each field. The id and the
        // message/choices overrides are not copied.
        NotificationCommodity clone = new NotificationCommodity();
        
        clone.setDeviceType(getDeviceType());
        clone.setCaseSensitive(isCaseSensitive());
        
        for (Map.Entry<String, CommodityField> entry : getData().entrySet())
        {
            CommodityField field = entry.getValue().clone();
            // Each field is stored under its own name; addData makes that name the same as its
            // original key.
            clone.getData().put(field.getName(), field);
        }
        
        return clone;
    }
}
