package com.quabelor.reb.client.properties;

import com.quabelor.reb.client.properties.value.TextPropertyValue;
import com.quabelor.reb.client.validation.ValidationHelper;
import com.quabelor.reb.helper.NullUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This property, displayed to the user as a Free Text option, defines text values for the property as a free form
 * entered in a text box with options to specify length constraints and a regular expression validation.
 */

public class TextProperty extends Property
{
    private int maxLength;
    private int minLength;
    private int maxLengthDefault;
    private String validationRegularExpression;
    /**
     * Starts as an empty string, not null.
     */
    private String recording = "";//The most recently used recording audio file
    private List<com.quabelor.reb.client.properties.Translation> translations;

    {
        // Instance initializer runs before every constructor body, including the protected one, so
        // each instance starts with max 2000, min 0 and default max 30.
        maxLength = 2000;
        minLength = 0;
        maxLengthDefault = 30;
    }

    protected TextProperty()
    {
    }

    /**
     * Constructs an empty TextProperty, setting the applicationID value.
     * @param applicationId The applicationId associated with this field
     * @param name The name of this field
     */
    public TextProperty(long applicationId, String name)
    {
        super(applicationId, PropertyBaseType.TEXT, name);
    }

    /**
     * Convenience constructor for creating a new TextProperty.
     * @param name The name of the property.
     */
    public TextProperty(String name)
    {
        super(PropertyBaseType.TEXT, name);
    }

    /**
     * Return minimum length of Free Text property, default is 0.
     * @return Minimum length of Free Text property.
     */
    public long getMinLength()
    {
        return minLength;
    }

    /**
     * Get maximum length of Free Text property, default is 2000.
     * @return Maximum length of Free Text property.
     */
    public long getMaxLength()
    {
        return maxLength;
    }

    /**
     * Get the default maximum length, default is 30.
     * @return Default maximum length.
     */
    public long getMaxLengthDefault()
    {
        return maxLengthDefault;
    }

    /**
     * Sets minimum and maximum length of the free text. When minimum length is 0, any length may be allowed up to the max.
     * @param min Minimum length of Free Text property.
     * @param max Maximum length of Free Text property.
     */
    public void setLengthLimits(int min, int max)
    {
        // Neither bound is checked here, so min above max or values outside 0..2000 are stored as
        // given. TextPropertyValidator.validateMinimumSize and validateMaximumSize report them.
        this.minLength = min;
        this.maxLength = max;
    }

    /**
     * Sets default value.
     * @param defaultValue Default value
     * @throws IllegalArgumentException Thrown when the value is neither null nor a String.
     */
    @Override
    public void setDefaultValue(Object defaultValue)
    {
        // Only null or a String is accepted. Anything else throws before the stored default
        // changes.
        if(defaultValue != null && !(defaultValue instanceof String))
        {
            throw new IllegalArgumentException();
        }
        super.setDefaultValue(defaultValue);
    }

    public String getRecording()
    {
        return this.recording;
    }

    public void setRecording(String recording)
    {
        this.recording = recording;
    }

    public List<com.quabelor.reb.client.properties.Translation> getTranslations()
    {
        return translations;
    }

    public void setTranslations(List<Translation> translations)
    {
        this.translations = translations;
    }

    /**
     * Sets the default value from a string.
     * @param defaultValue Default value
     */
    @Override
    public void setDefaultValueFromString(String defaultValue)
    {
        // Goes straight to the base setter, skipping the type check above, since the argument is
        // already a String.
        super.setDefaultValue(defaultValue);
    }

    public String getValidationRegularExpressionDBValue()
    {
        return this.getValidationRegularExpression();
    }

    /**
     * Returns true if there is a value set for the default value.
     * @return Returns true if there is a value set for the default value.
     */
    @Override
    public boolean isDefaultValueSet()
    {
        // An empty string counts as not set, the same as null.
        return this.getDefaultValue() != null && !this.getDefaultValue().isEmpty();
    }

    /**
     * Get the regular expression for validation of the free text values.
     * @return Regular expression for validation of Free Text values.
     */
    public String getValidationRegularExpression()
    {
        return NullUtil.nullCleanString(this.validationRegularExpression);
    }

    /**
     * Set regular expression for validation of the free text values.
     * @param validationRegularExpression Regular expression for validation of Free Text values.
     */
    public void setValidationRegularExpression(String validationRegularExpression)
    {
        // Passed through nullCleanString on both set and get.
        this.validationRegularExpression = NullUtil.nullCleanString(validationRegularExpression);
    }

    /**
     * Get the default value for Free Text property.
     * @return Default value for Free Text property.
     */
    @Override
    public String getDefaultValue()
    {
        return this.getDefaultValueAsString();
    }

    @Override
    public TextPropertyValue createPropertyValue(String defaultLanguage)
    {
        //The default value is simply a translation on the defaultValue in the default language
        List<Translation> defaultValues = new ArrayList<Translation>();
        // A null or empty default gives a value with no translations at all, rather than an empty
        // translation in the default language.
        String defaultValue = getDefaultValue();
        if(!ValidationHelper.isEmpty(defaultValue))
        {
            defaultValues.add(new Translation(defaultLanguage, defaultValue));
        }

        return new TextPropertyValue(this, defaultValues);
    }
}
