/*
 * Holds an array of SoapFindResponse under the name response; it stays null until setResponse is
 * called.
 */
package com.mitebex.apex.web.soap;

public class SoapResponseList {
    
    private SoapFindResponse[] response;

        public SoapFindResponse[] getResponse() {
        return response;
    }

    public void setResponse(SoapFindResponse[] response) {
        this.response = response;
    }
    
}
