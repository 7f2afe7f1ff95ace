package com.mitebex.apex.component.communication;

import com.mitebex.apex.TelviRoObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a CommodityField field and it's string value.  
 * The "string" value is actually a list of strings.
 */
public class CommodityField extends TelviRoObject implements Serializable
{
	//FIXME the size of the field should not be hard coded here.
	public static final int MAX_FIELD_VALUE = 4000;
	
    private long id;
	private String name;
	private List<String> values;
	
	// id of the parent commodity; not serialized
	private transient long commodityId;
	
	/**
	 * Get the name of the field.
	 * 
	 * @return the name
	 */
	public String getName() 
	{
		return name;
	}

	/**
	 * Set the name of the field.
	 * @param name the name to set
	 */
	public void setName(String name) 
	{
		this.name = name;
	}

	/**
	 * Get all the values of the field.
	 * @return the values
	 */
	public List<String> getValues() 
	{
		return values;
	}

	/**
	 * Set all the values of the field.
	 * @param values the values to set
	 */
	public void setValues(List<String> values) 
	{
		this.values = values;
	}
	
	/**
	 * Gets the id of this object.
	 * @return Returns the id.
	 */
	public long getId() 
	{
		return id;
	}

	/**
	 * Sets the id of this object.
	 * @param id The id to set.
	 */
	public void setId(long id) 
	{
		this.id = id;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("{" + name + "}:");
		buf.append(values.toString());
		return buf.toString();
	}
	
	@Override
	public List<Object> registerMyEquates()
	{
		// The id is part of the equates, and clone does not copy it.
		return createEquatesList(new Object[] {
			this.getId(), this.getName(), this.getValues() });
	}
	
	@Override
	public CommodityField clone()
	{
		// Copies the name and a new list holding the same strings. The id and commodityId are left
		// at 0. A null value list throws a NullPointerException.
		CommodityField clone = new CommodityField();
		
		clone.setName(getName());
		
		List<String> values = new ArrayList<String>();
		values.addAll(getValues());
		clone.setValues(values);
		
		return clone;
	}
    
    /**
     * Gets the {@link CommodityField}'s parent commodity id.
     * 
     * @return
     */
    public long getCommodityId()
    {
        return commodityId;
    }

    /**
     * Sets the {@link CommodityField}'s parent commodity id.
     *  
     * @param commodityId
     */
    public void setCommodityId(long commodityId)
    {
        this.commodityId = commodityId;
    }
    
    /**
     * Gets the total length of all values in this Commodity Field.
     * @return
     */
    public int getTotalValuesLength()
    {
    	// Sum of all value lengths, e.g. ["ab","cde"] gives 5. A null list gives 0, and a null
    	// element throws a NullPointerException.
    	int retVal = 0;
    	List<String> values = getValues();
    	
    	if (values != null)
    	{
    		for (String value: values)
    		{
    			retVal += value.length();
    		}
    		return retVal;
    	}
    	else
    	{
    		return retVal;
    	}
    }
    
    public int getMaxValueLength()
    {
    	// Length of the longest value, e.g. ["ab","cde"] gives 3. A null or empty list gives 0.
    	int retVal = 0;
    	List<String> values = getValues();
    	
    	if (values != null)
    	{
    		for (String value: values)
    		{
    			if (value.length() > retVal)
    			{
    				retVal = value.length(); 
    			}
    		}
    		return retVal;
    	}
    	else
    	{
    		return retVal;
    	}
    }
}
