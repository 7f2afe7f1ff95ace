/*
 * Text-typed property whose default is stored as the given string unchanged. It has no value type
 * of its own, so createPropertyValue always throws IllegalStateException.
 */
package com.quabelor.reb.client.properties;

import com.quabelor.reb.client.properties.value.PropertyValue;

public class ConferenceBridgeProperty extends Property
{
    /**
     * Constant keys exposed for other code; nothing in this class reads them.
     */
    public static final String TOLL_FREE_NUMBER_CONSTANT = "xm.tollFreeNumber";
    public static final String TOLL_NUMBER_CONSTANT = "xm.tollNumber";
    public static final String BRIDGE_NUMBER_CONSTANT = "xm.bridgeNumber";


    public ConferenceBridgeProperty(long appId, String name)
    {
        super(appId, PropertyBaseType.TEXT, name);
    }

    @Override
    public void setDefaultValueFromString(String defaultValue)
    {
        super.setDefaultValue(defaultValue);
    }

    @Override
    public PropertyValue createPropertyValue(String defaultLanguage)
    {
        throw new IllegalStateException("invalid method");
    }
}
