package com.mitebex.apex.model.config;

import java.io.Serializable;
import java.util.List;

/**
 * One exception rule inside a phone class. It names its phone class only by the phoneClassName
 * string. Nothing here checks that the name matches an existing PhoneClass.
 */
public class PhoneClassException extends XStreamable implements Serializable {

    private static final long serialVersionUID = -4864488491729264077L;

    private String description;
    private String phoneClassName;
    private String numberDefinition;
    private String matchExpression;
    private String dialingMethod;

    /**
     * Empty constructor.
     */
    public PhoneClassException() {
        super();
    }

    /**
     * Constructor to create a PhoneClassException from an xml string for
     * XML serialization.
     */
    public PhoneClassException(final String xml) {
        super(xml);
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(final String description) {
        this.description = description;
    }

    /**
     * @return the dialingMethod
     */
    public String getDialingMethod() {
        return dialingMethod;
    }

    /**
     * @param dialingMethod the dialingMethod to set
     */
    public void setDialingMethod(final String dialingMethod) {
        this.dialingMethod = dialingMethod;
    }

    /**
     * @return the matchExpression
     */
    public String getMatchExpression() {
        return matchExpression;
    }

    /**
     * @param matchExpression the matchExpression to set
     */
    public void setMatchExpression(final String matchExpression) {
        this.matchExpression = matchExpression;
    }

    /**
     * @return the numberDefinition
     */
    public String getNumberDefinition() {
        return numberDefinition;
    }

    /**
     * @param numberDefinition the numberDefinition to set
     */
    public void setNumberDefinition(final String numberDefinition) {
        this.numberDefinition = numberDefinition;
    }

    /**
     * @return the phoneClassName
     */
    public String getPhoneClassName() {
        return phoneClassName;
    }

    /**
     * @param phoneClassName the phoneClassName to set
     */
    public void setPhoneClassName(final String phoneClassName) {
        this.phoneClassName = phoneClassName;
    }

    @Override
    public List<Object> registerMyEquates() {
        // Lists all five fields. A new field must be added here too, or it is left out of this
        // object's equates list.
        return createEquatesList(
                getDescription(),
                getDialingMethod(),
                getMatchExpression(),
                getNumberDefinition(),
                getPhoneClassName());
    }

}
