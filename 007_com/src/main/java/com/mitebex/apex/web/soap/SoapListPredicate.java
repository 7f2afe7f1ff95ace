/*
 * Builds a transfer copy of a PredicateValue: its name, its any-value flag and each of its string
 * values wrapped in a SoapValues.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.PredicateValue;

import java.util.ArrayList;
import java.util.Collection;

public class SoapListPredicate
{
	private String name;
	private boolean anyValue;
	private SoapValues[] values;
	
	/**
	 * Values keep the source collection's iteration order. A null collection gives an empty array
	 * rather than null, so getValues is non-null right after construction.
	 */
	public SoapListPredicate(PredicateValue predicateValue)
	{
		this.name = predicateValue.getPredicateName();
		this.anyValue = predicateValue.isAnyPredicateValue();
		
		Collection<String> values = predicateValue.getValues();
		ArrayList<SoapValues> valuesArray = new ArrayList<SoapValues>();
		if(values != null)
		for(String value : values)
		{
			SoapValues temp = new SoapValues();
			temp.setValue(value);
			valuesArray.add(temp);	
		}
		
		// The zero-length array only fixes the element type; toArray allocates an array of the
		// list's size when the list has any elements.
		SoapValues[] emptyValues = new SoapValues[0];
		this.setValues(valuesArray.toArray(emptyValues));
	}

	public boolean isAnyValue() {
		return anyValue;
	}

	public void setAnyValue(boolean anyValue) {
		this.anyValue = anyValue;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SoapValues[] getValues() {
		return values;
	}

	public void setValues(SoapValues[] values) {
		this.values = values;
	}
}
