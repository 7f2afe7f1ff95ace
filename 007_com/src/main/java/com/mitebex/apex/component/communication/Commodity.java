/*
 * Holds a set of named, multi-valued string fields and reads them back as strings, lists, parsed
 * numbers or booleans. Field names given to the getters and to the name-based addData overloads
 * are normalized by makeKey before the map is used, so by default " Price" and "price" reach the
 * same entry. Two optional override fields, message and choices, answer lookups of their two KEYS
 * names before the stored map is consulted. convert fills the map from a script object's
 * variables, and extractAsScriptVariables turns the fields back into script variables. Subclasses
 * supply only the commodity type.
 */
package com.mitebex.apex.component.communication;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * base class for all commodity types
 */
public abstract class Commodity extends TelviRoObject
{
	private long id;
	/**
	 * Maps a key to its field. getData creates it on first use, and its keys are normalized except
	 * for entries added through addData(CommodityField) or addData(Commodity).
	 */
	private Map<String, CommodityField> data;
	private boolean caseSensitive = false;			// by default, keys will be stored in lower case.
	/**
	 * While set, messageCommodityField answers lookups of KEYS[1] in place of the stored data, and
	 * choicesCommodityField does the same for KEYS[0].
	 */
	private transient CommodityField messageCommodityField;
	private transient CommodityField choicesCommodityField;
	public static boolean flag;
	public static boolean z;
	
	public abstract CommodityType getCommodityType();

	/**
	 * KEYS[1] names the message override field and KEYS[0] names the choices override field, as
	 * checkCommodityFields and getCommodityFieldValues use them.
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
					case 0 : keychar = 92 ; break ;
					case 1: keychar = 37 ; break ;
					case 2 : keychar = 3 ; break ;
					case 3: keychar = 4 ; break ;
					default: keychar = 117 ; break ;
				}
				v1z[i1] = (char)(v1z[i1]^keychar) ;
			}
			strings[n] = new String(v1z).intern();
		}
		KEYS = strings ;
	}
	
	/**
	 * Constructs a new instance of Commodity.
	 */	
	public Commodity() {
	}
	
	/**
	 * With caseSensitive true, names are used exactly as given, with no trimming.
	 */
	public Commodity(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}
	
	/**
	 * Returns the override field's own list when fieldName matches a KEYS name whose override is
	 * set. Otherwise it returns the stored list itself, so changes to that list alter the field,
	 * or a new empty list when the field is missing or has no values. Here the raw fieldName, not
	 * the normalized key, is compared against KEYS.
	 */
	public List<String> getStringListValue(String fieldName) {
		if(checkCommodityFields(fieldName))
		{
			return getCommodityFieldValues(fieldName);
		}
		
		ensureValid();
		List<String> value = new ArrayList<String>();
		String key = makeKey(fieldName);
		if(fieldExists(key)) {
			value = getData().get(key).getValues();
		}
		return value;
	}

	/**
	 * Returns only the first value, or null when the field is missing or empty. Unlike
	 * getStringListValue, the override check here uses the normalized key.
	 */
	public String getStringValue(String fieldName) {
		String value = null;
		ensureValid();
		String key = makeKey(fieldName);
		if(checkCommodityFields(key)) {
			List<String> values = getCommodityFieldValues(key);
			if(values != null && values.size() > 0) {
				value = values.get(0);
			}
		} else if(fieldExists(key)) {
			// In this branch fieldExists is true only for a non-empty stored list, so get(0)
			// always has an element.
			value = (getData().get(key).getValues()).get(0);
		}
		return value;
	}

	/**
	 * A missing field yields 0 rather than an error. A first value that is not a number, such as
	 * "abc", makes Float.parseFloat throw NumberFormatException. Example: values ["3.5", "9"] give
	 * 3.5f.
	 */
	public float getFloatValue(String fieldName) {
		float value = 0;
		ensureValid();
		String key = makeKey(fieldName);
		if(fieldExists(key)) {
			List<String> values = getData().get(key).getValues();
			if(values != null && values.size() > 0) {
				value = Float.parseFloat(values.get(0));
			} else {
				throw new TelviRoInvalidDataException();
			}
		}
		return value;
	}

	/**
	 * Follows the same rules as getFloatValue but uses Integer.parseInt, so "12" gives 12, while
	 * "12.0" or a value outside the int range throws NumberFormatException.
	 */
	public int getIntValue(String fieldName) {
		int value = 0;
		ensureValid();
		String key = makeKey(fieldName);
		if(fieldExists(key)) {
			List<String> values = getData().get(key).getValues();
			if(values != null && values.size() > 0) {
				value = Integer.parseInt(values.get(0));
			} else {
				throw new TelviRoInvalidDataException();
			}
		}
		return value;
	}

	/**
	 * Long.parseLong accepts values beyond the int range, such as "9000000000", which getIntValue
	 * would reject.
	 */
	public long getLongValue(String fieldName) {
		long value = 0;
		ensureValid();
		String key = makeKey(fieldName);
		if(fieldExists(key)) {
			List<String> values = (getData().get(key)).getValues();
			if(values != null && values.size() > 0) {
				value = Long.parseLong(values.get(0));
			} else {
				throw new TelviRoInvalidDataException();
			}
		}
		return value;
	}

