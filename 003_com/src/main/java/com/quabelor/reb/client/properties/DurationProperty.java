/*
 * Duration property that stores its default string exactly as given, with no parsing or checking,
 * and hands that raw string to DurationPropertyValue when a value object is made.
 */
package com.quabelor.reb.client.properties;

import com.quabelor.reb.client.properties.value.DurationPropertyValue;
import com.quabelor.reb.client.properties.value.PropertyValue;

public class DurationProperty extends Property
{

    private DurationProperty()
    {
        // GWT serialization
    }

    public DurationProperty(long appId, String name)
    {
        super(appId, PropertyBaseType.DURATION, name);
    }

    public DurationProperty(String name)
    {
        super(PropertyBaseType.DURATION, name);
    }

    @Override
    public void setDefaultValueFromString(String defaultValue)
    {
        super.setDefaultValue(defaultValue);
    }

    @Override
    public PropertyValue createPropertyValue(String defaultLanguage)
    {
        // The language argument is ignored, and a default that was never set reaches the value
        // object as null.
        return new DurationPropertyValue(this, getDefaultValueAsString());
    }

}
