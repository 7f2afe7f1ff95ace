/*
 * Holds one recipient for SOAP exchange as a type string and a target name, set through a
 * constructor or the setters.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.RecipientCategory;

public class SoapRecipient {

    private String targetName;
    private String type;



    public SoapRecipient(){
        
    }
    public SoapRecipient (String type, String targetName) {
        this.type = type;
        this.targetName = targetName;
    }


    /**
     * Stores the category's toString(), whereas SoapQuerySubscription passes
     * getRecipientCategory().getName(). A null category throws NullPointerException.
     */
    public SoapRecipient (RecipientCategory type, String targetName) {
        this.type = type.toString();
        this.targetName = targetName;
    }

    
    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public String getTargetName() {
        return this.targetName;
    }
}
