package com.mitebex.apex.model.event;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.communication.CommodityField;
import com.mitebex.apex.component.communication.EventCommodity;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * AbstractEventImpl is an object that contains information about an event from any source.
 * 
 */
public abstract class AbstractEventImpl
        extends TelviRoObject
        implements AbstractEvent {
    /**
     * A string to hold the attribute value corresponding to the attribute that represents the company name associated
     * with the event.
     */
    protected static String COMPANY_KEY = "company";

    /** The string value for the domain to be retrieved. */
    private String domainName;

    /** Event's Domain. */
    private EventDomain domain;

    /** Creation date of Event before it was sent to Alert Point. */
    private Date creationDate;

    /** Enhanced Notification Message Identifier. */
    private Long enhancedMessageId;

    /** Holds the commodity object containing the event's data. */
    protected EventCommodity eventCommodity;

    /** Event's unique identfier. */
    private long id;

    /** The script package version the event is under. */
    private ScriptPackageVersion scriptPackageVersion;

    /** Sender of the event. */
    private String sender;

    /** The current status of the event. */
    private EventStatus status;

    /**
     * A map of all the attributes stored in the Alert Point object for an event.
     * 
     * @return a map of the event's attributes.
     */
    public Map<String, ScriptVariable> extractAsScriptVariables() {
        // Keys are the same between EventCommodity and the script.
        return getEventCommodity().extractAsScriptVariables(true, true);
    }

    /**
     * Retrieves the creation date of the event.
     * 
     * @return the date of creation.
     */
    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * Sets the creation date for the event.
     * 
     * @param theCreationDate the date for creation.
     */
    public void setCreationDate(Date theCreationDate) {
        creationDate = theCreationDate;
    }

    /**
     * Returns event's domain.
     * 
     * @return domain of the event.
     */
    public EventDomain getDomain() {
        return domain;
    }

    /**
     * Returns event's domain name.
     * 
     * @return name of the event's domain.
     */
    public String getDomainName() {
        return domainName;
    }

    /**
     * Returns the message Identifier of the parent enhanced notification message.
     * 
     * @return the message ID or null if not set.
     */
    public Long getEnhancedMessageId() {
        return enhancedMessageId;
    }

    /**
     * Returns the internal XML structure for the event to be used for setting up type definitions.
     * 
     * @return the event XML object.
     */
    public abstract EventCommodity getEventCommodity();

    /**
     * Returns event's unique identifier.
     * 
     * @return the id of the event.
     */
    public long getId() {
        return id;
    }

    /**
     * Sets the unique id for this event.
     * 
     * @param theId the for this event.
     */
    public void setId(long theId) {
        id = theId;
    }

    /**
     * Gets the list variable associated with the key and returns it value.
     * 
     * @param key the key to look for the variable object.
     * 
     * @return the list string value assigned to the key or an empty list if no such variable exists
     */
    public List<String> getListVariable(String key) {
        // A missing key yields a new empty list. An existing key returns whatever list the
        // commodity holds for it.
        List<String> retVal = new ArrayList<String>();

        if (getEventCommodity().fieldExists(key)) {
            retVal = getEventCommodity().getStringListValue(key);
        }

        return retVal;
    }

    /**
     * Get the ranked predicates for this event that belong to the event type.
     * 
     * @return the list of event predicates for this individual event.
     */
    public Collection<Predicate> getRankedPredicates() {
        // Returns null, not an empty collection, when no domain is set, so callers must check
        // before iterating.
        if (getDomain() == null) {
            return null;
        }

        return getDomain().getRankedPredicates();
    }

    /**
     * Returns the script package version associated with the event.
     * 
     * @return the script package version associated with the event.
     */
    public ScriptPackageVersion getScriptPackageVersion() {
        return scriptPackageVersion;
    }

    /**
     * Returns the sender of the event.
     * 
     * @return sender of the event.
     */
    public String getSender() {
        return sender;
    }

    /**
     * Gets the variable associated with the key and returns it value.
     * 
     * @param key the key to look for the variable object.
     * 
     * @return the string valued assigned to the key or an empty string if no such variable exists
     */
    public String getVariable(String key) {
        // A missing key yields "". Telling a missing key from an empty value needs fieldExists on
        // the commodity.
        String retVal = "";

        if (getEventCommodity().fieldExists(key)) {
            retVal = getEventCommodity().getStringValue(key);
        }

        return retVal;
    }

    /**
     * Returns an iterator over the set of fields (data attribute) for this adaptor.
     * 
     * @return an iterator over the set of fields.
     */
    public Iterator<CommodityField> getVariables() {
        // This goes through getEventCommodity, so in EventImpl it creates an empty commodity if
        // none exists.
        return getEventCommodity().getFieldIterator();
    }

    /**
     * Returns if the event is terminated.
     * 
     * @return true if the event is terminated or false if not.
     */
    public boolean isTerminated() {
        // Four statuses count as terminated; CREATE, ACTIVE, SUSPENDED and null do not.
        // EventStatus.isTerminated checks the same set, so a new terminal status must be added to
        // both.
        if ((getStatus() == EventStatus.TERMINATED) || (getStatus() == EventStatus.TERMINATED_BY_USER)
                || (getStatus() == EventStatus.TERMINATED_EXTERNAL) || (getStatus() == EventStatus.TERMINATED_WITH_ERR)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the maximum length for event data values.
     * 
     * @return the max length.
     */
    public int maxValueLength() {
        // Returns the longest single value over all fields and all list entries. It is 0 with no
        // commodity, no fields, or only empty values. Example: fields a=["xy"] and b=["abc","d"]
        // give 3.
        int result = 0;

        EventCommodity commodities = getEventCommodity();

        if (commodities != null) {
            Collection<CommodityField> fields = commodities.getData().values();
            for (CommodityField field : fields) {
                List<String> values = field.getValues();
                // Fields without a values list are skipped.
                if (values != null) {
                    for (String value : values) {
                        if (value.length() > result) {
                            result = value.length();
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Sets the event's domain.
     * 
     * @param theDomain the domain to set as.
     */
    public void setDomain(EventDomain theDomain) {
        domain = theDomain;
    }

    /**
     * Sets the name of the event's domain.
     * 
     * @param theDomainName the domain name to set the Domain as.
     */
    public void setDomainName(String theDomainName) {
        domainName = theDomainName;
    }

    /**
     * Sets the message Identifier of the parent enhanced notification message.
     * 
     * @param enhancedMessageIdentifier the identifier to set.
     */
    public void setEnhancedMessageId(Long enhancedMessageIdentifier) {
        enhancedMessageId = enhancedMessageIdentifier;
    }

    /**
     * Sets the event's data structure. This is essentially the XML document for the raw message.
     * 
     * @param theCommodity the event data structure.
     */
    public void setEventCommodity(EventCommodity theCommodity) {
        eventCommodity = theCommodity;
    }

    /**
     * Determines if this the event contains an event commodity object.
     * 
     * @return true or false.
     */
    public boolean hasEventCommodity() {
        // Tests the field directly, so asking does not trigger the lazy creation done by
        // EventImpl.getEventCommodity.
        if (eventCommodity != null) {
            return true;
        }
        return false;
    }

    /**
     * Sets the script package version associated with the event.
     * 
     * @param theScriptPackageVersion the script package version associated with the event.
     */
    public void setScriptPackageVersion(ScriptPackageVersion theScriptPackageVersion) {
        scriptPackageVersion = theScriptPackageVersion;
    }

    /**
     * Sets the sender of the event to a specified string.
     * 
     * @param theSender the string value to set the event's sender as
     */
    public void setSender(String theSender) {
        sender = theSender;
    }

    /**
     * Sets the status of the event.
     * 
     * @param theStatus the status of the event.
     */
    public void setStatus(EventStatus theStatus) {
        // isTerminated is derived from this value. No transition between statuses is checked here.
        status = theStatus;
    }

    /**
     * Gets the status of the event.
     * 
     * @return the status of the event.
     */
    public EventStatus getStatus() {
        return status;
    }
}
