package com.mitebex.apex.model.reports;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class EventDataBag {

	private String key;
	private List<String> values;
	
	/**
	 * The get key.
	 * 
	 *         return key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * The set key.
	 * 
	 * @param key
	 *            the key to set
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * The get values.
	 * 
	 *         return values
	 */
	public List<String> getValues() {
		if (values == null)
			values = new ArrayList<String>();
		
		return values;
	}

	/**
	 * The set values.
	 * 
	 * @param newvalues
	 *            the values to set; null entries are stored as empty strings
	 */
	public void setValues(List<String> newvalues) {
		this.getValues().clear();
		for(String newvalue : newvalues)
		{
			if (newvalue == null)
			{
				this.getValues().add("");
			}
			else
			{
				this.getValues().add(newvalue);
			}
		}
	}
	
	public void setValue(String newvalue) {
		this.getValues().clear();
		this.getValues().add(newvalue);
	}
	
	public static Comparator<EventDataBag> getDefaultComparator()
	{
		return new DefaultEventDataBagComparator();
	}
}
