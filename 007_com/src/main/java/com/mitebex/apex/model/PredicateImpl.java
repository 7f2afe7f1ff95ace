/*
 * Represents one named predicate with a type, a ranking number, an important flag that decides
 * whether it counts as ranked, and a set of list values. Validation and external-sync fields are
 * kept as plain properties. Ordering is by name ignoring case, and every setName passes through
 * the inherited checkLength. The values set and the type are created on first read, with STRING as
 * the default type. sync copies importance, rank and type from an equal predicate, and for LIST
 * predicates it also merges the list values, clearing them for any other type.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Implementation of {@link Predicate}.
 */
public class PredicateImpl extends TelviRoModelObject implements Predicate, AuditableModelObject, SynchronizableModelObject {

    /**
     * Zero marks an unsaved predicate; isNew tests exactly that.
     */
    private long id;
    private String name;
    /**
     * Created lazily as a TreeSet, so duplicates are judged by the value type's ordering.
     */
    private Set<PredicateListValue> values;
    private CustomType type;
    /**
     * Written directly or by PredicateContainerImpl's renumbering; 0 is what unRankPredicates
     * stores.
     */
    private int rankingNumber;
    private boolean important;
    private boolean required;
    private boolean validateValues;
    private String validateRegularExpression;
    private Long webUpdated;
    private String externalKey;
    private boolean externallyOwned;
    private Timestamp lastSyncDate;
    private static final String NAME_FIELD = "";

    /**
     * Constructor.
     */
    public PredicateImpl() {
    }

    /**
     * Constructor.
     * @param name - of the predicate.
     */
    public PredicateImpl(String name) {
        setName(name);
    }

    /**
     * Constructor.
     * @param name - of the predicate
     * @param type - of the predicate.
     */
    public PredicateImpl(String name, CustomType type) {
        setName(name);
        setType(type);
    }

    /**
     * Copies name, type, rank and importance, and recreates each list value as a
     * PredicateListValueImpl tied to this object. Id, required, validation and sync fields keep
     * their defaults, so the copy counts as new.
     */
    public PredicateImpl(Predicate pred) {

        setName(pred.getName());
        setType(pred.getType());
        setRankingNumber(pred.getRankingNumber());
        setImportant(pred.isImportant());

        for (Iterator<PredicateListValue> it = pred.getListValues().iterator(); it.hasNext();) {
            PredicateListValue val = it.next();
            addListValue(new PredicateListValueImpl(this, val.getValue()));
        }
    }

    /**
     * Get the id of this object.
     */
    public long getId() {
        return this.id;
    }

    /**
     * Set the id of this object.
     */
    public void setId(long id) {
        this.id = id;
    }

    public boolean isNew() {
        return (getId() == 0);
    }

    /**
     * Set the name for this predicate.
     * @param name - of the predicate.
     */
    public void setName(String name) {
        // The inherited length check runs before assignment, with NAME_FIELD as its first argument
        // and 100 as its last.
        checkLength(NAME_FIELD, name, null, 100);
        this.name = name;
    }

    /**
     * Get the name of this predicate.
     * @return The name of the predicate.
     */
    public String getName() {
        return this.name;
    }

    /**
     * {@inheritDoc}
     */
    public Collection<String> getValues() {
        // Builds a fresh case-insensitive sorted set, so "Red" and "red" collapse into one entry,
        // and edits to the result do not reach the predicate.
        Collection<String> desc = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (Iterator<PredicateListValue> it = getListValues().iterator(); it.hasNext();) {
            PredicateListValue pdv = it.next();
            desc.add(pdv.getValue());
        }
        return desc;
    }

    /**
     * {@inheritDoc}
     */
    public void setValues(Collection<String> values) {
        // Replaces rather than merges. New values use the one-argument PredicateListValueImpl
        // constructor, unlike the copy constructor, which passes this.
        this.getListValues().clear();
        for (Iterator<String> it = values.iterator(); it.hasNext();) {

            String desc = it.next();
            getListValues().add(new PredicateListValueImpl(desc));
        }
    }

    public void addValue(String value) {
        this.getListValues().add(new PredicateListValueImpl(value));
    }

    public void removeValue(String value) {
        // Builds a throwaway value and leaves it to the set's own matching to find and remove the
        // stored one.
        this.getListValues().remove(new PredicateListValueImpl(value));
    }

