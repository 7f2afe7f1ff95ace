/*
 * Holds the definition of a custom field: its name, value type, optional min and max bounds kept
 * as text, a set of allowed list values, its organization and external sync data. Setters for
 * name, list values, min and max run the inherited checks before storing anything. The type and
 * the value set are created lazily, so a field with no type acts as STRING and getValues never
 * returns null. validateValue picks a check by type, and each check reads the bounds through
 * getMinValue and getMaxValue, which turn missing or non-integer text into open limits.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.model.location.Organization;
import com.mitebex.foundation.utility.StringUtility;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class CustomFieldImpl extends TelviRoAuditableModelObject implements CustomField {

    private long id;

    private String name;

    private CustomType type;

    /**
     * Custom Field is not mandatory by default.
     */
    private boolean mandatory = false;

    private Collection < String > values;

    private String max;

    private String min;

    private Organization organization;
    
    private String externalKey;

    private boolean externallyOwned;
    
    private Timestamp lastSyncDate;
    
    
    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        // The length check, with a limit of 30, runs before the assignment.
        checkLength("Name", name, null, 30);
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setEnumType(CustomType type) {
        this.type = type;
    }

    public void setType(String type) {
        // Null or blank text becomes STRING through convertToEnumType; an unknown name makes
        // Enum.valueOf throw IllegalArgumentException before the type is changed.
        setEnumType(CustomType.convertToEnumType(type));
    }

    public void setType(CustomType type) {
        setEnumType(type);
    }

    public CustomType getEnumType() {
        // A missing type is written back as STRING here, so a getter call changes the stored
        // state; getDescription does the same.
        if (this.type == null) {
            this.type = CustomType.STRING;
        }
        return this.type;
    }

    public String getDescription() {
        if (this.type == null) {
            this.type = CustomType.STRING;
        }
        return this.type.getDescription();
    }

    public String getType() {
        // Built from the constant's name, since CustomType.toString returns name(), passed through
        // StringUtility.initialUpperCase.
        return StringUtility.initialUpperCase(getEnumType().toString());
    }

    public boolean isMandatory() {
        return this.mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean getMandatory() {
        return this.mandatory;
    }

    /* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
    public int compareTo(CustomField customField) {
        // Names are compared ignoring case, so "Age" and "age" tie and fall through to the type
        // comparison.
        int result = this.getName().compareToIgnoreCase(customField.getName());

        // type should only be used as a secondary
        // sort/compare criterion.
        if (result == 0) {
            result = this.getType().compareToIgnoreCase(customField.getType());
        }

        return result;
    }

    public Collection < String > getValues() {
        // Created on first access as a HashSet, so values added one by one collapse duplicates; a
        // collection given to setValues is stored as the same object and follows its own rules.
        if (this.values == null) {
            this.values = new HashSet<>();
        }
        return this.values;
    }

    public void setValues(Collection < String > values) {
        // Every element is checked before the field is replaced, so a failing element leaves the
        // old collection in place.
        for (String newValue : values) {
            checkLength("List Value", newValue, null, 100);
        }
        this.values = values;
    }

    public boolean isListType() {
        boolean result = false;
        switch (getEnumType()) {
            case LIST:
                result = true;
                break;
            default:
                result = false;
        }
        return result;
    }

    public void addValue(String valueToBeAdded) {
        // The length check runs before the null test, and a null value is then skipped rather than
        // added.
        checkLength("List Value", valueToBeAdded, null, 100);
        if (valueToBeAdded != null) {
            this.getValues().add(valueToBeAdded);
        }
    }

    public void addValues(Collection < String > valuesToBeAdded) {
        if (valuesToBeAdded != null) {
            // The loop body is empty: the update clause calls addValue for each element, so each
            // one gets the same length check.
            for (Iterator < String > i = valuesToBeAdded.iterator(); i.hasNext(); addValue(i.next())) {
                ;
            }
        }
    }

    public void removeValue(String valueToBeRemvoed) {
        if (valueToBeRemvoed != null) {
            this.getValues().remove(valueToBeRemvoed);
        }
    }

    public void removeValues(Collection < String > valuesToBeRemvoed) {
        if (valuesToBeRemvoed != null) {
            this.getValues().removeAll(valuesToBeRemvoed);
        }
    }

    public String getMax() {
        return this.max;
    }

    /**
     * Integer.MAX_VALUE when max is null, empty or not a whole number such as "2.5".
     */
    public int getMaxValue() {
        try {
            // Example: max "10" gives 10; max "2.5", accepted by setMax, gives Integer.MAX_VALUE,
            // so no upper bound applies.
            return Integer.parseInt(getMax());
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    public void setMax(String max) {
        checkLength("Max", max, null, 10);
        checkRegex("Max", max, "[+-.0-9]*");
        this.max = max;
    }

    public String getMin() {
        return this.min;
    }

    public int getMinValue() {
        try {
            // Integer.MIN_VALUE when min is null, empty or not a whole number, so a missing min
            // sets no lower bound.
            return Integer.parseInt(getMin());
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }

    public void setMin(String min) {
        checkLength("Min", min, null, 10);
        checkRegex("Min", min, "[+-.0-9]*");
        this.min = min;
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public boolean validateValue(String value) {
        boolean result = false;
        // A null value fails; others are trimmed first, so " abc " is judged as "abc". BOOLEAN,
        // PASSWORD and DIVIDER match no case and give false.
        if (value != null) {
            value = value.trim();
            switch (getEnumType()) {
                case STRING:
                    result = validateString(value);
                    break;
                case INTEGER:
                    result = validateInteger(value);
                    break;
                case FLOAT:
                    result = validateFloat(value);
                    break;
                case LIST:
                    result = validateString(value);
                    break;
            }
        }
        return result;
    }

    private boolean validateString(String value) {
        boolean result = false;
        // STRING and LIST values are checked by length: with min "2" and max "5", "abc" has length
        // 3 and passes, while "abcdef" fails.
        if (value.length() >= getMinValue() && value.length() <= getMaxValue()) {
            result = true;
        }

        return result;
    }

    private boolean validateInteger(String value) {
        boolean result = false;
        try {
            // A non-integer value ends in the catch and gives false.
            int intValue = Integer.parseInt(value);
            // Example: with min unset and max "10", "7" passes, "11" fails the range, and "7.0"
            // fails in parsing.
            result = intValue >= getMinValue() && intValue <= getMaxValue();
        } catch (NumberFormatException ex) {
            // logged by the exception logging aspect; the value is invalid
        }
        return result;
    }

    private boolean validateFloat(String value) {
        boolean result = false;
        try {
            float floatValue = (Float.valueOf(value)).floatValue();

            // The integer bounds are widened to float, so 2.5 passes with min "2" and max "3".
            result = floatValue >= (float) getMinValue() && floatValue <= (float) getMaxValue();
        } catch (NumberFormatException numberFormatException) {
            // logged by the exception logging aspect; the value is invalid
        }
        return result;
    }

    public List<Object> registerMyEquates(){
        // Only name, type, max and min are handed to the inherited createEquatesList; mandatory,
        // values, organization and external data are left out.
        return createEquatesList(new Object[] { getName(), getEnumType(), getMax(), getMin() });
    }

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.CustomField#getExternalKey()
	 */
	public String getExternalKey() {
		return externalKey;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.CustomField#setExternalKey(java.lang.String)
	 */
	public void setExternalKey(String externalKey) {
		this.externalKey = externalKey;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.CustomField#isExternallyOwned()
	 */
	public boolean isExternallyOwned() {
		return externallyOwned;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.CustomField#setExternallyOwned(boolean)
	 */
	public void setExternallyOwned(boolean externallyOwned) {
		this.externallyOwned = externallyOwned;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.CustomField#getLastSyncDate()
	 */
	public Timestamp getLastSyncDate() {
		return lastSyncDate;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.CustomField#setLastSyncDate(java.sql.Timestamp)
	 */
	public void setLastSyncDate(Timestamp lastSyncDate) {
		this.lastSyncDate = lastSyncDate;
	}

	/**
	 * Field in new state if id is 0.
	 */
	public boolean isNew() {
		return (getId() == 0) ? true : false;
	}
}
