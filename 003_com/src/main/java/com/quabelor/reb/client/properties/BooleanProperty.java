/*
 * Boolean property type that keeps its default as the base class's string and converts it to and
 * from Boolean on each read or write. Both non-serialization constructors fix the base type to
 * BOOLEAN.
 */
package com.quabelor.reb.client.properties;

import com.quabelor.reb.client.properties.value.BooleanPropertyValue;
import com.quabelor.reb.client.properties.value.PropertyValue;

public class BooleanProperty extends Property
{
    private BooleanProperty()
    {
        // GWT Serialization
    }

    BooleanProperty(long appId, String name)
    {
        super(appId, PropertyBaseType.BOOLEAN, name);
    }

    public BooleanProperty(String name)
    {
        super(PropertyBaseType.BOOLEAN, name);
    }

    @Override
    public Boolean getDefaultValue()
    {
        return stringToBoolean(getDefaultValueAsString());
    }

    /**
     * Null stays null, so an unset default is kept apart from false. Boolean.valueOf yields true
     * only for "true" in any letter case, so "yes" or "1" read as false.
     */
    private static Boolean stringToBoolean(String stringValue)
    {
        return stringValue == null ? null : Boolean.valueOf(stringValue);
    }

    @Override
    public void setDefaultValue(Object defaultValue)
    {
        if (defaultValue == null || defaultValue instanceof Boolean)
        {
            super.setDefaultValue(defaultValue);
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void setDefaultValueFromString(String defaultValue)
    {
        super.setDefaultValue(stringToBoolean(defaultValue));
    }

    @Override
    public PropertyValue createPropertyValue(String defaultLanguage)
    {
        return new BooleanPropertyValue(this, getDefaultValue());
    }

}
