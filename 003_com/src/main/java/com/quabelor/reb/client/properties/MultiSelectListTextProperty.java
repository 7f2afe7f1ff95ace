/*
 * Multi-select list property whose default is rebuilt on each call from the possible values
 * flagged as default. That set is handed to MultiSelectListTextPropertyValue when a value is
 * created.
 */
package com.quabelor.reb.client.properties;

import com.quabelor.reb.client.properties.value.MultiSelectListTextPropertyValue;
import com.quabelor.reb.client.properties.value.PropertyValueItem;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MultiSelectListTextProperty extends ListTextProperty
{
    private static final long serialVersionUID = 5241641859436816172L;

    protected MultiSelectListTextProperty()
    {
        //GWT serialization
    }

    MultiSelectListTextProperty(long appId, String name)
    {
        super(appId, PropertyBaseType.LIST_TEXT_MULTI_SELECT, name);
    }

    public MultiSelectListTextProperty(String name)
    {
        super(PropertyBaseType.LIST_TEXT_MULTI_SELECT, name);
    }

    /**
     * Null entries are skipped, and each default entry is wrapped by its value into a HashSet.
     * Whether duplicate values collapse therefore depends on PropertyValueItem's equals. An empty
     * result is returned as null rather than as an empty set.
     */
    public Set<PropertyValueItem> getDefaultValue()
    {
        Set<PropertyValueItem> defaultValue = new HashSet<PropertyValueItem>();
        List<ListPossibleValue> values = getPossibleValues();
        if (values != null)
        {
            for (ListPossibleValue possibleValue : values)
            {
                if (possibleValue != null
                        && possibleValue.isDefault())
                {
                    defaultValue.add(new PropertyValueItem(possibleValue.getValue()));
                }
            }
        }
        return defaultValue.isEmpty() ? null : defaultValue;
    }

    @Override
    public boolean isDefaultValueSet()
    {
        return getDefaultValue() != null && !getDefaultValue().isEmpty();
    }

    @Override
    public MultiSelectListTextPropertyValue createPropertyValue(String defaultLanguage)
    {
        // A null default becomes an empty set, so the value object always gets a non-null set.
        Set<PropertyValueItem> defaultValue = getDefaultValue();
        if (defaultValue == null)
        {
            defaultValue = new HashSet<PropertyValueItem>();
        }
        return new MultiSelectListTextPropertyValue(this, defaultValue);
    }

}
