package com.mitebex.apex.model;

/**
 * Definition for ListValue data model representation supported by the Apex Alarm Point API.
 *
 */
public interface PredicateListValue extends Comparable {

	/**
	 * @return unique database identity
	 */
	public abstract long getId();

	/**
	 * @param id
	 *            unique database identity
	 */
	public abstract void setId(long id);

	/**
	 * @return value of the list value
	 */
	public abstract String getValue();
	
	/**
	 * @param value
	 *            the new value of list value
	 */
	public abstract void setValue(String value);

	/**
	 * return parent predicate reference
	 */
	public abstract Predicate getPredicate();

	/**
	 * set parent predicate reference
	 */
	public abstract void setPredicate(Predicate predicate);

}
