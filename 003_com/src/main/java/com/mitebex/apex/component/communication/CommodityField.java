package com.mitebex.apex.component.communication;

import com.mitebex.apex.TelviRoObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A model object representation of an individual Field within
 * the {@link Commodity} object model.
 * 
 */
public class CommodityField extends TelviRoObject implements Serializable {

    /**
     * Maximum size of a single Field value.
     */
    public static final int MAX_FIELD_VALUE = 4000;

    /**
     * ID of the Field value object within the Commodity.
     */
    private long id;
    
    /**
     * Parent Commodity ID reference of the Field object.
     */
    private transient long commodityId;
    
    /**
     * Name of the Commodity Field.
     */
    private String name;
    
    /**
     * {@link List} of String objects for each value represented
     * by this Field.
     */
    private List<String> values;

    /**
     * Text appended after the name in {@link #toString()}.
     */
    private static final String NAME_END;

    /**
     * @return Name of the Commodity Field.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the Commodity Field.
     * @param name The String name of the Field.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return {@link List} of String values for the Field.
     */
    public List<String> getValues() {
        return values;
    }

    /**
     * Sets the value(s) of this Field.
     * @param values The String value(s) of this Field.
     */
    public void setValues(List<String> values) {
        this.values = values;
    }

    /**
     * @return The ID of the Field.
     */
    public long getId() {
        return id;
    }

    /**
     * Sets the ID of this Field object.
     * @param id New ID for this object.
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * Simple string representation of the Field object.
     */
    public String toString() {
        StringBuffer toReturn = new StringBuffer();
        toReturn.append("{" + name + NAME_END);
        toReturn.append(values.toString());
        return toReturn.toString();
    }

    /**
     * Method for composing the Field object into
     * an Equates {@link List} of objects.
     * 
     * @return {@link List} of Objects for the
     *         Equates in the correct order.
     */
    public List<Object> registerMyEquates() {
        return createEquatesList(new Object[] {getId(), getName(), getValues()});
    }

    /**
     * Clones a Field to another Commodity Object.
     */
    public CommodityField clone() {
        CommodityField toReturn = new CommodityField();
        toReturn.setName(getName());
        List<String> values = new ArrayList<String>();
        values.addAll(getValues());
        toReturn.setValues(values);
        return toReturn;
    }

    /**
     * @return The parent Commodity ID reference.
     */
    public long getCommodityId() {
        return commodityId;
    }

    /**
     * Sets the parent Commodity ID reference.
     * @param commodityId The ID of the Commodity as a long.
     */
    public void setCommodityId(long commodityId) {
        this.commodityId = commodityId;
    }

    /**
     * Method that determines the character length of all
     * the String values of this Field objects.
     * @return Length of Values as an int.
     */
    public int getTotalValuesLength() {
        int toReturn = 0;
        List<String> values = getValues();
        if (values != null) {
            for (String value : values) {
                toReturn += value.length();
            }
        }
        return toReturn;
    }

    /**
     * Determines the maximum length of the string
     * values within the Field.
     * @return Maximum length of the String value as an int.
     */
    public int getMaxValueLength() {
        int toReturn = 0;
        List<String> values = getValues();
        if (values != null) {
            for (String value : values) {
                if (value.length() > toReturn) {
                    toReturn = value.length();
                }
            }
        }
        return toReturn;
    }

    /**
     * Gets a string representation of the value(s) of this Field.
     * @return String value of all values within this Field object.
     */
    public String getStringRepresentationOfValue() {
        StringBuffer buffer = new StringBuffer();
        boolean first = true;
        for (String value : values) {
            if (!first) {
                buffer.append(",");
            }
            buffer.append(value);
            first = false;
        }
        return buffer.toString();
    }

    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            chars[i] = (char) (chars[i] ^ "\u0017G\u000Bf@".charAt(i % 5));
        }
        NAME_END = (String.valueOf(chars)).intern();
    }

}
