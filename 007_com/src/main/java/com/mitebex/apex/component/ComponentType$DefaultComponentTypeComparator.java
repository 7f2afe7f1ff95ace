/*
 * Orders ComponentType values alphabetically by formatted name, ignoring case, so "Pump" and
 * "pump" compare as 0; a null on either side throws ClassCastException whose message comes from
 * LogProxy.logString.
 */
package com.mitebex.apex.component;

import com.mitebex.apex.ModelLogMessages;
import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;

public class ComponentType$DefaultComponentTypeComparator implements Comparator<ComponentType>
	 {
	
		public int compare(ComponentType o1, ComponentType o2)
		
		{
			if( (o1 != null) && (o2 != null) )
			{
				return o1.getFormattedName().compareToIgnoreCase(o2.getFormattedName());
			}
			else
			{
				throw new ClassCastException(new LogProxy(ComponentType$DefaultComponentTypeComparator.class).logString(ModelLogMessages.INVALID_COMP_TYPE));
			}
		}
	}
