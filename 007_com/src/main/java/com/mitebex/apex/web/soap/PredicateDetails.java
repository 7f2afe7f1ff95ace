/*
 * Describes one predicate as a name, a type given as text, an importance flag and a value list;
 * nothing here checks the type against the list.
 */
package com.mitebex.apex.web.soap;

/**
 * A predicate to add to an event domain: name, type (TEXT or LIST), whether it is important
 * and, for a list predicate, its values.
 */
public class PredicateDetails {
	String name;
	String type;
	/**
	 * Boxed, so null means not given; unboxing a null value throws NullPointerException.
	 */
	Boolean important;
	EventPredicateList list;

	public PredicateDetails() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Boolean getImportant() {
		return important;
	}

	public void setImportant(Boolean important) {
		this.important = important;
	}

	public EventPredicateList getList() {
		return list;
	}

	public void setList(EventPredicateList list) {
		this.list = list;
	}
}
