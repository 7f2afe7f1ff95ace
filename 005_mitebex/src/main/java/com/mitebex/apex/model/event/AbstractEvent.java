package com.mitebex.apex.model.event;

import com.mitebex.apex.component.communication.CommodityField;
import com.mitebex.apex.component.communication.EventCommodity;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * AbstractEvent is an object that contains information about an event from any source.
 * 
 */
public interface AbstractEvent {
    /** the domain name to use when creating a default event domain. */
    public static final String DEFAULT_DOMAIN = "default";

    /**
     * Gets the unique id of the Event.
     * 
     * @return the id of the Event.
     */
    public long getId();

    /**
     * Sets the unique id of the Event.
     * 
     * @param theId the unique id of Event.
     */
    public void setId(long theId);

    /**
     * Gets the Enhanced Notification Message Id.
     * 
     * @return the Enhanced Notification Message Id.
     */
    public Long getEnhancedMessageId();

    /**
     * Sets the Enhanced Notification Message Id.
     * 
     * @param enhancedMessageIdentifier the enhanced message id to set.
     */
    public void setEnhancedMessageId(Long enhancedMessageIdentifier);

    /**
     * Gets the name of the Event's Domain.
     * 
     * @return the Event's Domain name.
     */
    public String getDomainName();

    /**
     * Gets the Event's Domain.
     * 
     * @return the Event's Domain.
     */
    public EventDomain getDomain();

    /**
     * Sets the Event's Domain.
     * 
     * @param theDomain the Domain to set the Domain as.
     */
    public void setDomain(EventDomain theDomain);

    /**
     * Gives access to the Event's message commodity. This is essentially the original XML representation of the message
     * in a more accessible form that flushes out all the attribute from the base file type adaptor.
     * 
     * @return the event's commodity data.
     */
    public EventCommodity getEventCommodity();

    /**
     * Determines if this the event contains an event commodity object.
     * 
     * @return true or false.
     */
    public boolean hasEventCommodity();

    /**
     * Gets the Sender of the event.
     * 
     * @return the Event's originating sender.
     */
    public String getSender();

    /**
     * Sets the Sender of the event
     * 
     * @param sender
     *            name of sender
     */
    public void setSender(String sender);

    /**
     * Sets the Event's message commodity. This is essentially the original XML representation of the message
     * in a more accessible form that flushes out all the attribute from the base file type adaptor.
     * 
     * @param theEventCommodity the event's internal data object.
     */
    public void setEventCommodity(EventCommodity theEventCommodity);

    /**
     * Returns an iterator over the set of fields (data attribute) for this adaptor.
     * 
     * @return an iterator over the set of fields.
     */
    public Iterator<CommodityField> getVariables();

    /**
     * A map of all the attributes stored in the Alert Point object for an event.
     * 
     * @return a map of the event's attributes.
     */
    public Map<String, ScriptVariable> extractAsScriptVariables();

    /**
     * Sets the name of the event's domain.
     * 
     * @param theDomainName the domain name to set the Domain as.
     */
    public void setDomainName(String theDomainName);

    /**
     * Gets the variable associated with the key and returns it value.
     * 
     * @param key the key to look for the variable object.
     * 
     * @return the string valued assigned to the key or an empty string if no such variable exists
     */
    public String getVariable(String key);

    /**
     * Gets the list variable associated with the key and returns it value.
     * 
     * @param key the key to look for the variable object.
     * 
     * @return the list string value assigned to the key or an empty list if no such variable exists
     */
    public List<String> getListVariable(String key);

    /**
     * Retrieves the creation date of the event.
     * 
     * @return the date of creation.
     */
    public Date getCreationDate();

    /**
     * Sets the creation date for the event.
     * 
     * @param theDate the date for creation.
     */
    public void setCreationDate(Date theDate);

    /**
     * Get the ranked predicates for this event that belong to the event type.
     * 
     * @return the list of event predicates for this individual event.
     */
    public Collection<Predicate> getRankedPredicates();

    /**
     * Returns the script package version associated with the event.
     * 
     * @return the script package version associated with the event.
     */
    public ScriptPackageVersion getScriptPackageVersion();

    /**
     * Sets the script package version associated with the event.
     * 
     * @param theScriptPackageVersion the script package version associated with the event.
     */
    public void setScriptPackageVersion(ScriptPackageVersion theScriptPackageVersion);

    /**
     * Gets the status of the event.
     * 
     * @return the status of the event.
     */
    public EventStatus getStatus();

    /**
     * Sets the status of the event.
     * 
     * @param theStatus the status of the event.
     */
    public void setStatus(EventStatus theStatus);

    /**
     * Returns if the event is terminated.
     * 
     * @return true if the event is terminated or false if not.
     */
    public boolean isTerminated();

    /**
     * Returns the maximum length for event data values.
     * 
     * @return the max length.
     */
    public int maxValueLength();
}
