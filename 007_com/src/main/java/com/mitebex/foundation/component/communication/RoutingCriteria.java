/*
 * Maps each RoutingProperty to a list of string values stored in a HashMap. put replaces a
 * property's whole list with one value, add appends to the list, and get returns the first value.
 * update copies whole lists over from another criteria object. The map is the only state passed to
 * createEquatesList and the only state printed by toString.
 */
package com.mitebex.foundation.component.communication;

import com.mitebex.foundation.FoundationObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoutingCriteria extends FoundationObject
{

	public void put(RoutingProperty property, String value)
	{
		// Earlier values are discarded. For example, add(P,"a") then add(P,"b") then put(P,"c")
		// leaves P mapped to [c].
		List list = new ArrayList();
		list.add(value);
		getCriteria().put(property, list);
	}

	public void add(RoutingProperty property, String value)
	{
		List list = (List)getCriteria().get(property);
		if(list == null)
		{
			list = new ArrayList();
			getCriteria().put(property, list);
		}
		// Duplicates are kept, so adding "a" twice stores [a, a].
		list.add(value);
	}

	public boolean contains(RoutingProperty property, String value)
	{
		List list = (List)getCriteria().get(property);
		if(list == null)
		{
			return false;
		} else
		{
			return list.contains(value);
		}
	}

	public void remove(RoutingProperty property, String value)
	{
		List list = (List)getCriteria().get(property);
		if(list == null)
		{
			return;
		} else
		{
			// List.remove drops only the first match, so [a, a] becomes [a]. An emptied list stays
			// in the map.
			list.remove(value);
			return;
		}
	}

	public String get(RoutingProperty property)
	{
		List list = (List)getCriteria().get(property);
		// An empty list left behind by remove gives null here, the same result as a property that
		// was never set.
		if(list == null || list.isEmpty())
		{
			return null;
		} else
		{
			return (String)list.get(0);
		}
	}

	public void update(RoutingCriteria update)
	{
		if(update == null)
		{
			return;
		} else
		{
			// Each list replaces the existing one for that property instead of being merged with
			// it. For example, P:[a,b] updated with P:[c] becomes P:[c]. The list objects are
			// shared, not copied, so a later add through either object shows in both.
			getCriteria().putAll(update.getCriteria());
			return;
		}
	}

	public List<Object> registerMyEquates()
	{
		return createEquatesList(getCriteria());
	}

	private Map<RoutingProperty, List<String>> getCriteria()
	{
		return criteria;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(PREFIX);
		// HashMap iteration order is not fixed, so the order of properties in the output can vary.
		sb.append(getCriteria());
		return sb.toString();
	}

	private Map<RoutingProperty, List<String>> criteria = new HashMap<RoutingProperty, List<String>>();
	private static final String PREFIX;

	// Decodes the stored prefix constant.
	static 
	{
		char[] chars = "".toCharArray();
		for(int i = 0; i < chars.length; i++)
		{
			int key;
			switch(i % 5)
			{
			case 0:
				key = 57;
				break;
			case 1:
				key = 109;
				break;
			case 2:
				key = 6;
				break;
			case 3:
				key = 1;
				break;
			default:
				key = 115;
				break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		PREFIX = new String(chars).intern();
	}
}
