package com.mitebex.apex.component.communication;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a unit object to be processed in the TelviRo system.  
 */
public abstract class Commodity extends TelviRoObject 
{
	private long id;

	/**
	 * Map of all fields being used to either track or process this information carrying unit. 
	 **/
	private Map <String, CommodityField> data;

	/**
	 * Should the Commodity be case-sensitive in it's key values.
	 */
	private boolean caseSensitive = false;

	// Not serialized; when set, these take precedence over the "message" and "choices" entries in data
	private transient CommodityField messageCommodityField;
	private transient CommodityField choicesCommodityField;

	/**
	 * Creates an empty Commodity.
	 */
	public Commodity() 
	{
	}

	/**
	 * Creates an empty Commodity.
	 * 
	 * @param caseSentive Should the Commodity object be case-sensitive in it's key values.
	 */
	public Commodity(boolean caseSentive) 
	{
		this.caseSensitive = caseSentive;
	}

	/**
	 * The message/choices override check uses the raw key, before makeKey. The stored list itself
	 * is returned, not a copy, so changing it changes this commodity. A missing field, or one with
	 * no values, yields an empty list.
	 */
	public List<String> getStringListValue(String key)
	{
		if (checkCommodityFields(key))
		{
			return getCommodityFieldValues(key);
		}
		
		ensureValid();
		
		// makeKey throws TelviRoInvalidArgumentException for a key that
		// StringUtility.isEmptyString reports empty.
		key = makeKey(key);
		List<String> rList = new ArrayList<String>();

		// No need to check if returned null because we just checked for it.
		if (fieldExists(key)) 
		{
			CommodityField field = getData().get(key);
			rList = field.getValues();
		}

		return rList;
	}

	/**
	 * Retrieves a value for the passed in key.  This should only be used for single value fields.
	 * 
	 * @param key
	 * @return A string representation of the field value.
	 */
	public String getStringValue(String key)
	{
		// Stays null when the field is absent or has no values; only the first value is returned.
		String result = null;

		ensureValid();
		
		key = makeKey(key);
		// No need to check if returned null
		if (checkCommodityFields(key))
		{
			List<String> values = getCommodityFieldValues(key);
			if (values != null && values.size() > 0)
			{
				result = values.get(0);
			}
		}
		else if (fieldExists(key)) 
		{
			CommodityField field = (CommodityField)getData().get(key);
			result = (String)field.getValues().get(0);
		}
		return result;
	}

	/**
	 * Retrieves a value for the passed in key.  This should only be used for single value fields.
	 * 
	 * @param key
	 * @return A string representation of the field value converted to a float.
	 */
	public float getFloatValue(String key)
	{
		// Returns 0 when the field is absent. Float.parseFloat throws NumberFormatException when
		// the first value is not a number.
		float result = 0;

		ensureValid();
		
		key = makeKey(key);

		if (fieldExists(key)) 
		{
			CommodityField field = getData().get(key);
			List<String> values = field.getValues();
			if (values == null || values.size() == 0)
			{
				throw new TelviRoInvalidDataException();
			}
			String temp = values.get(0);
			result = Float.parseFloat(temp);
		}

		return result;
	}

	/**
	 * Retrieves an value for the passed in key.  This should only be used for single value fields.
	 * 
	 * @param key
	 * @return				A int representation of the getValue(key)
	 */
	public int getIntValue(String key)
	{
		// Returns 0 when the field is absent. Integer.parseInt throws NumberFormatException on
		// text such as "4.5" or a value beyond the int range.
		int result = 0;

		ensureValid();
		
		key = makeKey(key);
		if (fieldExists(key)) 
		{
			CommodityField field = getData().get(key);
			List<String> values = field.getValues();
			if (values == null || values.size() == 0)
			{
				throw new TelviRoInvalidDataException();
			}
			String temp = values.get(0);
			result = Integer.parseInt(temp);
		}

		return result;
	}

