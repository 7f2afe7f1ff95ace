package com.mitebex.apex.model;

import java.util.Collection;
import java.util.Set;

/**
 * Predicate is a descriptive word for an alarm point or event.  Many predicates
 * can be attached to an alarm point/event.  The predicates will be used in
 * searches/filters.
 */
public interface Predicate extends Comparable {
    
    /**
     * Returns the unique id.
     */
    long getId();

    /**
     * Returns a boolean stating whether the predicate is persisted or new.
     */
    boolean isNew();

    /**
     * Description of this predicate.
     */
    void setName(String description);

    /**
     * Description of this predicate.
     */
    String getName();

    /**
     * Possible values of this predicate.
     */
    Collection<String> getValues();

    /**
     * Replaces the list of the possible values of this predicate with the
     * collection of new values.
     */
    void setValues(Collection<String> newValues);

    /**
     * Adds a possible value of this predicate.
     */
    void addValue(String value);

    /**
     * Removes the named value from the predicate
     */
    void removeValue(String value);

    /**
     * Returns the list of all options associated to the alarm point
     */
    Set<PredicateListValue> getListValues();
    
    /**
     * Sets the list of all options associated to the alarm point
     */
    void setListValues(Set<PredicateListValue> listValues);
    
    /**
     * Sets the list of all options associated to the alarm point with full knowledge of
     * the colleciton of predicateListValues as specific items will be updated individually.
     */
    void setModifiedListValues(Set<PredicateListValue> modifiedListValues);
    
    /**
     * Adds the PredicateListValue to the list
     */
    void addListValue(PredicateListValue listValue);
    
    /**
     * Removes the predicate List value from the set
     */
    void removeListValue(PredicateListValue listValue);
    
    /**
     * Type of this predicate.  This is used to differentiate a Text
     * predicate from a list predicate.
     */
    CustomType getType();

    /**
     * Returns true if text based predicate
     */
    boolean isTextPredicate();
    
    /**
     * Returns true if list based predicate
     */
    boolean isListPredicate();
    
    /**
     * Type of this predicate.
     */
    void setType(CustomType type);
    
    /**
     * Description of this preciate type
     */
    String getTypeDescription();
    
    /**
     * Rank by which the predicate is sorted.  A null rank (0) signifies a
     * the predicate is not ranked.
     */
    int getRankingNumber();

    /**
     * Rank by which the predicate is sorted.  A null rank (0) signifies that
     * the predicate is not ranked.
     */
    void setRankingNumber(int rankingVal);

    /**
     * Is this predicate ranked?
     */
    boolean isRanked();

    /**
     * Is this predicate important?
     */
    boolean isImportant();

    /**
     * Is this predicate important?
     */
    void setImportant(boolean important);

    /**
     * @return true when events must give a value for this predicate; predicates that do not
     *         keep this setting are never required
     */
    default boolean isRequired() {
        return false;
    }

    /**
     * @return true when event values are checked against the list values or the regular
     *         expression; predicates that do not keep this setting never validate
     */
    default boolean isValidateValues() {
        return false;
    }

    /**
     * @return the regular expression event values must match, null for none
     */
    default String getValidateRegularExpression() {
        return null;
    }

    /**
     * Sync the internals of this object with the internals of the object that is passed in
     */
    void sync(Predicate predicate);

}
