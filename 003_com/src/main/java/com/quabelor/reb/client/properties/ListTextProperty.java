/*
 * Base for list-typed properties that keeps the list of allowed values. Subclasses derive their
 * default from that list, so the string default setter always throws.
 */
package com.quabelor.reb.client.properties;

import java.util.ArrayList;
import java.util.List;

public abstract class ListTextProperty extends Property {
	public static final String SORTBTN_ID = "sortBtnId";
	public static final String POSSIBLEVALUES_FIELD_ID = "possibleValuesId";

    private List<ListPossibleValue> possibleValues = new ArrayList<ListPossibleValue>();

    protected ListTextProperty()
    {
        //GWT serialization
    }

    ListTextProperty(long appId, PropertyBaseType baseType, String name)
    {
        super(appId, baseType, name);
    }


    ListTextProperty(PropertyBaseType baseType, String name)
    {
        super(baseType, name);
    }

    @Override
    protected void setDefaultValueFromString(String defaultValue)
    {
        throw new RuntimeException("method does not apply to this subtype");
    }

    /**
     * Returns the held list itself, so changes made by the caller change this property.
     */
    public List<ListPossibleValue> getPossibleValues()
    {
        return possibleValues;
    }

    public void setPossibleValues(List<ListPossibleValue> possibleValues)
    {
        if (possibleValues == null)
        {
            throw new IllegalArgumentException("values cannot be null");
        }
        this.possibleValues = possibleValues;
    }

    /**
     * Replaces the held list with a fresh ArrayList holding the same entries, detaching this
     * property from the list object it held before. setPossibleValues stores the given list
     * without copying.
     */
    public void cleanCollections()
    {
        this.possibleValues = new ArrayList<ListPossibleValue>(possibleValues);

    }

}
