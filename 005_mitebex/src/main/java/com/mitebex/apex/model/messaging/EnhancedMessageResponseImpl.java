package com.mitebex.apex.model.messaging;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.TelviRoModelObject;
import com.mitebex.apex.model.LogMessages;

import java.util.List;

/**
 * A response option on an enhanced message. Identity is the message plus the phone menu choice.
 */
public class EnhancedMessageResponseImpl extends TelviRoModelObject 
                                                implements EnhancedMessageResponse
{
    private String name;
    private String description;

    private boolean affectsFill;

    private int phoneMenuChoice;

    private EnhancedMessage enhancedMessage;

    public EnhancedMessageResponseImpl() { }


    /**
     * Copies from the scenario response but leaves the enhanced message unset; it must be set
     * before comparing or checking identity.
     */
    public EnhancedMessageResponseImpl(final ScenarioResponse scenarioResponse)
    {
        this();
    	
        setAffectsFill(scenarioResponse.isAffectsFill());
        setDescription(scenarioResponse.getDescription());
        setName(scenarioResponse.getName());
        setPhoneMenuChoice(scenarioResponse.getPhoneMenuChoice());
    }


    /**
     * access name
     * @return name
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * set name
     * @param name name
     */
    public void setName(final String name)
    {
        this.name = name;
    }


    /**
     * access description
     * @return description
     */
    public String getDescription()
    { return this.description; }

    /**
     * set description
     * @param description description
     */
    public void setDescription(final String description)
    { this.description = description; }

    
    /**
     * does this affect fill
     * @return does this affect fill
     */
    public boolean isAffectsFill()
    {
        return this.affectsFill;
    }

    /**
     * set affects fill
     * @param affectsFill affects fill
     */
    public void setAffectsFill(final boolean affectsFill)
    {
        this.affectsFill = affectsFill;
    }

    /**
     * acces phone menu choice
     * @return phone menu choice
     */
    public int getPhoneMenuChoice() {
		return this.phoneMenuChoice;
	}

	/**
	 * set phone menu choice
	 * @param phoneMenuChoice phone menu choice
	 */
	public void setPhoneMenuChoice(final int phoneMenuChoice) {
		this.phoneMenuChoice = phoneMenuChoice;
	}

    /**
     * access enhanced message
     * @return enhanced message
     */
    public EnhancedMessage getEnhancedMessage()
    {
        return this.enhancedMessage;
    }

    /**
     * set enhanced message
     * @param enhancedMessage enhanced message
     */
    public void setEnhancedMessage(final EnhancedMessage enhancedMessage)
    {
        this.enhancedMessage = enhancedMessage;
    }

    /**
     * Orders by message, then by phone menu choice, with 0 placed after 1 to 9 by treating it as
     * 10. Example: 3 versus 0 gives 3 - 10 = -7, so 3 comes first. The subtraction assumes small
     * choice values.
     */
    public int compareTo(final EnhancedMessageResponse o)
    {
        int result = this.getEnhancedMessage().compareTo(o.getEnhancedMessage());
        
        if (result == 0)
        {
            int myChoice = this.getPhoneMenuChoice();
            if (myChoice == 0)
                // 0 (choice) means it is to be last in the list (for phone menu)
                myChoice = 10;
            int theirChoice = o.getPhoneMenuChoice();
            if (theirChoice == 0)
                // 0 (choice) means it is to be last in the list (for phone menu)
                theirChoice = 10;
            result = myChoice - theirChoice;
        }
        
        return result;
    }

	
    public void sync(EnhancedMessageResponse response)
    {
    	// The phone menu choice is part of identity and so is never copied. Name, description and
    	// affects-fill are copied.
    	if (!equals(response))
    	{
    		throw new TelviRoInvalidArgumentException(this.logString(LogMessages.EMSG_PHONE_SYNC, 
    								 new Object[] { this.getEnhancedMessage().getName(), 
    								 				this.getPhoneMenuChoice() }));
    	}
    	
    	setAffectsFill(response.isAffectsFill());
    	setDescription(response.getDescription());
    	setName(response.getName());
    }

    /**
     * the list of properties used to establish equality.
     * @return a List of Objects that define unique object equality
     */
    public List<Object> registerMyEquates()
    {
        return createEquatesList(new Object[] {getEnhancedMessage(), getPhoneMenuChoice()});
    }

    /**
     * @return the list of properties required to exist
     */
    protected List<Object> registerRequired()
    {
        // The name is required but is not part of identity, so sync may rename a response.
        return createRequiredList(new Object[] {getEnhancedMessage(), getPhoneMenuChoice(), getName()});
    }
}
