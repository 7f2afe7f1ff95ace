/*
 * Holds one text-only predicate attached to an enhanced message: a name, a ranking number, an
 * importance flag and a set of value objects, each pairing this predicate with one string. The
 * scenario-based constructor copies those settings and the selected list and text strings from a
 * scenario predicate into that set. The string views (getValues, getValue, getDisplayValues) are
 * rebuilt from the value set on each call, while the list-value operations throw and the type is
 * fixed at string. Ordering uses the enhanced message, then the name, and sync copies values and
 * ranking from an equal predicate.
 */
package com.mitebex.apex.model.messaging;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoBadStateArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.CustomType;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.PredicateListValue;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EnhancedMessagePredicateImpl extends TelviRoObject
                                                  implements EnhancedMessagePredicate
{
    /**
     * Zero until an id is assigned; isNew treats zero as new.
     */
    private long id;

	//Ranked Detail
    private EnhancedMessage enhancedMessage;
	private int rankingNumber;
	private boolean important;

    private String name;

    /**
     * Created lazily by getActualValues, so callers that read through that method never see null.
     */
    private Set<EnhancedMessagePredicateValue> values;

    // cts
    public EnhancedMessagePredicateImpl()
    {
    }

    public EnhancedMessagePredicateImpl(final EnhancedMessage enhancedMessage, final ScenarioPredicate scenarioPredicate)
    {
		this();

		setEnhancedMessage(enhancedMessage);
		setImportant(scenarioPredicate.isImportant());
		setRankingNumber(scenarioPredicate.getRankingNumber());
		setName(scenarioPredicate.getName());

		// Initialises the value set to an empty HashSet before the loops below add to it.
		getActualValues();

		// Both loops feed plain strings into the same value set, so list and text selections are
		// not kept apart afterwards.
		for (ScenarioPredicateListValue listValue : scenarioPredicate.getSelectedListValues())
			addValue(listValue.getValue());

		for (ScenarioPredicateTextValue textValue : scenarioPredicate.getSelectedTextValues())
			addValue(textValue.getTextValue());
    }

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

    public EnhancedMessage getEnhancedMessage() {
        return this.enhancedMessage;
    }

    public void setEnhancedMessage(final EnhancedMessage enhancedMessage) {
        this.enhancedMessage = enhancedMessage;
    }

	public boolean isNew()
	{
        if (getId() == 0)
			return true;

		return false;
	}

    public void setName(final String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public Set<EnhancedMessagePredicateValue> getActualValues() {
        if (this.values == null)
            setActualValues(new HashSet<EnhancedMessagePredicateValue>());
        return this.values;
    }

    public void setActualValues(final Set<EnhancedMessagePredicateValue> values) {
        this.values = values;
    }

    public void setModifiedActualValues(final Set<EnhancedMessagePredicateValue> values) {
        // retainAll drops values not in the new set but keeps existing matching instances, then
        // addAll brings in the missing ones. The result has the same members as values but reuses
        // objects already held. Example: current {a, b} and new {b, c} give {b (old instance), c}.
        getActualValues().retainAll(values);
        getActualValues().addAll(values);
    }

    public Collection<String> getValues()
    {
        Collection<String> results = new HashSet<String>();
        // Duplicate strings collapse because results is a HashSet, and the order is unspecified.
        for (EnhancedMessagePredicateValue value : this.getActualValues())
        	results.add(value.getValue());

        return results;
    }

    public String getValue()
    {
    	// With several values, the one returned depends on HashSet iteration order, so it is not
    	// stable; an empty set yields null.
    	String[] result = getValues().toArray(new String[0]);

        if (result.length > 0)
        	return result[0];

        return null;
    }

    public String getDisplayValues()
    {
        StringBuffer displayString = new StringBuffer();

        for (String value : getValues())
        {
        	// The separator goes before every value except the first, so {x, y} becomes "x, y" in
        	// iteration order, and no values give an empty string.
        	if (displayString.length() != 0)
        		displayString.append(", ");

        	displayString.append(value);
        }

        return displayString.toString();
    }

    public void setValues(final Collection<String> values) {
    	Set<EnhancedMessagePredicateValue> result = new HashSet<EnhancedMessagePredicateValue>();

    	for (String value : values)
    		result.add(new EnhancedMessagePredicateValueImpl(this, value));

        // Replaces the content with exactly the given strings through the retain/add merge.
        setModifiedActualValues(result);

        // Clearing the temporary set afterwards leaves the actual values intact, since addAll
        // already copied its elements into that set.
        result.clear();
    }

    public void addValue(final String value) {
        getActualValues().add(new EnhancedMessagePredicateValueImpl(this, value));
    }

    public void removeValue(final String value)
    {
    	// Removal builds a fresh value object for the lookup, so it only matches if value objects
    	// with the same predicate and string count as equal.
    	getActualValues().remove(new EnhancedMessagePredicateValueImpl(this, value));
    }

    public Set<PredicateListValue> getListValues() {
        // Predicates of this kind carry text values only, and every list-value operation below
        // throws the same way.
        throw new TelviRoBadStateArgumentException("Cannot get List values from " + getClass().getCanonicalName());
    }

    public void setListValues(final Set<PredicateListValue> values) {
        throw new TelviRoBadStateArgumentException("Cannot set List values for " + getClass().getCanonicalName());
    }

    public void setModifiedListValues(final Set<PredicateListValue> values) {
        throw new TelviRoBadStateArgumentException("Cannot set List values for " + getClass().getCanonicalName());
    }

    public void addListValue(final PredicateListValue value) {
        throw new TelviRoBadStateArgumentException("Cannot add List value to " + getClass().getCanonicalName());
    }

    public void removeListValue(final PredicateListValue value)
    {
    	throw new TelviRoBadStateArgumentException("Cannot remove List values from " + getClass().getCanonicalName());
    }
    
    public CustomType getType_2() {
        return CustomType.STRING;
    }

    public boolean isTextPredicate()
    {
    	return true;
    }

    public boolean isListPredicate()
    {
    	return false;
    }

    /**
     * Ignored because the type is always reported as string, so the call from sync changes
     * nothing.
     */
    public void setType(CustomType type) {
        ;
    }

    public String getTypeDescription() {
        return CustomType.STRING.getDescription();
    }


    public int getRankingNumber()
    {
		return rankingNumber;
	}

	public void setRankingNumber(final int rankingNumber)
	{
		this.rankingNumber = rankingNumber;
	}

	/**
	 * Ranking follows the importance flag, not rankingNumber.
	 */
	public boolean isRanked()
	{ return isImportant(); }

	public boolean isImportant()
	{
		return important;
	}

	public void setImportant(final boolean important)
	{
		this.important = important;
	}

	public int compareTo(final Object o)
	{
        // Anything that is not an EnhancedMessagePredicate is rejected with this exception instead
        // of failing in the cast below.
        if (!(o instanceof EnhancedMessagePredicate)){
            throw new TelviRoInvalidArgumentException("Cannon compare " + getClass().getCanonicalName() + " to " + o.getClass().getCanonicalName());
        }
        
        EnhancedMessagePredicate other = (EnhancedMessagePredicate)o;

        // Orders by owning enhanced message first and uses the name only to break ties.
        int result = this.getEnhancedMessage().compareTo(other.getEnhancedMessage());

        if (result == 0)
        	result = this.getName().compareTo(other.getName());

        return result;
	}
	
	public void sync(final Predicate predicate)
	{
		// Only a predicate equal to this one on the properties listed in registerMyEquates may be
		// synced; the argument is then treated as this implementation class.
		if (!equals(predicate))
		{
			throw new TelviRoInvalidArgumentException("Cannot synchronize Predicate " + getName() + " in Enhanced Message " + getEnhancedMessage().getName() + " to improper object.");
		}

		EnhancedMessagePredicateImpl other = (EnhancedMessagePredicateImpl)predicate;

		this.setType(other.getType_2());
		this.setModifiedActualValues(other.getActualValues());
		// Name, message and importance flag are left as they are; only the values and the ranking
		// number are copied.
		this.setRankingNumber(other.getRankingNumber());
	}
    
    public List<Object> registerMyEquates()
    {
        // Enhanced message and name are listed as the identity properties; registerRequired also
        // includes the fixed string type.
        return createEquatesList(new Object[] {getEnhancedMessage(), getName()});
    }

    protected List<Object> registerRequired()
    {
		return createRequiredList(new Object[] {getEnhancedMessage(), getName(), getType_2()});
	}	
}
