package com.mitebex.apex.model.reports;

import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.foundation.log.LogProxy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class EventDataBag {

	private String key;
	private List<String> values;

	public static class DefaultEventDataBagComparator implements Comparator<EventDataBag> {
		public int compare(EventDataBag bag1, EventDataBag bag2) {
			if (bag1 == null || bag2 == null) {
				// A null bag raises ClassCastException rather than being ordered. Both keys must
				// be non-null for the comparison below.
				throw new ClassCastException(new LogProxy(PersonImpl.PersonTargetNameComparator.class).logString(LogMessages.INVALID_PER_NULL_COMPARE));
			}

			return bag1.getKey().compareToIgnoreCase(bag2.getKey());
		}
	}
	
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
