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
 * An Event represents an event of any type that is of
 * interest to a subscriber.
 */
public abstract class AbstractEventImpl extends TelviRoObject implements AbstractEvent {
	private String  domainName;
    private Date	creationDate;
    private Long    enhancedMessageId;
    private long 	id;
    private String  sender;
    private EventStatus status;
    private EventDomain domain;
    protected static String COMPANY_KEY = "";
	
	
    /**
     * The EventCommodity that contains all the dynamic fields.
     */
    protected EventCommodity eventCommodity; 
    private ScriptPackageVersion scriptPackageVersion;

    /**
    * {@inheritDoc}
     */
    public Map<String, ScriptVariable> extractAsScriptVariables()
    {
        return getEventCommodity().extractAsScriptVariables(true, true);
    }
	
    /**
     * {@inheritDoc}
     */
	public Date getCreationDate() {
		return creationDate;
	}


    /**
     * {@inheritDoc}
     */
	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}


	public EventDomain getDomain() {
		return domain;
	}

    /**
     * {@inheritDoc}
     */
	public String getDomainName() {
		return domainName;
	}

    /**
     * {@inheritDoc}
     */
	public Long getEnhancedMessageId() {
		return enhancedMessageId;
	}

    /**
     * {@inheritDoc}
     */
	public abstract EventCommodity getEventCommodity();


	public long getId() {
		return id;
	}

	/**
     * @see com.mitebex.apex.model.event.Event#setId(long)
     */
	public void setId(long id) {
		this.id = id;
	}

    /**
     * {@inheritDoc}
     */
	public List<String> getListVariable(String variableName){
        List<String> strings = new ArrayList<String>();
    	if (getEventCommodity().fieldExists(variableName)){
    		strings = getEventCommodity().getStringListValue(variableName);
    	}
    	return strings;
    }

    /**
     * {@inheritDoc}
     */
    public Collection<Predicate> getRankedPredicates()
    {
        if (getDomain() == null)
        {
            return null;
        }
        return getDomain().getRankedPredicates();
    }

    /**
     * {@inheritDoc}
     */
    public ScriptPackageVersion getScriptPackageVersion()
    {
        return scriptPackageVersion;
    }

    /**
    * {@inheritDoc}
     */
    public String getSender() {
		return sender;
	}

	/**
	 * Gets the string value of a field. Returns an empty string if no
     * field exists for the specified key.
	 */
	public String getVariable(String variableName){
		String variableValue = "";
    	if (getEventCommodity().fieldExists(variableName)){
    		variableValue = getEventCommodity().getStringValue(variableName);
    	}
    	return variableValue;
	}
	
	public Iterator<CommodityField> getVariables(){
		return getEventCommodity().getFieldIterator();
	}

    public boolean isTerminated(){
    	if (getStatus() == EventStatus.TERMINATED || getStatus() == EventStatus.TERMINATED_BY_USER || getStatus() == EventStatus.TERMINATED_EXTERNAL || getStatus() == EventStatus.TERMINATED_WITH_ERR){
    		return true;
    	} else {
    		return false;
    	}
    }
    
	/**
     * @return the longest length of a values of any of the variables contained in the event.
     */
    public int maxValueLength() {
    	int length = 0;
		EventCommodity evComm = getEventCommodity();
		if (evComm != null)
		{
            for (CommodityField cf : evComm.getData().values())
            {
				List<String> values = cf.getValues();
                if (values != null)
                {
                    for (String value : values)
                    {
                        if (value.length() > length)
                        {
                            length = value.length();
                        }
                    }
                }
			}
		}
		return length;
	}

	/**
	 * @param domain The domain to set.
	 */
	public void setDomain(EventDomain domain) {
		this.domain = domain;
	}

	/**
	 * @param domainName The domainName to set.
	 */
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	/**
	 * @param enhancedMessageId The enhancedMessageId to set.
	 */
	public void setEnhancedMessageId(Long enhancedMessageId) {
		this.enhancedMessageId = enhancedMessageId;
	}

    /**
     * the setter for the EventCommodity.
     */
    public void setEventCommodity(EventCommodity eventCommodity) {
    	this.eventCommodity = eventCommodity;
    }

    /**
     * calling this method does not initialize the EventCommodity.
     */
    public boolean hasEventCommodity() {
        if (eventCommodity != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * the setter for scriptPackageVersion
     */
	public void setScriptPackageVersion(ScriptPackageVersion scriptPackageVersion) {
		this.scriptPackageVersion = scriptPackageVersion;
	}

	/**
	 * @param sender The sender to set.
	 */
	public void setSender(String sender) {
		this.sender = sender;
	}
	
	/**
	 * @param status The status to set.
	 */
	public void setStatus(EventStatus status) {
		this.status = status;
	}
	
    public EventStatus getStatus() {
        return status;
    }
}
