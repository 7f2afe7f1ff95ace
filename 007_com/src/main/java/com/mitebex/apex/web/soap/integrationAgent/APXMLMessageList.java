/*
 * Holds an array of strings behind a getter and setter; it starts out null.
 */
package com.mitebex.apex.web.soap.integrationAgent;

public class APXMLMessageList {
    private String[] apxml = null;

    public String[] getApxml() {
        return apxml;
    }

    public void setApxml(String[] apxml) {
        this.apxml = apxml;
    }
}
