package com.mitebex.foundation.component.variables;

import com.mitebex.foundation.FoundationObject;

import java.io.Serializable;

import org.jdom.Element;

/** This class is defines behavior of a String variable.
 */
public class StringVariable extends FoundationObject implements Variable, Serializable
{
    /** Generated Default Serial Version ID. */
    private static final long serialVersionUID = -6623169717930770909L;
    /** Name of the StringVariable. */
    private String name = "";
    /** Value of the StringVariable. */
    private String value = "";

    /** Default constructor for StringVariable.
     */
    public StringVariable()
    {
        super();
    }

    /** Constructor with name and value as parameter for this StringVariable.
     *  @param name (String) Name for this StringVariable
     *  @param value (String) Value of this StringVariable
     */
    public StringVariable(String name, String value)
    {
        super();
        this.setName(name);
        this.setValue(value);
    }

    /** Verify if the StringName is set.
     *  @return boolean Returns true if name is set
     */
    public boolean hasName()
    {
        return !this.getName().trim().equals("");
    }

    /** Set name for StringVariable.
     *  @param name (String) Name for this StringVariable
     */
    public void setName(String name)
    {
        if (name != null)
        {
            this.name = name;
        }
    }

    /** Get name set for StringVariable.
     *  @return String Returns the StringVariable's name
     */
    public String getName()
    {
        return this.name;
    }

    /** Boolean value of this StringVariable.
     *  @return boolean Returns true if the value is "true" (ignoring case), otherwise false
     */
    public boolean booleanValue()
    {
        return Boolean.valueOf(this.stringValue());
    }

    /** Integer value of this StringVariable.
     *  @return integer Returns integer value of this StringVariable
     *  @throws NumberFormatException if the StringValue is not integer value
     */
    public int intValue() throws NumberFormatException
    {
        return Integer.valueOf(this.stringValue());
    }

    /** Long value of this StringVariable.
     *  @return long Returns long value of this StringVariable
     *  @throws NumberFormatException if the StringValue is not Long type
     */
    public long longValue() throws NumberFormatException
    {
        return Long.valueOf(this.stringValue());
    }

    /** Float value of this StringVariable.
     *  @return float Returns float value of this StringVariable
     *  @throws NumberFormatException if the StringValue is not float type
     */
    public float floatValue() throws NumberFormatException
    {
        return Float.valueOf(this.stringValue());
    }

    /** String value of this StringVariable
     *  @return String Returns String value of this StringVariable
     */
    public String stringValue()
    {
        return this.value;
    }

    /** Set value of this StringVariable.
     *  @param value (String) value of this StringVariable
     */
    public void setValue(String value)
    {
        if (value != null)
        {
            this.value = value;
        }
    }

    /** Prepare String representation of this StringVariable.
     *  @return String String representation of this StringVariable
     *
     */
    @Override
    public String toString()
    {
        return this.getName() + "=" + this.stringValue();
    }

    /** Creates an XML Element which fully represents the current state of the
     *  String Variable.
     *  @return Element Returns the Element contains the String Variable data
     */
    public Element createElement()
    {
        final Element finalElement = new Element(this.getName());
        finalElement.addContent(this.stringValue());

        return finalElement;
    }

    /**
     * Returns the Type of this Variable.
     * @return the type of this Variable
     */
    public VariableType getType()
    {
        return VariableType.STRING;
    }

    /**
     * Returns a new StringVariable with the same value as this one.
     * This is a deep clone.
     * @return StringVariable copy of this stringVariable
     */
    @Override
    public StringVariable clone()
    {
        return new StringVariable(this.getName(), this.stringValue());
    }
}