	/**
	 * Retrieves a value for the passed in key.  This should only be used for single value fields.
	 * 
	 * @param key
	 * @return				A long representation of the getValue(key)
	 */
	public long getLongValue(String key)
	{
		// Returns 0 when the field is absent. Long.parseLong throws NumberFormatException when the
		// first value is not a whole number.
		long result = 0;

		ensureValid();
			
		key = makeKey(key);
		if (fieldExists(key)) 
		{
			CommodityField field = getData().get(key);
			List<String> values = field.getValues();
			if (values == null || values.size() == 0)
			{
				throw new TelviRoInvalidDataException();
			}
			String temp = values.get(0);
			result = Long.parseLong(temp);
		}

		return result;
	}

	/**
	 * Retrieves a value for the passed in key.  This should only be used for single value fields.
	 * 
	 * @param key
	 * @return A boolean representation of the field value converted to a boolean.
	 */
	public boolean getBooleanValue(String key)
	{
		// Boolean.parseBoolean gives true only for "true" in any case. Any other text gives false
		// rather than an exception.
		boolean result = false;
			
		ensureValid();
		
		key = makeKey(key);
		
		if (fieldExists(key)) 
		{
			CommodityField field = getData().get(key);
			List<String> values = field.getValues();
			if (values == null || values.size() == 0)
			{
				throw new TelviRoInvalidDataException();
			}
			String temp = values.get(0);
			result = Boolean.parseBoolean(temp);
		}

		return result;
	}

	/**
	 * Add a new multi-value field to this Commodity.
	 * 
	 * @param key
	 * @param values
	 */
	public void addData(String key, List<String> values)
	{
		// The caller's list is stored as is, not copied, so later changes to it show up here. Any
		// existing field under the same key is replaced.
		CommodityField field = new CommodityField();
		key = makeKey(key);
		field.setName(key);
		field.setValues(values);
		getData().put(key, field);
	}
	/**
	 * Add a new single-value value to this Commodity.  
	 * This should only be used when data being added is only intended to be a single field.
	 * 
	 * @param key
	 * @param val
	 */
	public void addData(String key, String val)
	{
		List<String> rValue = new ArrayList<String>();
		// A null or empty value is stored as a field with no values, so fieldExists reports false
		// and the getters return their defaults.
		if (val != null && val.length() > 0)
		{
			rValue.add(val);
		}
		CommodityField field = new CommodityField();
		key = makeKey(key);
		field.setName(key);
		field.setValues(rValue);
		getData().put(key, field);
	}

	/**
	 * Add a new single-value value to this Commodity.  
	 * This should only be used when data being added is only intended to be a single field.
	 * 
	 * @param key
	 * @param val
	 */
	public void addData(String key, int val)
	{
		List<String> rValue = new ArrayList<String>();
		// Stored as decimal text, e.g. 42 becomes "42", which getIntValue parses back.
		rValue.add(new Integer(val).toString());
		CommodityField field = new CommodityField();
		key = makeKey(key);
		field.setName(key);
		field.setValues(rValue);
		getData().put(key, field);
	}

	/**
	 * Add a new single-value value to this Commodity.  
	 * This should only be used when data being added is only intended to be a single field.
	 * 
	 * @param key
	 * @param val
	 */
	public void addData(String key, boolean val)
	{
		List<String> rValue = new ArrayList<String>();
		rValue.add(new Boolean(val).toString());
		CommodityField field = new CommodityField();
		key = makeKey(key);
		field.setName(key);
		field.setValues(rValue);
		getData().put(key, field);
	}

	/**
	 * Add a new single-value value to this Commodity.  
	 * This should only be used when data being added is only intended to be a single field.
	 * 
	 * @param key
	 * @param val
	 */
	public void addData(String key, long val)
	{
		List<String> rValue = new ArrayList<String>();
		rValue.add(new Long(val).toString());
		CommodityField field = new CommodityField();
		key = makeKey(key);
		field.setName(key);
		field.setValues(rValue);
		getData().put(key, field);
	}

	/**
	 * Add a new single-value value to this Commodity.  
	 * This should only be used when data being added is only intended to be a single field.
	 * 
	 * @param key
	 * @param val
	 */
	public void addData(String key, float val)
	{
		List<String> rValue = new ArrayList<String>();
		// Stored via Float.toString, e.g. 1.5f becomes "1.5"; parseFloat returns the same value.
		rValue.add(new Float(val).toString());
		CommodityField field = new CommodityField();
		key = makeKey(key);
		field.setName(key);
		field.setValues(rValue);
		getData().put(key, field);
	}

