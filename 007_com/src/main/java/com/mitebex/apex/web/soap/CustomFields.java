/*
 * Wraps an array of SoapFindCustomField entries. The no-argument constructor gives an empty array
 * rather than null.
 */
package com.mitebex.apex.web.soap;

public class CustomFields {

    SoapFindCustomField[] customField;

    public CustomFields() {
        this.customField = new SoapFindCustomField[0];
    }

    public CustomFields(SoapFindCustomField[] soapFindCustomFields) {
        super();
        // The reference is stored as passed, so a null argument is not replaced by an empty array.
        this.customField = soapFindCustomFields;
    }

    public SoapFindCustomField[] getCustomField() {
        return customField;
    }

    public void setCustomField(SoapFindCustomField[] customField) {
        this.customField = customField;
    }

}
