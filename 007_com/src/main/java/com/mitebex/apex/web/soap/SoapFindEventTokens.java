/*
 * Converts an event's variables into an array of SoapFindEventToken, one token per CommodityField,
 * in the order the event's iterator yields them.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.component.communication.CommodityField;
import com.mitebex.apex.model.event.Event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class SoapFindEventTokens {
    
    SoapFindEventToken[] eventToken;

    /**
     * Starts with a zero-length array rather than null, so readers can loop over it without a
     * check.
     */
    public SoapFindEventTokens(){
        this.eventToken=new SoapFindEventToken[0];
    }
    
    public SoapFindEventTokens(Event event){
        ArrayList<SoapFindEventToken> eventTokens=new ArrayList<SoapFindEventToken>();
        Iterator<CommodityField> tokenIterator=event.getVariables();
        // A null iterator is treated as having no variables, which leaves the result as an empty
        // array.
        while(tokenIterator!=null && tokenIterator.hasNext()){
            CommodityField field=tokenIterator.next();
            String name=field.getName();
            Collection<String> values=field.getValues();
            eventTokens.add(new SoapFindEventToken(name,values));
        }
        // Passing a zero-length typed array makes toArray allocate a new array of the right size
        // and type, so three fields give an array of length 3.
        SoapFindEventToken[] e=new SoapFindEventToken[0];
        this.setEventToken(eventTokens.toArray(e));
        
    }
    
    public SoapFindEventToken[] getEventToken() {
        return eventToken;
    }

    public void setEventToken(SoapFindEventToken[] eventToken) {
        this.eventToken = eventToken;
    }

  


}