	/**
	 * Boolean.parseBoolean never throws. "TRUE" gives true, and anything else, such as "yes" or
	 * "1", gives false, as does a missing field.
	 */
	public boolean getBooleanValue(String fieldName) {
		boolean value = false;
		ensureValid();
		String key = makeKey(fieldName);
		if(fieldExists(key)) {
			List<String> values = (getData().get(key)).getValues();
			if(values != null && values.size() > 0) {
				value = Boolean.parseBoolean(values.get(0));
			} else {
				throw new TelviRoInvalidDataException();
			}
		}
		return value;
	}

	/**
	 * The list is stored as given, not copied, so later changes by the caller show in the field.
	 * An existing field with the same key is replaced.
	 */
	public void addData(String fieldName, List<String> values)
	{
		CommodityField field = new CommodityField();
		String key = makeKey(fieldName);
		field.setName(key);
		field.setValues(values);
		getData().put(key, field);
	}

	/**
	 * A null or empty value stores an empty list, which fieldExists then reports as absent, so the
	 * field reads back as null or 0.
	 */
	public void addData(String fieldName, String value)
	{
		List<String> values = new ArrayList<String>();
		if(value != null && value.length() > 0) {
			values.add(value);
		}

		CommodityField field = new CommodityField();
		String key = makeKey(fieldName);
		field.setName(key);
		field.setValues(values);
		getData().put(key, field);
	}

	/**
	 * Numbers and booleans are stored in their toString form, for example 42 as "42", 1.5f as
	 * "1.5" and true as "true", which the matching typed getters parse back.
	 */
	public void addData(String fieldName, int value)
	{
		List<String> values = new ArrayList<String>();
		values.add(new Integer(value).toString());
		
		CommodityField field = new CommodityField();
		String key = makeKey(fieldName);
		field.setName(key);
		field.setValues(values);
		getData().put(key, field);
	}

	public void addData(String fieldName, boolean value)
	{
		List<String> values = new ArrayList<String>();
		values.add(new Boolean(value).toString());
		
		CommodityField field = new CommodityField();
		String key = makeKey(fieldName);
		field.setName(key);
		field.setValues(values);
		getData().put(key, field);
	}

	public void addData(String fieldName, long value)
	{
		boolean b = flag ;
		List<String> values = new ArrayList<String>();
		values.add(new Long(value).toString());
		
		CommodityField field = new CommodityField();
		String key = makeKey(fieldName);
		field.setName(key);
		field.setValues(values);
		getData().put(key, field);
		if(z)
		{
			flag = ! b ;
		}
	}

	public void addData(String fieldName, float value)
	{
		boolean b = flag ;
		List<String> values = new ArrayList<String>();
		values.add(new Float(value).toString());
		
		CommodityField field = new CommodityField();
		String key = makeKey(fieldName);
		field.setName(key);
		field.setValues(values);
		getData().put(key, field);
		if(b) z = ! z ;
	}

	/**
	 * The field's own name is used as the key without makeKey. In case-insensitive mode a field
	 * named "Title" therefore cannot be reached by the getters, which look up "title".
	 */
	public void addData(CommodityField field)
	{
		getData().put(field.getName(), field);
	}

	/**
	 * Copies the other commodity's entries, sharing its CommodityField objects and replacing any
	 * same keys. The keys keep the other commodity's normalization.
	 */
	public void addData(Commodity newCommodity)
	{
		getData().putAll(newCommodity.getData());
	}
	
	/**
	 * Each script variable becomes one field whose values are the toString of the variable's
	 * items. The field goes through addData, so the variable name is normalized, and a variable
	 * with no items becomes an empty field.
	 */
	public void convert(ScriptObject scriptObj)
	{
		boolean b = flag ;
		Iterator i = scriptObj.getVariableContainer().entrySet().iterator();
		boolean floop_i = !b ;
		// While flag is false, the loop starts with a hasNext check and then alternates between
		// that check and handling one entry, with floop_i marking the next step. The inner loop
		// over j works the same way.
		do {
			if(floop_i)
			{
				if(!i.hasNext()) break ;
				floop_i = false ;
			} else
			{
				final Map.Entry e = (Map.Entry)i.next() ;
				final String key = (String)e.getKey() ;
				ScriptVariable scriptVariable = (ScriptVariable)e.getValue();
				List<String> values = new ArrayList<String>();
				Iterator j = scriptVariable.iterator() ;
				boolean floop_j = !b ;
				do {
					if(floop_j) {
						if(!j.hasNext()) {
							this.addData(key, values);
							floop_i = true ;
							break ;
						}
						floop_j = false ;
					} else {
						values.add(j.next().toString());
						floop_j = true ;
					}
				} while(true) ;
			}
		} while(true) ;
	}
	
	/**
	 * Defaults writable to true.
	 */
	public Map<String, ScriptVariable> extractAsScriptVariables(boolean valueFlag) {
		return extractAsScriptVariables(valueFlag, true);
	}
	
