/*
 * Transfer form of a hierarchy property: it carries the tree as unparsed text plus the category
 * names and delimiter, and HierarchyProperty's DTO constructor turns it into a real tree. It
 * cannot produce values, so both abstract methods throw IllegalStateException.
 */
package com.quabelor.reb.client.properties;

import com.quabelor.reb.client.properties.value.PropertyValue;
import com.quabelor.reb.helper.NullUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HierarchyPropertyDTO extends Property implements PropertyDTO {

    private String hierarchyRawData;

    private List<String> category = new ArrayList<String>();

    private HierarchyDelimiter delimiter = HierarchyDelimiter.SPACE;

    private HierarchyPropertyDTO()
    {
        //GWT Serialization
    }

    /**
     * An empty name is allowed here; it can be filled in later through setName.
     */
    public HierarchyPropertyDTO(long appId)
    {
        super(appId, PropertyBaseType.HIERARCHY, "");
    }

    public HierarchyPropertyDTO(long appId, String name)
    {
        super(appId, PropertyBaseType.HIERARCHY, name);
    }

    public HierarchyPropertyDTO(Property property)
    {
        super(property);
    }

    public HierarchyPropertyDTO(String name)
    {
        super(PropertyBaseType.HIERARCHY, name);
    }

    public void setDelimiterChar(char delimiterChar) {
        this.delimiter = HierarchyDelimiter.createFromCharValue(delimiterChar);
    }

    public char getDelimiterChar() {
        return delimiter.getSymbol();
    }

    public HierarchyDelimiter getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(HierarchyDelimiter delimiter) {
        this.delimiter = delimiter;
    }

    public List<String> getCategory() {
        return Collections.unmodifiableList(category);
    }

    /**
     * Stores a copy, so later changes to the caller's list do not reach this object. A null list
     * throws NullPointerException from the ArrayList constructor.
     */
    public void setCategories(List<String> category) {
        this.category = new ArrayList<String>(category);
    }

    public String getHierarchyTreeString() {
        return NullUtil.nullCleanString(hierarchyRawData);
    }

    /**
     * The raw text is kept as given; parsing and its checks happen only when a HierarchyProperty
     * is built from this object.
     */
    public void setHierarchyValues(String hierarchyRawData) {
        this.hierarchyRawData = hierarchyRawData;
    }

    @Override
    protected void setDefaultValueFromString(String defaultValue) {
        throw new IllegalStateException("invalid method");
    }

    @Override
    public PropertyValue createPropertyValue(String defaultLanguage) {
        throw new IllegalStateException("invalid method");
    }

}
