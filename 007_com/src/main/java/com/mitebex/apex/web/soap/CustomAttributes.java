/*
 * Wraps an array of SoapCustomAttribute values. The no-argument constructor starts it as an empty
 * array instead of null.
 */
package com.mitebex.apex.web.soap;

public class CustomAttributes {
    SoapCustomAttribute[] customAttribute;

    public CustomAttributes(){
        this.customAttribute = new SoapCustomAttribute[0];
    }
    
    public CustomAttributes(SoapCustomAttribute[] customAttributes) {
        super();
        // The array reference is kept as passed, so a null argument leaves the field null.
        this.setCustomAttribute(customAttributes);
    }

    public SoapCustomAttribute[] getCustomAttribute() {
        return customAttribute;
    }

    public void setCustomAttribute(SoapCustomAttribute[] customAttribute) {

        this.customAttribute = customAttribute;
    }
}
