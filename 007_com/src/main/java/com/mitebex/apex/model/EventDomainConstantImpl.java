package com.mitebex.apex.model;

import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;

/**
 * Domain model implementation for a constant value belonging to an event domain.
 */
public class EventDomainConstantImpl extends TelviRoAuditableModelObject implements EventDomainConstant  {

    /**
     * The object identifier
     */
    private long id;
		
    /**
     * The name of the constant
     */
    private String name; 
    
    /**
     * The value of the constant
     */
    private String value;
    
    /**
     * A description of the constant
     */
    private String description;
        
    /**
     * The event domain associated with this constant
     */
    private EventDomain eventDomain;
    
    /**
     * Field labels
     */
    private static final String[] LABELS = {"", "", ""};

	/**
	 * Default constructor
	 */
	public EventDomainConstantImpl() {
	}
	
	/**
	 * Returns the object identifier. 
	 * 
	 * @return the object identifier
	 */
	@Override
	public long getId() {
		return id;
	}

	/**
	 * Sets the object identifier
	 * 
	 * @param id the object identifier
	 */
	@Override
	public void setId(long id) {
		this.id = id;
	}
		
	/**
	 * Returns the name of the constant
	 * 
	 * @return the name of the constant
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * Sets the name of the constant.
	 * NOTE: names are stored in upper case.
	 * 
	 * @param name the name of the constant
	 */
	@Override
	public void setName(String name) {
		checkLength(LABELS[2], name, null, 100);
		this.name = name.toUpperCase();
	}

	/**
	 * Returns the value of the constant
	 * 
	 * @return the value of the constant
	 */
	@Override
	public String getValue() {
		return value;
	}

	/**
	 * Sets the value of the constant
	 * 
	 * @param value the value of the constant
	 */
	@Override
	public void setValue(String value) {
		checkLength(LABELS[0], value, null, 1000);
		this.value = value;
	}

	/**
	 * Returns the description of the constant
	 * 
	 * @return the description of the constant
	 */
	@Override
	public String getDescription() {
		return this.description;
	}

	/**
	 * Sets the description of the constant
	 * 
	 * @param description the description of the constant
	 */
	@Override
	public void setDescription(String description) {
		checkLength(LABELS[1], description, null, 4000);
		this.description = description;
	}
		
	/**
	 * Returns the event domain that the constant is part of
	 * 
	 * @return the event domain that the constant is part of
	 */
	@Override
	public EventDomain getEventDomain() {
		return eventDomain;
	}

	/**
	 * Sets the event domain that the constant is part of
	 * 
	 * @param eventDomain the event domain that the constant is part of
	 */
	@Override
	public void setEventDomain(EventDomain eventDomain) {
		this.eventDomain = eventDomain;
	}
	
	
    /**
     * @return a comparator ordering event domain constants by name
     */
    public static Comparator<EventDomainConstant> getDefaultComparator() {
    	return new DefaultComparator();
    }

    /**
     * @return returns a value comparator for EventDomainConstants
     */
    public static Comparator<EventDomainConstant> getValueComparator() {
    	return new ValueComparator();
   }

    private static class ValueComparator implements Comparator<EventDomainConstant> {
    	static LogProxy proxy = new LogProxy(EventDomainConstantImpl.class);
        public int compare(EventDomainConstant constantOne, EventDomainConstant constantTwo) {
            if(constantOne == null || constantTwo == null) {
                throw new ClassCastException(proxy.logString(LogMessages.INVALID_ED));
            }
            return constantOne.getValue().compareToIgnoreCase(constantTwo.getValue());
        }
    }
    

/**
 * Orders event domain constants by name, ignoring case.
 */
public static class DefaultComparator implements Comparator<EventDomainConstant> {
	static LogProxy proxy = new LogProxy(EventDomainConstantImpl.class);
    @Override
    public int compare(EventDomainConstant constantOne, EventDomainConstant constantTwo) {
        if(constantOne == null || constantTwo == null) {
            throw new ClassCastException(proxy.logString(LogMessages.INVALID_ED));
        }
        return constantOne.getName().compareToIgnoreCase(constantTwo.getName());
    }
}
}