	/**
	 * Adds a CommodityField
	 * 
	 * @param field
	 */
	public void addData(CommodityField field)
	{
		// The field name is used as the key without makeKey. On a case-insensitive commodity, a
		// mixed-case name will not be found by the getters, which lowercase the key.
		getData().put(field.getName(), field);
	}
	
	/**
	 * Returns the CommodityType of this object.
	 * @return
	 */
	public abstract CommodityType getCommodityType();

	/**
	 * Copies the variables of a ScriptObject into this Commodity, storing each value as a string.
	 * 
	 * @param scriptObject
	 */
	public void convert(ScriptObject scriptObject)
	{
		// Each script variable becomes a field of its values' toString forms. Keys pass through
		// makeKey, and existing fields with the same key are replaced.
		Set<Map.Entry<String, ScriptVariable>> vars = scriptObject.getVariableContainer().entrySet();
		Iterator<Map.Entry<String, ScriptVariable>> i = vars.iterator();

		while(i.hasNext())
		{
			Map.Entry<String, ScriptVariable> entry = i.next();
			String key = entry.getKey();
			ScriptVariable value = entry.getValue();

			List<String> eStringList = new ArrayList<String>();
			
			for (Object s: value)
			{
				eStringList.add(s.toString());
			}
			this.addData(key, eStringList);
		}
	}

	/**
	 * Takes the stored information carrying mechanism, 
	 * which is the way Commodity stores it's internal data objects and turns them into usable 
	 * writable ScriptVariables.
	 *  
	 * @return A Map of Key/Value pairs that follow the ScriptVariable pattern.
	 */
	public Map<String, ScriptVariable> extractAsScriptVariables(boolean forceToBeString)
	{
		return extractAsScriptVariables(forceToBeString, true);
	}
	
	/**
	 * Takes the stored information carrying mechanism, 
	 * which is the way Commodity stores it's internal data objects and turns them into usable 
	 * ScriptVariables. Null values become empty strings.
	 *  
	 * @return A Map of Key/Value pairs that follow the ScriptVariable pattern.
	 */
	public Map<String, ScriptVariable> extractAsScriptVariables(boolean forceToBeString, boolean isWriteable)
	{
		// Map keys are the data keys, while variable names come from each field's name. A null
		// value becomes "".
		Map<String, ScriptVariable> varMap = new HashMap<String, ScriptVariable>();

		Set<Map.Entry<String, CommodityField>> vars = getData().entrySet();
		Iterator<Map.Entry<String, CommodityField>> i = vars.iterator();

		while(i.hasNext())
		{
			Map.Entry<String, CommodityField> entry = i.next();
			String key = entry.getKey();
			CommodityField value = entry.getValue();

			ScriptVariable scriptVar = new ScriptVariable();
			scriptVar.setName(value.getName());
			scriptVar.setWritable(isWriteable);
			
			List<String> values = value.getValues();
			for (String sval: values)
			{
				if (sval == null)
				{
					scriptVar.addValue("",forceToBeString);
				}
				else
				{
					scriptVar.addValue(sval, forceToBeString);
				}
			}

			varMap.put(key, scriptVar);
		}
		
		return varMap;
	}

	/**
	 * Gets the id of this object.
	 */
	public long getId() 
	{
		return id;
	}

	/**
	 * Sets the id of this object.
	 */
	public void setId(long id) 
	{
		this.id = id;
	}

	/**
	 * Sets the Map of fields
	 * 
	 * @param data the fields to set
	 */
	public void setData(Map<String, CommodityField> data) 
	{
		this.data = data;
	}

	/**
	 * Gets a map of all the fields
	 * @return the fields
	 */
	public Map<String, CommodityField> getData() 
	{
		// Created on first use, so setData(null) simply resets to an empty map.
		if (data == null) 
		{
			data = new HashMap<String, CommodityField>();
		}
		return data;
	}

	/**
	 * @param key the field key
	 * @return true if the field exists and has at least one value
	 */
	public boolean fieldExists(String key)
	{
		// When an override is set, "message" and "choices" count as present even if data holds no
		// such field.
		if (checkCommodityFields(key))
		{
			return true;
		}
		
		boolean retVal = false;

		key = makeKey(key);
		if (getData().containsKey(key))
		{
			CommodityField field = getData().get(key);
			// A field with an empty value list counts as absent.
			if(field.getValues().size() > 0)
			{
				retVal = true;
			}
		}
		return retVal;
	}

