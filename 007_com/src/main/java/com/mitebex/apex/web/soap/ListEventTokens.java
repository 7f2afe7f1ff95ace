/*
 * Turns an event's variables into an array of ListEventToken, one per variable, in the order the
 * event's iterator returns them. The array is built once in the constructor and then exposed
 * through a plain getter and setter.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.component.communication.CommodityField;
import com.mitebex.apex.model.event.Event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 *
 * @see ListEventToken
 *
 *
 */
public class ListEventTokens
{
    ListEventToken[] eventToken;

    /**
     * Constructs the token list from the variables of the given event.
     *
     * @param event the event
     */
    public ListEventTokens( Event event ) {
        ArrayList<ListEventToken> eventTokens = new ArrayList<ListEventToken>();
        Iterator<CommodityField> tokenIterator = event.getVariables();
        // A null iterator is treated like an empty one, leaving eventToken as an empty array
        // rather than null.
        while ( tokenIterator != null && tokenIterator.hasNext() ) {
            CommodityField field = tokenIterator.next();
            String name = field.getName();
            Collection<String> values = field.getValues();
            eventTokens.add(new ListEventToken(name, values));
        }
        setEventToken(eventTokens.toArray(new ListEventToken[0]));
    }

    public void setEventToken( ListEventToken[] eventToken ) {
        this.eventToken = eventToken;
    }

    public ListEventToken[] getEventToken() {
        return eventToken;
    }
}
