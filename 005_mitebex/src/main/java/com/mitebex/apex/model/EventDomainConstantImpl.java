package com.mitebex.apex.model;

import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;

/**
 * This is a concrete implementation of the {@link EventDomainConstant} interface.
 *
 * This implementation is suitable as a bean.
 */
public class EventDomainConstantImpl extends TelviRoAuditableModelObject implements EventDomainConstant {

    /**
     * Unique id of this event domain constant
     */
    private long id;
    
    /**
     * Name of this constant
     */
    private String name;
    
    /**
     * Value of this constant.
     */
    private String value;

    /**
     * Description of this constant
     */
    private String description;

    /**
     * Event domain this constant is associated with
     */
    private EventDomain eventDomain;
    
    /**
     * Default constructor
     */
    public EventDomainConstantImpl() {
        // No members here to set currently
    }
    /**
     * @return Returns the id.
     */
    public long getId() {
        return this.id;
    }

    /**
     * @param id The id to set.
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * @return Returns the name.
     */
    public String getName() {
        return this.name;
    }

    /**
     * @param name The name to set.
     */
    public void setName(String name) {
        // Length is checked before upper-casing. The name is stored in upper case using the JVM
        // default locale, so "Max" and "MAX" give the same stored name. A null that passes
        // checkLength would throw NullPointerException at toUpperCase.
        checkLength("Name", name, null, 100); // !NON-NLS-1 !NON-NLS-2
        this.name = name.toUpperCase();
    }

    /**
     * @return Returns the value.
     */
    public String getValue() {
        return this.value;
    }

    /**
     * @param value The value to set.
     */
    public void setValue(String value) {
        // The value keeps its case as given and is limited to 1000 characters.
        checkLength("Value", value, null, 1000); // !NON-NLS-1 !NON-NLS-2
        this.value = value;
    }

    /**
     * @return Returns the description.
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * @param description The description to set.
     */
    public void setDescription(String description) {
        // Limited to 4000 characters.
        checkLength("Name", description, null, 4000); //!NON-NLS-1 !NON-NLS-2
        this.description = description;
    }

    /**
     * @return Returns the eventDomain.
     */
    public EventDomain getEventDomain() {
        return this.eventDomain;
    }

    /**
     * @param eventDomain The eventDomain to set.
     */
    public void setEventDomain(EventDomain eventDomain) {
        this.eventDomain = eventDomain;
    }

    /**
     * The type that is used as the default comparator
     */
    public static class DefaultComparator implements Comparator<EventDomainConstant> {
            /** Log proxy for logging messages in this class. */
            static LogProxy proxy = new LogProxy(EventDomainConstantImpl.class);

            public int compare(EventDomainConstant ec1, EventDomainConstant ec2) {
                if(ec1 == null || ec2 == null){
                    // A null constant raises ClassCastException rather than NullPointerException.
                    throw new ClassCastException(proxy.logString(LogMessages.INVALID_ED));
                }

                // Names set through setName are already upper case, so ignoring case matters only
                // for names that bypassed it.
                return  ec1.getName().compareToIgnoreCase(ec2.getName());
            }
    }

    /**
     * The type that is used to compare constants by value
     */
    public static class ValueComparator implements Comparator<EventDomainConstant> {
            /** Log proxy for logging messages in this class. */
            static LogProxy proxy = new LogProxy(EventDomainConstantImpl.class);

            public int compare(EventDomainConstant ec1, EventDomainConstant ec2) {
                if(ec1 == null || ec2 == null){
                    throw new ClassCastException(proxy.logString(LogMessages.INVALID_ED));
                }

                // Values keep their case, so "abc" and "ABC" compare as equal here. A null value
                // throws NullPointerException.
                return  ec1.getValue().compareToIgnoreCase(ec2.getValue());
            }
    }

    /** Get a comparator for this object.
     * @return A comparator.
     */
    public static Comparator<EventDomainConstant> getDefaultComparator () {
        // A new comparator on each call, ordering by name.
        final Comparator<EventDomainConstant> comp = new DefaultComparator();
        return comp;
    }

    /** Get a comparator for this object.
     * @return A comparator.
     */
    public static Comparator<EventDomainConstant> getValueComparator () {
        final Comparator<EventDomainConstant> comp = new ValueComparator();
        return comp;
    }







}
