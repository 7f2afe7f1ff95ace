/*
 * Property that copies only the base Property fields of another property, carrying none of the
 * subclass data. It cannot set defaults from text or build values, so both of those methods throw
 * IllegalStateException.
 */
package com.quabelor.reb.client.properties;

import com.quabelor.reb.client.properties.value.PropertyValue;

public class PropertyThinDTO extends Property implements PropertyDTO
{
    private PropertyThinDTO()
    {
        // GWT Serialization
    }

    public PropertyThinDTO(Property property)
    {
        super(property);
    }

    @Override
    protected void setDefaultValueFromString(String defaultValue)
    {
        throw new IllegalStateException("invalid method");
    }

    @Override
    public PropertyValue createPropertyValue(String defaultLanguage)
    {
        throw new IllegalStateException("invalid method");
    }

}
