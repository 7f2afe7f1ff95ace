/*
 * Holds the criteria of a SOAP person search as four independently settable fields, with no logic,
 * so any criterion never set stays null.
 */
package com.mitebex.apex.web.soap;

/**
 * PersonSearchParameters is a convenience class for the parameters of SOAP person search functions.
 */
public class PersonSearchParameters {

    /**
     * The arrays are stored and returned as the same references, so changing an array after
     * setting it changes what this object holds.
     */
    SoapCustomField[] customField;
    SoapAttribute[] attribute;
    String targetName;
    String roleName;

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setAttribute(SoapAttribute[] attribute) {
        this.attribute = attribute;
    }

    public SoapAttribute[] getAttribute() {
        return attribute;
    }

    public SoapCustomField[] getCustomField() {
        return customField;
    }

    public void setCustomField(SoapCustomField[] customField) {
        this.customField = customField;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }
}
