package com.mitebex.apex.model;

import com.mitebex.apex.model.location.Organization;

import java.util.Collection;

/**
 * An interface to define the behavior of a custom field object.
 * The classification of a custom field object is a model object container.
 */
public interface CustomField extends Comparable<CustomField>, SynchronizableModelObject {
	/**
	 * Gets the Organization
	 * @return
	 */
    Organization getOrganization();
    /**
     * Sets the Organization
     * @param organization
     */
    public void setOrganization(Organization organization);
    /**
     * Gets the name
     * @return
     */
    public String getName();
    /**
     * Sets the name
     * @param name
     */
	public void setName(String name);
	/**
	 * Gets the enumeration type
	 * @return
	 */
	public CustomType getEnumType();
	/**
	 * Sets the enumeration type
	 * @param enumType
	 */
	public void setEnumType(CustomType enumType);
	
	/**
	 * The type as text. There is no getter named getType, and the CustomType form is read through
	 * getEnumType.
	 */
	public String getType();
	/**
	 * There are two setType overloads, one for String and one for CustomType. A bare null argument
	 * is ambiguous between them and needs a cast.
	 */
	public void setType(String type);
	public void setType(CustomType type);
	
	/**
	 * isMandatory and getMandatory both read the same flag. Implementers must supply both and
	 * return the same value from each.
	 */
	public boolean isMandatory();
	public void setMandatory(boolean mandatory);
	public boolean getMandatory();
	/**
	 * Determines if the customField is a list type or not
	 */
	public boolean isListType();
	/**
	 * Adds a single value to the values container
	 * The values container is only populated with values when the customField is an enumerable type
	 * @param value error if not compatible custom field type, or the value exceeds the <code>getValueMax</code> value 
	 * or if the <code>getSize</code> method is already at the <code>getMax</code> value 
	 */
	public void addValue(String value);
	/**
	 * Adds a list of values to the values container
	 * The values container is only populated with values when the customField is an enumerable value
	 * @param values error if not compatible custom field type, or the value exceeds the <code>getMaxValue</code> value,
	 * or if the <code>getSize</code> method is already at the <code>getMax</code> value
	 */
	public void addValues(Collection<String> values);
	/**
	 * Sets a list of values as the complete list of values
	 * The values container is only populated with values when the customField is an enumerable value
	 * @param values error if not compatible custom field type, or the individual values exceed 
	 * the <code>getValueMax</code> value,or if the number of values exceed the <code>getMax</code> 
	 */
	public void setValues(Collection<String> values);
	/**
	 * Removes a single value from the values container
	 * The values container is only populated with values when the customField is an enumerable value
	 * @param value error if not compatible custom field type
	 */
	public void removeValue(String value);
	/**
	 * Removes a list of values from the values container
	 * The values container is only populated with values when the customField is an enumerable value
	 * @param values error if not compatible custom field type
	 */
	public void removeValues(Collection<String> values);
	/**
	 * Gets the max value for minimal or single minded values OR
	 * Gets the maximum number of values allowed for list type
	 * Defaults to Integer.MAX if not set <code>getValuesMax</code> only deals with numerical types
	 * @return
	 */
    public String getMax();
	/**
	 * Sets the max value for minimal or single minded values OR
	 * Sets the maximum number of values allowed for list type
	 * Defaults to Integer.MAX if not set <code>setValuesMax</code> only deals with numerical types
	 * @param max
	 */
    public void setMax(String max);
	/**
	 * Gets the min value for minimal or single minded values OR
	 * Gets the minimum number of values allowed for list type
	 * @return
	 */
    public String getMin();
	/**
	 * Sets the min value for minimal or single minded values OR
	 * Sets the minimum number of values allowed for list type
	 * @param min
	 */
    public void setMin(String min);
	/**
	 * Runs a test against the min and max values, and fairly simple regular expressions where necessary.
	 * all the special characters are escaped already
	 * @param value
	 * @return
	 */
	public boolean validateValue(String value);
	/**
	 * Gets the integer value of the max
	 * Returns Integer.MAX if not set or the cast throws a numeric exception
	 * @return
	 */
	public int getMaxValue();
	/**
	 * Gets the integer value of the min
	 * Returns Integer.MIN if not set or the cast throws a numeric exception
	 * @return
	 */
	public int getMinValue();
    /**
     * Gets the values container that holds the enumerable values.
     * @return the values container that holds the enumerable values OR null if the field type does not allow 
     * user defined values
     */
    public Collection<String> getValues();

    /**
     * Primitive long, so an id can never be null. Callers cannot use null to tell an unsaved field
     * apart.
     */
    public long getId();
}
