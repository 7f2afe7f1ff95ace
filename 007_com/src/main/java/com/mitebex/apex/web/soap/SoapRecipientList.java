/*
 * Wraps an array of SoapRecipient; the no-argument constructor leaves it null, and a given array
 * is stored by reference.
 */
package com.mitebex.apex.web.soap;

public class SoapRecipientList {

    private SoapRecipient [] recipient;

   
    public SoapRecipientList( ){
    }

    public SoapRecipientList(SoapRecipient [] recipient) {
        this.recipient = recipient;
    }

    public SoapRecipient [] getRecipient() {
        return this.recipient;
    }

    public void setRecipient(SoapRecipient [] recipient) {
        this.recipient = recipient;
    }
}
