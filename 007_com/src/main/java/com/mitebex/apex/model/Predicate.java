/*
 * Declares the contract for a named, typed predicate that holds plain string values and a set of
 * list values, along with ranking, important, required and validation settings. It extends the raw
 * Comparable, so any ordering works on Object rather than on a typed Predicate.
 */
package com.mitebex.apex.model;

import java.util.Collection;
import java.util.Set;

public interface Predicate extends Comparable {

	public long getId();

	public boolean isNew();

	public void setName(String name);

	public String getName();

	public Collection<String> getValues();

	public void setValues(Collection<String> values);

	public void addValue(String value);

	public void removeValue(String value);

	public Set<PredicateListValue> getListValues();

	public void setListValues(Set<PredicateListValue> listValues);

	public void setModifiedListValues(Set<PredicateListValue> values);

	public void addListValue(PredicateListValue value);

	public void removeListValue(PredicateListValue value);

	/**
	 * The getter for the type set by setType is named getType_2; the interface declares no
	 * getType.
	 */
	public CustomType getType_2();

	public boolean isTextPredicate();

	public boolean isListPredicate();

	public void setType(CustomType type);

	public String getTypeDescription();

	public int getRankingNumber();

	public void setRankingNumber(int rankingNumber);

	public boolean isRanked();

	public boolean isImportant();

	public void setImportant(boolean important);
	
	public boolean isRequired();
	
	public void setRequired(boolean required);

	public boolean isValidateValues();

	/**
	 * The flag and the expression below are declared as a pair, but the interface applies neither
	 * to the values itself.
	 */
	public void setValidateValues(boolean validateValues);

	public String getValidateRegularExpression();

	public void setValidateRegularExpression(String validateRegularExpression);

	public void sync(Predicate predicate);
}
