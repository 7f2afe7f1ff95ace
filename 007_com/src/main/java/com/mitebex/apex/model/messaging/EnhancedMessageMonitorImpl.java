/*
 * Links an enhanced message to the person who monitors it, as a model object whose two references
 * come from the constructor or the setters. Both references make up the equates list and the
 * required list built by the inherited helpers.
 */
package com.mitebex.apex.model.messaging;

import com.mitebex.apex.model.TelviRoModelObject;
import com.mitebex.apex.model.Person;

import java.util.List;

/**
 * Implementation of the <code>EnhancedMessageMonitor</code> interface.
 * 
 */
public class EnhancedMessageMonitorImpl extends TelviRoModelObject implements EnhancedMessageMonitor {
    private EnhancedMessage enhancedMessage;
    private Person monitor;

	public EnhancedMessageMonitorImpl() {
	}
		
	/**
	 * Runs the no-arg constructor and then the setters, so an overriding setter also runs during
	 * construction.
	 */
	public EnhancedMessageMonitorImpl(EnhancedMessage enhancedMessage, Person monitor) {
		this();
		setEnhancedMessage(enhancedMessage);
		setMonitor(monitor);
	}

	public EnhancedMessage getEnhancedMessage() {
		return this.enhancedMessage;
	}

	public void setEnhancedMessage(EnhancedMessage enhancedMessage) {
		this.enhancedMessage = enhancedMessage;
	}

	public Person getMonitor() {
		return this.monitor;
	}

	public void setMonitor(Person monitor) {
		this.monitor = monitor;
	}

    public List<Object> registerMyEquates() {
	    return createEquatesList(getEnhancedMessage(), getMonitor());
    }
    
    protected List<Object> registerRequired() {
        return createRequiredList(getEnhancedMessage(), getMonitor());
    }
}
