/*
 * Holds one field of a commodity: a name, an ordered list of string values and two ids. Two
 * helpers measure the values, one summing their string lengths and one taking the largest. clone
 * makes a copy with its own value list, so the copy's values can change without touching the
 * source.
 */
package com.mitebex.apex.component.communication;

import com.mitebex.apex.TelviRoObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CommodityField extends TelviRoObject implements Serializable 
{
	public static final int MAX_FIELD_VALUE = 4000;
	private long id;
	private String name;
	private List<String> values;
	private transient long commodityId;

	// the string is decoded by XOR-ing its characters with a five-value key
	static
	{ 
		char v2z [] = "".toCharArray() ;
		for(int p = 0 ; p < v2z.length ; p++)
		{
			int keychar ;
			switch(p % 5)
			{
				case 0 : keychar = 77 ; break ;
				case 1: keychar = 106 ; break ;
				case 2 : keychar = 96 ; break ;
				case 3: keychar = 7 ; break ;
				default: keychar = 30 ; break ;
			}
			v2z[p] = (char)(v2z[p]^keychar) ;
		}
		NAME_SUFFIX = new String(v2z).intern();
	}
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public List<String> getValues() {
		return values;
	}
	
	public void setValues(List<String> values) {
		this.values = values;
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append(new StringBuilder("{").append(name).append(NAME_SUFFIX).toString());
		buff.append(values.toString());
		return buff.toString();
	}

	public List<Object> registerMyEquates()
	{
		return createEquatesList(new Object[]{getId(), getName(), getValues()});
	}
	
	
	/**
	 * Copies the name and copies the values into a new list, so adding or removing values on the
	 * copy leaves the source unchanged. id and commodityId are not copied and stay 0.
	 */
	public CommodityField clone()
	{
		CommodityField clonedCommodityField = new CommodityField();
		clonedCommodityField.setName(getName());
		List<String> newValues = new ArrayList<String>();
		newValues.addAll(getValues());
		
		clonedCommodityField.setValues(newValues);
		return clonedCommodityField;
	}
	
	public long getCommodityId()
	{
		return commodityId;
	}

	public void setCommodityId(long commodityId)
	{
		this.commodityId = commodityId;
	}

	/**
	 * Sums the lengths of all values, so ["ab", "cde"] gives 5. A null or empty list gives 0.
	 */
	public int getTotalValuesLength()
	{
		boolean b = com.mitebex.apex.component.communication.Commodity.flag;
		int totalValuesLength = 0;
		List<String> fieldValues = this.getValues();
		if(fieldValues != null) {
			Iterator<String> i = fieldValues.iterator();
			boolean floop_i = !b ;
			value: do {
				if(floop_i)
				{
					if(!i.hasNext()) break value ;
					floop_i = false ;
				} else
				{
					totalValuesLength += (i.next()).length();
					floop_i = true ;
				}
			} while(true) ;
		}
		
		return totalValuesLength;
	}

	/**
	 * Returns the length of the longest value, so ["ab", "cde"] gives 3. A null or empty list
	 * gives 0.
	 */
	public int getMaxValueLength()
	{
		boolean b = com.mitebex.apex.component.communication.Commodity.flag;
		int maxValuesLength = 0;
		List<String> fieldValues = this.getValues();
		if(fieldValues != null) {
			Iterator<String> i = fieldValues.iterator();
			boolean floop_i = !b ;
			value: do {
				if(floop_i)
				{
					if(!i.hasNext()) break value ;
					floop_i = false ;
				} else
				{
					String val = i.next();
					if(val.length() > maxValuesLength) {
						maxValuesLength = val.length();
						floop_i = true ;
					} else floop_i = true ;
				}
			} while(true) ;
		}
		
		return maxValuesLength;
	}
	static private final String NAME_SUFFIX ;
}
