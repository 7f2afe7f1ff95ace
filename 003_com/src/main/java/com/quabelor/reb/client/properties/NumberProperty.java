/*
 * Number property with a lower bound, an upper bound and a units label. Its default is kept as the
 * base class's string and parsed back to Long through NumberUtil when read. Both bounds start at
 * the Long extremes, and the string bound setters pass those same extremes to NumberUtil as
 * fallbacks.
 */
package com.quabelor.reb.client.properties;

import com.quabelor.reb.client.properties.value.NumberPropertyValue;
import com.quabelor.reb.client.properties.value.PropertyValue;
import com.quabelor.reb.helper.NullUtil;
import com.quabelor.reb.helper.NumberUtil;

/**
 * Property class for numbers
 */
public class NumberProperty extends Property
{

    private long minValue;
    private long maxValue;
    private String units;

    private NumberProperty()
    {
        // GWT Serialization
        minValue = Long.MIN_VALUE;
        maxValue = Long.MAX_VALUE;
    }

    NumberProperty(long appId, String name)
    {
        super(appId, PropertyBaseType.NUMBER, name);
        minValue = Long.MIN_VALUE;
        maxValue = Long.MAX_VALUE;
    }

    NumberProperty(String name)
    {
        super(PropertyBaseType.NUMBER, name);
        minValue = Long.MIN_VALUE;
        maxValue = Long.MAX_VALUE;
    }

    public long getMinValue()
    {
        return minValue;
    }

    public void setMinValue(long minValue)
    {
        this.minValue = minValue;
    }

    public long getMaxValue()
    {
        return maxValue;
    }

    public void setMaxValue(long maxValue)
    {
        this.maxValue = maxValue;
    }

    public void setMaxValueFromString(String maxValueString)
    {
        this.maxValue = NumberUtil.getLongAsPrimitiveFromString(maxValueString, Long.MAX_VALUE);
    }

    public void setMinValueFromString(String maxValueString)
    {
        this.minValue = NumberUtil.getLongAsPrimitiveFromString(maxValueString, Long.MIN_VALUE);
    }

    public String getUnits()
    {
        return NullUtil.nullCleanString(units);
    }

    public void setUnits(String units)
    {
        this.units = units;
    }

    @Override
    public Long getDefaultValue()
    {
        return NumberUtil.getLongAsObjectFromString(getDefaultValueAsString());
    }

    @Override
    public void setDefaultValueFromString(String defaultValue)
    {
        // Parses the text to a Long before storing it, then calls the base setter directly rather
        // than this class's type-checked override.
        Object superDefaultValue = NumberUtil.getLongAsObjectFromString(defaultValue);
        super.setDefaultValue(superDefaultValue);
    }

    /**
     * Only a Long or null is accepted, so an Integer such as 5 throws IllegalArgumentException
     * even though it is a number. A Long 42 is stored as "42" by the base class and parsed back
     * through NumberUtil by getDefaultValue.
     */
    @Override
    public void setDefaultValue(Object defaultValue)
    {
        if (defaultValue == null || defaultValue instanceof Long)
        {
            super.setDefaultValue(defaultValue);
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public PropertyValue createPropertyValue(String defaultLanguage)
    {
        return new NumberPropertyValue(this, getDefaultValue());
    }
}