    public Set<PredicateListValue> getListValues() {
        if (this.values == null) setListValues(new TreeSet<PredicateListValue>());
        return this.values;
    }

    public void setListValues(Set<PredicateListValue> values) {
        this.values = values;
    }

    public void setModifiedListValues(Set<PredicateListValue> incomingValues) {

        // Drop the values that are not incoming, then add the new ones.
        getListValues().retainAll(incomingValues);
        // retainAll has already dropped values absent from the incoming set. addAll then adds the
        // rest, and elements the set already holds are not duplicated.
        getListValues().addAll(incomingValues);
    }

    public void addListValue(PredicateListValue predicateValue) {
        getListValues().add(predicateValue);
    }

    public void removeListValue(PredicateListValue predicateValue) {
        getListValues().remove(predicateValue);
    }

    /**
     * @return The type of predicate.
     */
    public CustomType getType() {
        // The STRING default is written back to the field, so after the first read the type is no
        // longer null.
        if (this.type == null) setType(CustomType.STRING);
        return this.type;
    }

    public boolean isTextPredicate() {

        return getType().equals(CustomType.STRING);
    }

    public boolean isListPredicate() {

        return getType().equals(CustomType.LIST);
    }

    public void setType(CustomType type) {
        this.type = type;
    }

    public String getTypeDescription() {
        return getType().getDescription();
    }

    /**
     * @return The ranking number.
     */
    public int getRankingNumber() {
        return this.rankingNumber;
    }

    /**
     * Set the ranking number of the predicate.
     * @param rankingNumber - new ranking value.
     */
    public void setRankingNumber(int rankingNumber) {
        this.rankingNumber = rankingNumber;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isRanked() {
        // Ranking follows the important flag only, so a predicate with rank 5 but important false
        // is not ranked.
        return isImportant();
    }

    public int compareTo(Object o) {
        // Orders by name ignoring case, so "Size" and "size" compare equal and a TreeSet of
        // predicates keeps only the first. A non-Predicate argument throws ClassCastException.
        return getName().compareToIgnoreCase(((Predicate) o).getName());
    }

    public void sync(Predicate incomingPred) {

        // Refuses a predicate that is not equal to this one. Name and id are never copied.
        if (!equals(incomingPred)) {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_SYN_PRE, new Object[0]));
        }

        setImportant(incomingPred.isImportant());
        setRankingNumber(incomingPred.getRankingNumber());
        setType(incomingPred.getType());

        // Add the collections to the Predicate Values List.
        if (isListPredicate()) {
            setModifiedListValues(incomingPred.getListValues());
        } else {
            getListValues().clear();
        }
    }

    public List<Object> registerMyEquates() {
        // The name is the only value registered here, and registerRequired below registers it too.
        return createEquatesList(new Object[] { getName() });
    }

    public List<Object> registerRequired() {
        return createRequiredList(new Object[] { getName() });
    }

    // Get/Set methods for AuditableObject

    public boolean isImportant() {
        return this.important;
    }

    public void setImportant(boolean important) {
        this.important = important;
    }

    public boolean isRequired() {
        return this.required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isValidateValues() {
        return this.validateValues;
    }

    public void setValidateValues(boolean validateValues) {
        this.validateValues = validateValues;
    }

    public String getValidateRegularExpression() {
        return this.validateRegularExpression;
    }

    public void setValidateRegularExpression(String validateRegularExpression) {
        this.validateRegularExpression = validateRegularExpression;
    }

    public Long getWebUpdated() {
        return this.webUpdated;
    }

    public void setWebUpdated(Long webUpdated) {
        this.webUpdated = webUpdated;
    }

    // Get/Set methods for SynchronizableModelObject
    public String getExternalKey() {
        return externalKey;
    }

    public void setExternalKey(String externalKey) {
        this.externalKey = externalKey;
    }

    public boolean isExternallyOwned() {
        return externallyOwned;
    }

    public void setExternallyOwned(boolean externallyOwned) {
        this.externallyOwned = externallyOwned;
    }

    public Timestamp getLastSyncDate() {
        return lastSyncDate;
    }

    public void setLastSyncDate(Timestamp lastSyncDate) {
        this.lastSyncDate = lastSyncDate;
    }

}
