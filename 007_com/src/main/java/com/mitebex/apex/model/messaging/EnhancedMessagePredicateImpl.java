/*
 * Models a string-typed predicate attached to an enhanced message: a name, a ranking number, an
 * importance flag and a set of value objects that each wrap one string. It can be built from a
 * ScenarioPredicate by copying that predicate's flags and selected values. Strings are wrapped in
 * EnhancedMessagePredicateValueImpl on the way in and unwrapped by getValues on the way out. The
 * type is always STRING, and every list-value method throws TelviRoBadStateArgumentException. sync
 * copies the values and ranking of an equal predicate into this one.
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

public class EnhancedMessagePredicateImpl extends TelviRoObject implements EnhancedMessagePredicate {
    private long id;
	private EnhancedMessage enhancedMessage;
	private String name;
	/**
	 * Null until getActualValues or setActualValues runs; getActualValues creates an empty
	 * HashSet.
	 */
	private Set<EnhancedMessagePredicateValue> values;
    private int rankingNumber;
    /**
     * Also returned by isRanked.
     */
    private boolean important;

    // Encoded string table, decoded once when the class is loaded
    private static final String[] STRINGS;

    static {
        // Ten entries used as message fragments for the exceptions thrown below and as the
        // separator in getDisplayValues.
        String[] strings = new String[10];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = decode("");
        }
        STRINGS = strings;
    }

	public EnhancedMessagePredicateImpl() {
	}
	
	public EnhancedMessagePredicateImpl(EnhancedMessage enhancedMessage, ScenarioPredicate scenarioPredicate) {
		this();
		setEnhancedMessage(enhancedMessage);
		// Copies the importance flag, ranking and name from the scenario predicate. It then adds
		// the selected list values before the selected text values, all as plain strings, so an
		// equal string already in the set is not added twice.
		setImportant(scenarioPredicate.isImportant());
		setRankingNumber(scenarioPredicate.getRankingNumber());
		setName(scenarioPredicate.getName());
		// Called for its side effect of creating the empty value set before any value is added.
		getActualValues();
		for ( ScenarioPredicateListValue listValue : scenarioPredicate.getSelectedListValues() ) {
		    addValue(listValue.getValue());
		}
        for ( ScenarioPredicateTextValue textValue : scenarioPredicate.getSelectedTextValues() ) {
            addValue(textValue.getTextValue());
        }
	}
	    
    /**
	 * @return id
	 */
	public long getId() {
		return this.id;
	}

	/**
	 * @param id
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return enhancedMessage
	 */
	public EnhancedMessage getEnhancedMessage() {
		return this.enhancedMessage;
	}

	/**
	 * @param enhancedMessage
	 */
	public void setEnhancedMessage(EnhancedMessage enhancedMessage) {
		this.enhancedMessage = enhancedMessage;
	}

    public boolean isNew() {
		return getId() == 0L;
	}

	/**
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * @return actualValues
	 */
	public Set<EnhancedMessagePredicateValue> getActualValues() {
        if (this.values == null) {
            setActualValues(new HashSet<EnhancedMessagePredicateValue>());
        }
		return this.values;
	}

	/**
	 * @param values
	 */
	public void setActualValues(Set<EnhancedMessagePredicateValue> values) {
		this.values = values;
	}

    /**
     * Takes the values passed in and removes all those that are unnecessary and
     * adds all those that are new.
     * 
     * @param actualValues
     */
    public void setModifiedActualValues(Set<EnhancedMessagePredicateValue> actualValues) {
        // retainAll before addAll keeps the stored instance of each value that is still wanted.
        // For example, stored {a, b} and incoming {b, c} end as {b, c} with the old b object kept,
        // because HashSet.add does not replace an equal element. An empty argument clears the set.
        getActualValues().retainAll(actualValues);
        getActualValues().addAll(actualValues);
    }

	/**
	 * @return values
	 */
	public Collection<String> getValues() {
		// Builds a new set on every call, so changing it does not touch the stored values; equal
		// strings collapse into one.
		Collection<String> values = new HashSet<String>();
		for ( EnhancedMessagePredicateValue enhancedMessagePredicateValue : getActualValues() ) {
			values.add(enhancedMessagePredicateValue.getValue());
		}
		return values;
	}

    public String getValue() {
        // Takes the first string in hash-set iteration order, which need not be the order values
        // were added. Returns null when there are no values.
        String[] values = this.getValues().toArray(new String[0]);
        if (values.length > 0) {
            return values[0];
        }
        return null;
    }

	/**
	 * @return displayValues
	 */
	public String getDisplayValues() {
		StringBuffer sb = new StringBuffer();
		for (String value : getValues()) {
			// Puts the separator only between values, never before the first, so a single value
			// comes back unchanged.
			if (sb.length() != 0) {
				sb.append(STRINGS[7]);
			}
			sb.append(value);
		}
		return sb.toString();
	}

	/**
     * @param actualValues
     */
    public void setValues(Collection<String> actualValues) {
        // Every incoming string is wrapped with this predicate as its owner before the merge.
        Set<EnhancedMessagePredicateValue> values = new HashSet<EnhancedMessagePredicateValue>();
        for (String s : actualValues) {
            values.add(new EnhancedMessagePredicateValueImpl(this, s));
        }
        setModifiedActualValues(values);
        // Clearing the temporary set is harmless because addAll has already copied its elements
        // into the stored set.
        values.clear();
    }
    
	/**
	 * @param value
	 */
	public void addValue(String value) {
		getActualValues().add(new EnhancedMessagePredicateValueImpl(this, value));
	}

	/**
	 * @param value
	 */
	public void removeValue(String value) {
		// Builds a new wrapper and removes whatever the set holds that is equal to it.
		getActualValues().remove(new EnhancedMessagePredicateValueImpl(this, value));
	}

    public Set<PredicateListValue> getListValues() {
        // Each list-value method throws, with a different table prefix followed by the class name.
        throw new TelviRoBadStateArgumentException(STRINGS[6] + this.getClass().getCanonicalName());
    }
    
    public void setListValues(Set<PredicateListValue> values) {
        throw new TelviRoBadStateArgumentException(STRINGS[4] + this.getClass().getCanonicalName());
    }
    
    public void setModifiedListValues(Set<PredicateListValue> values) {
        throw new TelviRoBadStateArgumentException(STRINGS[4] + this.getClass().getCanonicalName());
    }
    
    public void addListValue(PredicateListValue value) {
        throw new TelviRoBadStateArgumentException(STRINGS[0] + this.getClass().getCanonicalName());
    }

	public void removeListValue(PredicateListValue value) {
        throw new TelviRoBadStateArgumentException(STRINGS[5] + this.getClass().getCanonicalName());
    }

	/* Inherited methods */
	/**
	 * @return type
	 */
    public CustomType getType() {
		// Always STRING; setType ignores its argument, so the setType call in sync changes
		// nothing.
		return CustomType.STRING;
	}

	/**
	 * @param type
	 */
	public void setType(CustomType type) {
		// Do nothing.
	}

	/* See getType
	 */
    public boolean isTextPredicate() {
        return true;
    }
    
    public boolean isListPredicate() {
        return false;
    }

	/**
	 * @return typeDescription
	 */
	public String getTypeDescription() {
		return CustomType.STRING.getDescription();
	}

	/**
	 * @return rankingNumber
	 */
	public int getRankingNumber() {
		return this.rankingNumber;
	}

	/**
	 * @param rankingNumber
	 */
	public void setRankingNumber(int rankingNumber) {
		this.rankingNumber = rankingNumber;
	}

	/**
	 * @return ranked
	 */
	public boolean isRanked() {
		// Mirrors the importance flag and does not look at rankingNumber.
		return isImportant();
	}

	/**
	 * @return important
	 */
	public boolean isImportant() {
		return this.important;
	}

	/**
	 * @param important
	 */
	public void setImportant(boolean important) {
		this.important = important;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object o) {
		// Orders by enhanced message first and by name second, so two predicates on the same
		// message named "a" and "b" compare negative.
		if (!(o instanceof EnhancedMessagePredicate)) {
			throw new TelviRoInvalidArgumentException(STRINGS[8] + this.getClass().getCanonicalName() + STRINGS[9] + o.getClass().getCanonicalName());
		}

		EnhancedMessagePredicate emp = (EnhancedMessagePredicate) o;
		int compare = getEnhancedMessage().compareTo(emp.getEnhancedMessage());
		return compare == 0 ? getName().compareTo(emp.getName()) : compare;
	}

	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.model.Predicate#sync(com.mitebex.apex.model.Predicate)
	 */
	public void sync(Predicate oldPredicate) {
	    // Proceeds only if equals accepts the old predicate, then copies its values and ranking;
	    // the name and the importance flag stay as they are.
	    if (!this.equals(oldPredicate)) {
	        throw new TelviRoInvalidArgumentException(STRINGS[2] + this.getName() + STRINGS[3] + this.getEnhancedMessage().getName() + STRINGS[1]);
	    }
	    EnhancedMessagePredicateImpl predicate = (EnhancedMessagePredicateImpl) oldPredicate;
	    this.setType(predicate.getType());
	    this.setModifiedActualValues(predicate.getActualValues());
	    this.setRankingNumber(predicate.getRankingNumber());
	}
	
	public List<Object> registerMyEquates() {
	    // Equality rests on the owning message together with the name.
	    return createEquatesList(getEnhancedMessage(), getName());
	}
	
    protected List<Object> registerRequired() {
        // The required list also includes the type, which is always STRING.
        return createRequiredList(getEnhancedMessage(), getName(), getType());
    }

    /**
     * Same scheme as the other decoders, with a key cycle of 4, 86, 36, 74, 8 by position mod 5.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 4;
                    break;
                case 1:
                    key = 86;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 74;
                    break;
                default:
                    key = 8;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
