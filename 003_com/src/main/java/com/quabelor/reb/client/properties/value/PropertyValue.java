package com.quabelor.reb.client.properties.value;

import com.quabelor.reb.client.properties.Property;
import com.quabelor.reb.helper.AbstractModelWithUuid;
import com.quabelor.reb.helper.NullUtil;

/**
 * A property value is bound to one Property. The protected constructors split into one that leaves
 * the property null and one that rejects a null property.
 */
public abstract class PropertyValue extends AbstractModelWithUuid {
    private static final long serialVersionUID = 5052681659345263983L;

    private Property property;
    private boolean required;

    /**
     * Leaves property null, so getProperty returns null until one is assigned. required starts
     * false.
     */
    protected PropertyValue() {
    }

    protected PropertyValue(Property property) {
        NullUtil.assertNotNull(property, "property");
        this.property = property;
    }

    /**
     * @return The property value expressed as an object.
     */
    public abstract Object getValue();

    /**
     * @return
     *      The property value expressed as a single string.
     */
    public abstract String getValueAsString();

    /**
     * Returns the value in a simple form, such as a list of strings or a string.
     */
    public abstract Object getSimpleValue();

    public Property getProperty() {
        return this.property;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    @SuppressWarnings("unused")
    private int getBaseTypeDbValue() {
        return getProperty().getBaseType().getDbValue();
    }
}
