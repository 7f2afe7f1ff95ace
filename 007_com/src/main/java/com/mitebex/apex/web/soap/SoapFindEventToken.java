/*
 * Holds one named event variable and its values for SOAP. The no-argument form gives an empty name
 * with an empty SoapFindValues, while the other constructor wraps the given collection in a
 * SoapFindValues.
 */
package com.mitebex.apex.web.soap;

import java.util.Collection;

public class SoapFindEventToken {
    
    String name;
    SoapFindValues values;
    
    public SoapFindEventToken(){
        this.name="";
        this.values=new SoapFindValues();
    }

    public SoapFindEventToken(String name,Collection<String> values){
        this.name=name;
        this.values=new SoapFindValues(values);
    }
    
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public SoapFindValues getValues() {
        return values;
    }
    public void setValues(SoapFindValues values) {
        this.values = values;
    }

    
}
