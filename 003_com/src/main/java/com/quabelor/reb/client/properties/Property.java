/*
 * Common base for all property types, holding the name, base type, owning application or person
 * profile, descriptive text, flags and a default value. The default is stored as a string, taken
 * from toString of whatever a subclass setter passes in. Subclasses override getDefaultValue to
 * parse it back into their own type. They also define how to set the default from text and how to
 * build a PropertyValue.
 */
package com.quabelor.reb.client.properties;

import com.quabelor.reb.client.properties.value.PropertyValue;
import com.quabelor.reb.helper.AbstractModelWithId;
import com.quabelor.reb.helper.GwtFriendlyUuid;
import com.quabelor.reb.helper.NullUtil;

public abstract class Property extends AbstractModelWithId implements PropertyBasicInfo
{

    private static final long serialVersionUID = -2404124714974607714L;

    private String name;

    private PropertyBaseType baseType;

    private Long applicationId;

    private GwtFriendlyUuid personProfileId;

    private String description;
    private String helpText;
    private Boolean validate;

    private String defaultValue;

    private Boolean system = Boolean.FALSE;

    protected Property()
    {
        // GWT Serialization
    }

    /**
     * Copies every field, including the id passed to the superclass, so DTO subclasses carry the
     * same identity and base data as the source property.
     */
    protected Property(Property property)
    {
        super(property.getId());

        this.applicationId = property.applicationId;
        this.personProfileId = property.personProfileId;
        this.baseType = property.baseType;
        this.defaultValue = property.defaultValue;
        this.description = property.description;
        this.helpText = property.helpText;
        this.name = property.name;
        this.validate = property.validate;
        this.system = property.system;
    }

    protected Property(long applicationId, PropertyBaseType baseType, String name)
    {
        NullUtil.assertNotNull(baseType, "baseType");
        NullUtil.assertNotNull(name, "name");

        this.applicationId = applicationId;
        this.name = name;
        this.baseType = baseType;
    }

    /**
     * Unlike the constructor above, name may be null here, and applicationId stays null until
     * setApplicationId is called.
     */
    protected Property(PropertyBaseType baseType, String name)
    {
        NullUtil.assertNotNull(baseType, "baseType");
        this.name = name;
        this.baseType = baseType;
    }

    @Override
    public PropertyBaseType getBaseType()
    {
        return baseType;
    }

    private int getBaseTypeDbValue()
    {
        return baseType.getDbValue();
    }

    private void setBaseTypeDbValue(int dbValue)
    {
        this.baseType = PropertyBaseType.createFromDbValue(dbValue);
    }

    public String getDescription()
    {
        return NullUtil.nullCleanString(description);
    }

    /**
     * Null is refused here, though the getter passes a null field through NullUtil.
     */
    public void setDescription(String description)
    {
        NullUtil.assertNotNull(description, "description");
        this.description = description;
    }

    public String getHelpText()
    {
        return NullUtil.nullCleanString(helpText);
    }

    public void setHelpText(String helpText)
    {
        NullUtil.assertNotNull(helpText, "helpText");
        this.helpText = helpText;
    }

    @Override
    public String getName()
    {
        return NullUtil.nullCleanString(name);
    }

    public boolean getValidate()
    {
        return NullUtil.falseIfNull(validate);
    }

    public void setValidate(boolean validate)
    {
        this.validate = validate;
    }

    /**
     * Unboxes the Long field, so calling this before an application id is set throws
     * NullPointerException.
     */
    public long getApplicationId()
    {
        return applicationId;
    }

    public GwtFriendlyUuid getPersonProfileId()
    {
        return personProfileId;
    }

    public void setPersonProfileId(GwtFriendlyUuid personProfileId)
    {
        this.personProfileId = personProfileId;
    }

    public Object getDefaultValue()
    {
        return defaultValue;
    }

    public String getDefaultValueAsString()
    {
        return defaultValue;
    }

    /**
     * Stores the text form of the value; example: Long 42 becomes "42" and Boolean.TRUE becomes
     * "true". Null clears the default.
     */
    protected void setDefaultValue(Object defaultValue)
    {
        this.defaultValue = defaultValue == null ? null : defaultValue.toString();
    }

    protected abstract void setDefaultValueFromString(String value);

    public abstract PropertyValue createPropertyValue(String defaultLanguage);

    /**
     * Goes through the overridable getDefaultValue, so a subclass that returns null for an empty
     * default is reported as unset.
     */
    public boolean isDefaultValueSet()
    {
        return getDefaultValue() != null;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    public void setApplicationId(Long applicationId)
    {
        this.applicationId = applicationId;
    }

    public boolean isSystem()
    {
        return NullUtil.falseIfNull(system);
    }

    public void setSystem(boolean system)
    {
        this.system = system;
    }
}
