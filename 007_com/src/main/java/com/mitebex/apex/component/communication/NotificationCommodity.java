/*
 * Defines a commodity of type NOTIFICATION that also carries a device type. Its plain and HTML
 * bodies are read from fields named by its own KEYS array, which is separate from the array in
 * Commodity. Each body is the concatenation of that field's values, read through the inherited
 * lookup and its case rules. clone builds a copy whose fields are independent of the source.
 */
package com.mitebex.apex.component.communication;

import com.mitebex.apex.model.devices.DeviceType;

import java.util.Iterator;
import java.util.Map;

public class NotificationCommodity extends Commodity
{
	private DeviceType deviceType;

	/**
	 * KEYS[1] names the plain body field and KEYS[0] names the HTML body field.
	 */
	static private final String [] KEYS ;
	
	// each string is decoded by XOR-ing its characters with a five-value key
	static { 
		String[] strings = new String[] { "", "" };
		for(int n = 0 ; n < strings.length ; n++)
		{
			char[] v1z = strings[n].toCharArray();
			for(int i1 = 0 ; i1 < v1z.length ; i1++)
			{
				int keychar;
				switch(i1 % 5)
				{
					case 0 : keychar = 44 ; break ;
					case 1: keychar = 69 ; break ;
					case 2 : keychar = 12 ; break ;
					case 3: keychar = 60 ; break ;
					default: keychar = 91 ; break ;
				}
				v1z[i1] = (char)(v1z[i1]^keychar) ;
			}
			strings[n] = new String(v1z).intern();
		}
		KEYS = strings ;
	}
	
	public NotificationCommodity() {
		super();
	}
	
	/**
	 * Values are joined with no separator, so ["Hello ", "world"] gives "Hello world". A missing
	 * or empty field gives an empty string.
	 */
	public String getBody()
	{
		boolean b = flag ;
		StringBuffer buff = new StringBuffer();
		if(fieldExists(KEYS[1])) {
			Iterator<String> i = getStringListValue(KEYS[1]).iterator();
			boolean floop_i = !b ;
			value: do {
				if(floop_i)
				{
					if(!i.hasNext()) break value ;
					floop_i = false ;
				} else
				{
					buff.append(i.next());
					floop_i = true ;
				}
			} while(true) ;
		}
		return buff.toString();
	}
	
	/**
	 * Joins values the same way as getBody, but over the field named by KEYS[0].
	 */
	public String getHtmlBody()
	{
		boolean b = flag ;
		StringBuffer buff = new StringBuffer();
		if(fieldExists(KEYS[0])) {
			Iterator<String> i = getStringListValue(KEYS[0]).iterator();
			boolean floop_i = !b ;
			value: do {
				if(floop_i)
				{
					if(!i.hasNext()) break value ;
					floop_i = false ;
				} else
				{
					buff.append(i.next());
					floop_i = true ;
				}
			} while(true) ;
		}
		return buff.toString();
	}

	public CommodityType getCommodityType() {
		return CommodityType.NOTIFICATION;
	}
	

	public DeviceType getDeviceType()
	{
		return deviceType;
	}

	public void setDeviceType(DeviceType deviceType)
	{
		this.deviceType = deviceType;
	}

	/**
	 * Copies the device type, the case mode and a clone of each field, keyed by the field's name
	 * rather than the source map key. The id and the message and choices overrides are not copied,
	 * and the DeviceType object is shared with the source.
	 */
	public NotificationCommodity clone()
	{
		boolean b = flag ;
		NotificationCommodity commodity = new NotificationCommodity();
		
		commodity.setDeviceType(getDeviceType());
		commodity.setCaseSensitive(isCaseSensitive());

		Iterator<Map.Entry<String, CommodityField>> i = getData().entrySet().iterator();
		boolean floop_i = !b ;
		do {
			if(floop_i)
			{
				if(!i.hasNext()) break ;
				floop_i = false ;
			} else
			{
				Map.Entry<String, CommodityField> entry = i.next();
				
				CommodityField srcCommodityField = entry.getValue();
				CommodityField destCommodityField = srcCommodityField.clone();
				
				commodity.getData().put(destCommodityField.getName(), destCommodityField);
				floop_i = true ;
			}
		} while(true) ;
		return commodity;
	}
}
