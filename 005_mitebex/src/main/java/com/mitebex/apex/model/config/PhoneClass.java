package com.mitebex.apex.model.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Configuration for one phone class: its country and area code, the dialing method for local,
 * long-distance and international calls, and a list of exception rules. It can be built empty or
 * from an XML string.
 */
public class PhoneClass extends XStreamable implements Serializable {

    private static final long serialVersionUID = -8687977570421095574L;

    private String name;
    private String description;
    private String countryCode;
    private String areaCode;
    private String localDialingMethod;
    private String longDistanceDialingMethod;
    private String internationalDialingMethod;
    private List<PhoneClassException> phoneClassExceptions;

    /**
     * Empty constructor.
     */
    public PhoneClass() {
        super();
    }

    /**
     * Constructor to create a PhoneClass from an xml string for
     * XML serialization.
     */
    public PhoneClass(final String xml) {
        super(xml);
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * @return the areaCode
     */
    public String getAreaCode() {
        return areaCode;
    }

    /**
     * @param areaCode the areaCode to set
     */
    public void setAreaCode(final String areaCode) {
        this.areaCode = areaCode;
    }

    /**
     * @return the countryCode
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * @param countryCode the countryCode to set
     */
    public void setCountryCode(final String countryCode) {
        this.countryCode = countryCode;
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
     * @return the internationalDialingMethod
     */
    public String getInternationalDialingMethod() {
        return internationalDialingMethod;
    }

    /**
     * @param internationalDialingMethod the internationalDialingMethod to set
     */
    public void setInternationalDialingMethod(
            final String internationalDialingMethod) {
        this.internationalDialingMethod = internationalDialingMethod;
    }

    /**
     * @return the localDialingMethod
     */
    public String getLocalDialingMethod() {
        return localDialingMethod;
    }

    /**
     * @param localDialingMethod the localDialingMethod to set
     */
    public void setLocalDialingMethod(final String localDialingMethod) {
        this.localDialingMethod = localDialingMethod;
    }

    /**
     * @return the longDistanceDialingMethod
     */
    public String getLongDistanceDialingMethod() {
        return longDistanceDialingMethod;
    }

    /**
     * @param longDistanceDialingMethod the longDistanceDialingMethod to set
     */
    public void setLongDistanceDialingMethod(
            final String longDistanceDialingMethod) {
        this.longDistanceDialingMethod = longDistanceDialingMethod;
    }

    /**
     * Creates the list on first access, so this getter never returns null. The caller gets the
     * stored list itself, so adding to it changes this object.
     */
    public List<PhoneClassException> getPhoneClassExceptions() {
        if (phoneClassExceptions == null) {
            phoneClassExceptions = new ArrayList<PhoneClassException>();
        }
        return phoneClassExceptions;
    }

    /**
     * Stores the given list as is, including null. A null is replaced by a new empty list on the
     * next get.
     */
    public void setPhoneClassExceptions(
            final List<PhoneClassException> phoneClassExceptions) {
        this.phoneClassExceptions = phoneClassExceptions;
    }

    @Override
    public List<Object> registerMyEquates() {
        // Uses the getter rather than the field, so an unset list is reported as an empty list,
        // and the list gets created as a side effect.
        return createEquatesList(
                getName(),
                getAreaCode(),
                getCountryCode(),
                getDescription(),
                getInternationalDialingMethod(),
                getLocalDialingMethod(),
                getLongDistanceDialingMethod(),
                getPhoneClassExceptions());
    }

}
