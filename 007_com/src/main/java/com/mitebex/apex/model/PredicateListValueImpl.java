/*
 * One text value of a list predicate, optionally linked back to its Predicate through the setter
 * or the two-argument constructor.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.TelviRoObject;

import java.util.List;

/**
 * One value of the value list of a list predicate. Values are equal, and sort, by their text, so
 * a value can be removed from a list by a new instance holding the same text.
 */
public class PredicateListValueImpl extends TelviRoObject implements PredicateListValue
{
	private long id;
	private String value;
	private Predicate predicate;

	public PredicateListValueImpl()
	{
		super();
	}

	public PredicateListValueImpl(String value)
	{
		this();
		this.value = value;
	}

	public PredicateListValueImpl(Predicate predicate, String value)
	{
		this(value);
		this.predicate = predicate;
	}

	@Override
	public long getId()
	{
		return id;
	}

	@Override
	public void setId(long id)
	{
		this.id = id;
	}

	@Override
	public String getValue()
	{
		return value;
	}

	@Override
	public void setValue(String value)
	{
		this.value = value;
	}

	@Override
	public Predicate getPredicate()
	{
		return predicate;
	}

	@Override
	public void setPredicate(Predicate predicate)
	{
		this.predicate = predicate;
	}

	@Override
	public List<Object> registerMyEquates()
	{
		// Only the text takes part; id and predicate are left out, so the same text under another
		// predicate gives the same list.
		return createEquatesList(new Object[] { getValue() });
	}

	@Override
	public int compareTo(Object obj)
	{
		// Casts without a check, so comparing with an object that is not a PredicateListValue
		// throws ClassCastException.
		String other = ((PredicateListValue) obj).getValue();
		if (getValue() == null)
		{
			// A null value sorts before any text, and two null values compare equal.
			return other == null ? 0 : -1;
		}
		// String.compareTo is case-sensitive, so "B" sorts before "a".
		return other == null ? 1 : getValue().compareTo(other);
	}

	@Override
	public String toString()
	{
		// Returns null when no value is set.
		return getValue();
	}
}
