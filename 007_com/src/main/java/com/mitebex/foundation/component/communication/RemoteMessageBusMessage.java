/*
 * Base for messages sent to remote buses, holding an ordered list of address-and-type elements.
 * The constructor seeds the first element, and the type and descriptor getters read that first
 * entry.
 */
package com.mitebex.foundation.component.communication;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.exceptions.FoundationIncompleteInitializationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class RemoteMessageBusMessage extends FoundationObject implements Serializable  {

    /**
     * Created lazily by getElements, so a null value here stands for an empty list.
     */
    private List<RemoteBatchMessageBusMessageElement> elements;
    
    public RemoteMessageBusMessage (MessageBusComponentDescriptor addressDescriptor, 
            Class<? extends MessageBusMessage> type) {
        
        addElement ( addressDescriptor, type);
    }
    
    public void addElement ( MessageBusComponentDescriptor addressDescriptor, 
            Class<? extends MessageBusMessage> type) {
        
        RemoteBatchMessageBusMessageElement element = new RemoteBatchMessageBusMessageElement(addressDescriptor, type);
        // Appends at the end, so the element added by the constructor stays at index 0 unless
        // setElements replaces the list.
        getElements().add(element);
    }
    
 // assuming only the first element is the source type    
    public Class<? extends MessageBusMessage> getType () {
        // An empty list, for example after setElements with an empty list, marks the message as
        // incomplete and raises an unchecked initialization exception.
        if (!(getElements().size() > 0)) {
            throw new FoundationIncompleteInitializationException(logString(LogMessages.CLASS_NOT_INITAL));
        }
        return getElements().get(0).getType();
    }
    
    
 // assuming only the first element is the source component    
    public MessageBusComponentDescriptor getDescriptor () {
        if (!(getElements().size() > 0)) {
            throw new FoundationIncompleteInitializationException (logString(LogMessages.CLASS_NOT_INITAL));
        }
        return getElements().get(0).getDescriptor();
    }
    
    public List<RemoteBatchMessageBusMessageElement> getElements () {
        if (elements == null) {
            elements = new ArrayList<RemoteBatchMessageBusMessageElement>();
        }
        return elements;
    }
    
    public void setElements (List<RemoteBatchMessageBusMessageElement> elements) {
        // Passing null is allowed: the next getElements call replaces it with a new empty list.
        this.elements = elements;
    }
    
    @Override
    public List<Object> registerMyEquates () {
        // Equality is based on the element list alone.
        return createEquatesList(getElements());
    }
    
	public static boolean flag;
}
