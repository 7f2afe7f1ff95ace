/*
 * Holds five optional text fields (description, phone class name, number definition, match
 * expression and dialing method) as a plain bean whose setters accept any value, including null.
 * An instance starts either empty or from an XML string handed to XStreamable, and equality and
 * hashing cover exactly these five fields.
 */
package com.mitebex.apex.model.config;

import java.io.Serializable;

public class PhoneClassException extends XStreamable
    implements Serializable {

    /**
     * Fixed serial version; changing it makes instances serialized under the old value fail to
     * deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = -4864488491729264077L;
    private String description;
    private String phoneClassName;
    private String numberDefinition;
    private String matchExpression;
    private String dialingMethod;

    public PhoneClassException() {
        super();
    }

    /**
     * Hands the XML text unchanged to the superclass constructor; nothing here parses it.
     */
    public PhoneClassException(final String xml) {
        super(xml);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public String getDialingMethod() {
        return dialingMethod;
    }

    public void setDialingMethod(final String dialingMethod) {
        this.dialingMethod = dialingMethod;
    }

    public String getMatchExpression() {
        return matchExpression;
    }

    public void setMatchExpression(final String matchExpression) {
        this.matchExpression = matchExpression;
    }

    public String getNumberDefinition() {
        return numberDefinition;
    }

    public void setNumberDefinition(final String numberDefinition) {
        this.numberDefinition = numberDefinition;
    }

    public String getPhoneClassName() {
        return phoneClassName;
    }

    public void setPhoneClassName(final String phoneClassName) {
        this.phoneClassName = phoneClassName;
    }

    /**
     * Two instances are equal when each of the five fields is null in both or equal by
     * String.equals; the instanceof test lets a subclass instance compare equal to this type.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PhoneClassException)) {
            return false;
        }

        final PhoneClassException that = (PhoneClassException) o;

        if (description != null ? !description.equals(that.description) : that.description != null) {
            return false;
        }
        if (dialingMethod != null ? !dialingMethod.equals(that.dialingMethod) : that.dialingMethod != null) {
            return false;
        }
        if (matchExpression != null ? !matchExpression.equals(that.matchExpression) : that.matchExpression != null) {
            return false;
        }
        if (numberDefinition != null ? !numberDefinition.equals(that.numberDefinition) : that.numberDefinition != null) {
            return false;
        }
        if (phoneClassName != null ? !phoneClassName.equals(that.phoneClassName) : that.phoneClassName != null) {
            return false;
        }

        return true;
    }

    /**
     * Mixes the same five fields as equals with the multiplier 31, a null field adding 0, so equal
     * objects hash alike even though the fields are visited in a different order than in equals.
     */
    @Override
    public int hashCode() {
        int result = description != null ? description.hashCode() : 0;
        result = 31 * result + (phoneClassName != null ? phoneClassName.hashCode() : 0);
        result = 31 * result + (numberDefinition != null ? numberDefinition.hashCode() : 0);
        result = 31 * result + (matchExpression != null ? matchExpression.hashCode() : 0);
        result = 31 * result + (dialingMethod != null ? dialingMethod.hashCode() : 0);
        return result;
    }
}
