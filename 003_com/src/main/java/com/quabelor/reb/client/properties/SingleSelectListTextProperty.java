package com.quabelor.reb.client.properties;

import com.quabelor.reb.client.properties.value.PropertyValueItem;
import com.quabelor.reb.client.properties.value.SingleSelectListTextPropertyValue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This property, displayed to the user as a Choice List, is an object that sets up a list of possible choices for an
 * event property and allows only single selections.
 */

public class SingleSelectListTextProperty extends ListTextProperty
{
    protected SingleSelectListTextProperty()
    {
    }

    /**
     * Constructs an empty SingleSelectListTextProperty, setting the applicationID value.
     * @param applicationId The applicationId associated with this field
     * @param name The name of this field
     */
    SingleSelectListTextProperty(long applicationId, String name)
    {
        super(applicationId, PropertyBaseType.LIST_TEXT_SINGLE_SELECT, name);
    }

    /**
     * Convenience constructor for creating a new SingleSelectListTextProperty.
     * @param name The name of the property.
     */
    public SingleSelectListTextProperty(String name)
    {
        super(PropertyBaseType.LIST_TEXT_SINGLE_SELECT, name);
    }

    /**
     * Sets the possible values. SingleSelectListTextProperty only allows a single default field so it overrides the base class.
     * @param possibleValues Possible values for this property.
     * @throws IllegalArgumentException Thrown when more than one value is set as the default.
     */
    @Override
    public void setPossibleValues(List<ListPossibleValue> possibleValues)
    {
        // The whole list is checked before anything is stored. A list with two or more defaults
        // throws and leaves the previous possible values in place. An empty list, or one with no
        // default, passes.
        boolean foundDefaultValue = false;
        for (ListPossibleValue possibleValue : possibleValues)
        {
            if (possibleValue.isDefault())
            {
                if (foundDefaultValue)
                {
                    throw new IllegalArgumentException("Only one value may be set as the default");
                }
                foundDefaultValue = true;
            }
        }

        super.setPossibleValues(possibleValues);
    }

    /**
     * Return if the default value is set.
     * @return True if the default value is set.
     */
    @Override
    public boolean isDefaultValueSet()
    {
        // A default counts as set only when an entry is marked default and the item built from it
        // has a non-empty list value. Each getDefaultValue call builds a new item.
        return getDefaultValue() != null && !getDefaultValue().getListValue().isEmpty();
    }

    @Override
    public PropertyValueItem getDefaultValue()
    {
        // Returns an item for the first non-null entry marked default. Returns null when the list
        // is null or no entry is marked default. Null entries are skipped.
        PropertyValueItem defaultValue = null;

        List<ListPossibleValue> values = getPossibleValues();
        if(values != null)
        {
            for (ListPossibleValue possibleValue : values)
            {
                if(possibleValue != null && possibleValue.isDefault())
                {
                    defaultValue = new PropertyValueItem(possibleValue.getValue());
                    break;
                }
            }
        }

        return defaultValue;
    }

    @Override
    public SingleSelectListTextPropertyValue createPropertyValue(String defaultLanguage)
    {
        PropertyValueItem defaultValue = getDefaultValue();
        // The new value holds at most one item: the default, or nothing when no default exists.
        Set<PropertyValueItem> values = new HashSet<PropertyValueItem>();
        if(defaultValue != null)
        {
            values.add(defaultValue);
        }

        return new SingleSelectListTextPropertyValue(this, values);
    }
}
