/*
 * Holds one custom field's string value along with synchronization data: a web-update stamp, an
 * external key, an externally-owned flag and a last sync time. matchesValue tests the stored text
 * against a search operand, choosing case-insensitive text matching, integer or text ordering, or
 * boolean matching by operator. registerMyEquates bases equality on the field and the value.
 * compareTo orders values by their custom fields.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.foundation.utility.StringUtility;

import java.sql.Timestamp;
import java.util.List;

/**
 * The Class CustomValueImpl.
 *
 */
public class CustomValueImpl extends TelviRoObject implements CustomValue, SynchronizableModelObject
{
    /** The id. */
    private long id;

    /** The custom field. */
    private CustomField customField;

    /** The value. */
    private String value;
    
    private Long webUpdated;

    private String externalKey;

    private boolean externallyOwned;

    private Timestamp lastSyncDate;

    /**
     * Instantiates a new custom value impl.
     */
    public CustomValueImpl()
    {
    	super();
    }

    /**
     * {@inheritDoc}
     */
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
    
    /**
     * {@inheritDoc}
     */
    @Override
    public CustomField getCustomField()
    {
        return customField;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCustomField(CustomField customField)
    {
        this.customField = customField;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValue(String value)
    {
        this.value = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getValue()
    {
        return value;
    }
    
    @Override
    public String toString() {
    	// Goes through getValue, so a subclass override of getValue also changes the text shown
    	// here; the result may be null.
    	return getValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean matchesCustomFieldById(long customFieldId)
    {
        // Needs a non-null custom field, or this throws NullPointerException.
        if (getCustomField().getId() == customFieldId)
        {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean matchesValue(String value, SearchType operator)
    {
        // Rejects a null operator and non-displayable operators. A null operand or stored value
        // rejects only non-boolean operators, so TRUE and FALSE are still tested when either is
        // null.
        if (operator == null || ((value == null || this.value == null) && !operator.isBoolean()) || !operator.isDisplayable())
        {
            return false;
        }
        else if (operator.equals(SearchType.BEGINS_WITH))
        {
            // Both sides are upper-cased, so matching ignores case: stored "Apple" begins with
            // "ap".
            return this.value.toUpperCase().startsWith(value.toUpperCase());
        }
        else if (operator.equals(SearchType.ENDS_WITH))
        {
            return this.value.toUpperCase().endsWith(value.toUpperCase());
        }
        else if (operator.equals(SearchType.EQUALS))
        {
            return this.value.equalsIgnoreCase(value);
        }
        else if (operator.equals(SearchType.CONTAINS))
        {
            return this.value.toUpperCase().contains(value.toUpperCase());
        }
        else if (operator.equals(SearchType.GREATER_THAN))
        {
            // INTEGER fields compare numerically, so "10" > "9" is true, and parseInt throws
            // NumberFormatException on non-numeric text. Other fields compare as case-insensitive
            // text, where "10" sorts before "9".
            if (getCustomField().getEnumType().equals(CustomType.INTEGER))
            {
                if (Integer.parseInt(this.value) > Integer.parseInt(value))
                {
                    return true;
                }
                return false;
            }
            else
            {
                if (this.value.compareToIgnoreCase(value) > 0)
                {
                    return true;
                }
                return false;
            }
        }
        else if (operator.equals(SearchType.LESS_THAN))
        {
            // Same split as GREATER_THAN with the comparison reversed.
            if (getCustomField().getEnumType().equals(CustomType.INTEGER))
            {
                if (Integer.parseInt(this.value) < Integer.parseInt(value))
                {
                    return true;
                }
                return false;
            }
            else
            {
                if (this.value.compareToIgnoreCase(value) < 0)
                {
                    return true;
                }
                return false;
            }
        }
        else if (operator.equals(SearchType.TRUE))
        {
            // Boolean.TRUE.toString() is "true" and equals is case-sensitive, so "TRUE" or "True"
            // do not match.
            return Boolean.TRUE.toString().equals(this.value);
        }
        else if (operator.equals(SearchType.FALSE))
        {
            // FALSE also matches a stored value that StringUtility counts as empty, so an unset
            // flag counts as false.
            return (Boolean.FALSE.toString().equals(this.value) || StringUtility.isEmptyString(this.value));
        }
        else
        {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo(CustomValue customValue)
    {
        // Compares the argument's field to this one, the reverse of the usual order, so sorting
        // runs in descending order of CustomField.
        return customValue.getCustomField().compareTo(this.customField);        
    }

    @Override
    public List<Object> registerMyEquates()
    {
        // Uses the getters, so subclass overrides of getValue affect equality.
        return createEquatesList(new Object[]
                { getCustomField(), getValue() });
    }

	@Override
	public Long getWebUpdated() {
		return webUpdated;
	}

	@Override
	public void setWebUpdated(Long webUpdated) {
		this.webUpdated = webUpdated;
		
	}
	@Override
	public String getExternalKey()
	{
		return externalKey;
	}

	@Override
	public void setExternalKey(String externalKey) {
		this.externalKey = externalKey;
	}

	@Override
	public boolean isExternallyOwned() {
		return externallyOwned;
	}

	@Override
	public void setExternallyOwned(boolean externallyOwned) {
		this.externallyOwned = externallyOwned;
	}

	@Override
	public Timestamp getLastSyncDate() {
		return lastSyncDate;
	}

	@Override
	public void setLastSyncDate(Timestamp lastSyncDate) {
		this.lastSyncDate = lastSyncDate;
	}

	@Override
	public boolean isNew() {
		// An id still at its default of 0 marks a value not yet given an id.
		if (getId() == 0L) {
			return true;
		}
		return false;
	}
}