	/**
	 * Builds one ScriptVariable per field. Each variable is named after the field's name but keyed
	 * in the result by the map key, valueFlag is passed to every addValue call, and writable is
	 * applied to every variable.
	 */
	public Map<String, ScriptVariable> extractAsScriptVariables(boolean valueFlag, boolean writable) {
		boolean b = flag ;
		Map<String, ScriptVariable> variableMap = new HashMap<String, ScriptVariable>();
		Iterator i = getData().entrySet().iterator();
		boolean floop_i = !b ;
		do {
			if(floop_i)
			{
				if(!i.hasNext()) break ;
				floop_i = false ;
			} else
			{
				final Map.Entry e = (Map.Entry)i.next() ;
				final String fieldKey = (String)e.getKey();
				CommodityField commodityField = (CommodityField)e.getValue();
				ScriptVariable scriptVariable = new ScriptVariable();
				scriptVariable.setName(commodityField.getName());
				scriptVariable.setWritable(writable);

				Iterator j = commodityField.getValues().iterator();
				boolean floop_j = !b ;
				do {
					if(floop_j) {
						if(!j.hasNext()) break ;
						floop_j = false ;
					} else {
						String value = (String)j.next();
						// A null value is added as an empty string.
						if(value == null) {
							scriptVariable.addValue("", valueFlag);
							if(!b) {
								floop_j = true ;
								continue ;
							}
						}
						scriptVariable.addValue(value, valueFlag);
						floop_j = true ; 
					}
				} while(true) ;

				variableMap.put(fieldKey, scriptVariable);
				floop_i = true ;
			}
		} while(true) ;

		return variableMap;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setData(Map<String, CommodityField> data) {
		this.data = data;
	}

	/**
	 * Creates the map on first use, so callers never receive null. After setData(null), the next
	 * access starts a new empty map.
	 */
	public Map<String, CommodityField> getData() {
		if(data == null)
			data = new HashMap<String, CommodityField>();
		return data;
	}
	
	/**
	 * Reports true for a matching override name even when the override field has no values. For
	 * stored fields, an entry with an empty value list counts as absent.
	 */
	public boolean fieldExists(String fieldName) {
		if(checkCommodityFields(fieldName)) return true;
		
		boolean fieldExists = false;
		String key = makeKey(fieldName);
		if(getData().containsKey(key)
				&& getData().get(key).getValues().size() > 0) {
			fieldExists = true;
		}
		return fieldExists;
	}
	
	public Iterator<CommodityField> getFieldIterator() {
		return getData().values().iterator();		
	}

	public List<Object> registerMyEquates()
	{
		return createEquatesList(new Object[]{getData(), getCommodityType()});
	}
	
	/**
	 * Example: " Subject " becomes "subject" when case-insensitive and stays " Subject " when
	 * case-sensitive. A name that StringUtility reports as empty throws
	 * TelviRoInvalidArgumentException.
	 */
	private String makeKey(String fieldName)
	{
		String key = fieldName;
		
		if(StringUtility.isEmptyString(fieldName))
			throw new TelviRoInvalidArgumentException();

		// transform key to lower case if NOT case sensitive.
		if(isCaseSensitive() == false)
			key = fieldName.trim().toLowerCase();
		
		return key;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	/**
	 * Changing the mode does not rewrite keys already stored, so fields added under one mode may
	 * not be found under the other.
	 */
	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}
	
	
	/**
	 * Writes one line per field: its name followed by the values list's toString.
	 */
	public String toString()
	{
		boolean b = flag ;
		StringBuffer buff = new StringBuffer();
		Iterator i = getData().entrySet().iterator();
		boolean floop_i = !b ;
		do {
			if(floop_i)
			{
				if(!i.hasNext()) break ;
				floop_i = false ;
			} else
			{
				Map.Entry e = (Map.Entry)i.next();
				buff.append(((CommodityField)e.getValue()).getName());
				buff.append("");
				buff.append(((CommodityField)e.getValue()).getValues().toString());
				buff.append("\n");
				floop_i = true ;
			}
		} while(true) ;
		return buff.toString();
	}
	/**
	 * Names are compared exactly, with no trimming or case folding, and an override counts only
	 * while its field is set.
	 */
	protected boolean checkCommodityFields(String fieldName)
	{
		// check if we have local message and choices fields
		if(getMessageCommodityField() != null && fieldName.equals(KEYS[1]))
			return true;
		else if(getChoicesCommodityField() != null && fieldName.equals(KEYS[0]))
			return true;
		
		return false;
	}

	/**
	 * Returns the override field's own list rather than a copy, or a new empty list when neither
	 * override matches.
	 */
	protected List<String> getCommodityFieldValues(String fieldName)
	{
		List<String> values = new ArrayList<String>();
		
		// check if we have local message and choices fields
		if(getMessageCommodityField() != null && fieldName.equals(KEYS[1]))
		{
			values = getMessageCommodityField().getValues();
			return values;
		}
		else if(getChoicesCommodityField() != null && fieldName.equals(KEYS[0]))
		{
			values = getChoicesCommodityField().getValues();
			return values;
		}
		
		return values;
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
}