	/**
	 * Gets an iterator of all fields.
	 * 
	 * @return
	 */
	public Iterator<CommodityField> getFieldIterator()
	{
		return getData().values().iterator();
	}

	/* 
	 * @see com.mitebex.apex.TelviRoObject#registerMyEquates()
	 */
	@Override
	public List<Object> registerMyEquates() 
	{
		// The id and the transient message/choices overrides are not part of the equates.
		return createEquatesList(new Object[] {
			this.getData(), this.getCommodityType() });
	}

	/**
	 * @param key The key
	 * @return The proper casing
	 */
	private String makeKey(String key)
	{
		// Trims and lowercases only when case-insensitive, e.g. " Subject " becomes "subject". A
		// case-sensitive commodity keeps the key exactly as passed.
		String result = key;
		if (StringUtility.isEmptyString(key)) 
		{
			throw new TelviRoInvalidArgumentException();
		}
		if (!isCaseSensitive())
		{
			result = key.trim().toLowerCase();
		}
		return result;
	}

	/**
	 * Determines if the implemented Commodity class implements Case Sensitivity 
	 * @return
	 */
	public boolean isCaseSensitive() 
	{
		return caseSensitive;
	}

	/**
	 * Sets the Case Sensitivity data members.  
	 * It's unwise to call this method from anything other than a constructor
	 * @param caseSensitive
	 */
	public void setCaseSensitive(boolean caseSensitive)
	{
		// Keys already stored keep the form they were made with before the change.
		this.caseSensitive = caseSensitive;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		StringBuffer strBuf = new StringBuffer();
		Set<Map.Entry<String, CommodityField>> strSet = this.getData().entrySet();
		Iterator<Map.Entry<String, CommodityField>> i = strSet.iterator();
		while (i.hasNext())
		{
			Map.Entry<String, CommodityField> key = i.next();
			strBuf.append(key.getValue().getName());
			strBuf.append(":");
			strBuf.append(key.getValue().getValues().toString());
			strBuf.append("\n");
		}
		return strBuf.toString();
	}

	/**
	 * Checks to see if we are attempting to access one of the dedicated fields, message or choices.
	 * 
	 */
	protected boolean checkCommodityFields(String key)
	{
		// The key is compared exactly, so "Message" does not match. A null key throws a
		// NullPointerException.
		if (this.getMessageCommodityField() != null && key.equals("message"))
		{
			return true;
		}
		if (this.getChoicesCommodityField() != null && key.equals("choices"))
		{
			return true;
		}
		
		return false;
	}
	
	protected List<String> getCommodityFieldValues(String key)
	{
		if (this.getMessageCommodityField() != null && key.equals("message"))
		{
			return this.getMessageCommodityField().getValues();
		}
		if (this.getChoicesCommodityField() != null && key.equals("choices"))
		{
			return this.getChoicesCommodityField().getValues();
		}
		
		return new ArrayList<String>();
	}
	
	public CommodityField getMessageCommodityField() 
	{
		return messageCommodityField;
	}

	public void setMessageCommodityField(CommodityField messageCommodityField) 
	{
		this.messageCommodityField = messageCommodityField;
	}

	public CommodityField getChoicesCommodityField() 
	{
		return choicesCommodityField;
	}

	public void setChoicesCommodityField(CommodityField choicesCommodityField) 
	{
		this.choicesCommodityField = choicesCommodityField;
	}
	
	/**
     * Filters each CommodityField's values.
     * Replaces null characters with spaces.
     */
    public void filterStringData() 
    {
        // Values are edited in place, so each value list must support set(). The message/choices
        // override fields are not filtered.
        Collection<CommodityField> fields = getData().values();
        for (CommodityField field : fields) 
        {
            List<String> values = field.getValues();
            if (values != null) 
            {
                for (int i = 0; i < values.size(); i++)
                {
                	String value = values.get(i);
                	if (value != null)
                	{
                		// Each '\0' is swapped for a space, so value lengths stay unchanged.
                		values.set(i, value.replace('\0', ' '));
                	}
                }
            }
        }
    }
}
