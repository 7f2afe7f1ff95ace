/*
 * Links an enhanced message to one recipient and stores a fill count for that pairing, which
 * defaults to zero. The message and recipient pair is listed as its identity, so sync accepts only
 * a matching record and then copies just its fill count. getRecipientCount turns the recipient's
 * category into a head count. A nested comparator orders records by recipient display name, then
 * by target name, both case-insensitively.
 */
package com.mitebex.apex.model.messaging;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.TelviRoModelObject;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.time.Group;
import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;
import java.util.List;

public class EnhancedMessageRecipientImpl extends TelviRoModelObject
                                                implements EnhancedMessageRecipient
{
    // the enhanced message
	private EnhancedMessage enhancedMessage;

    // the recipient being sent to
    private Recipient recipient;

    /**
     * Set by the constructor or copied by sync; the two-argument constructor starts it at 0.
     */
    private int fillCount;



    public EnhancedMessageRecipientImpl() { }

    /**
     * 
     * @param enhancedMessage enhanced message
     * @param recipient recipient
     */
    public EnhancedMessageRecipientImpl(final EnhancedMessage enhancedMessage, 
                                final Recipient recipient)
	{
    	this(enhancedMessage, recipient, 0);
    }

    /**
     * 
     * @param enhancedMessage enhanced message
     * @param recipient recipient
     * @param fillCount enter fill count
     */
    public EnhancedMessageRecipientImpl(final EnhancedMessage enhancedMessage,
                                final Recipient recipient, 
                                final int fillCount)
    {
        this();
        setEnhancedMessage(enhancedMessage);
        setRecipient(recipient);
        setFillCount(fillCount);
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
     * access recipient
     * @return recipient
     */
    public Recipient getRecipient()
    {
        return this.recipient;
    }

    /**
     * set recipient
     * @param recipient recipient
     */
    public void setRecipient(final Recipient recipient)
    {
        this.recipient = recipient;
    }


    /**
     * access fill count
     * @return fill count
     */
    public int getFillCount()
    {
        return this.fillCount;
    }

    /**
     * set fill count
     * @param fillCount fill count
     */
    public void setFillCount(final int fillCount)
    {
        this.fillCount = fillCount;
    }

    
    /**
     * access recipient count
     * @return recipient count
     */
    public int getRecipientCount()
    {
        int result;
        
        Recipient recipient = this.getRecipient();
        
        // Person and device each count as one, groups count their workers and dynamic teams count
        // their members. Example: a group with 5 workers gives 5. Any other category also falls
        // back to 1.
        if (recipient.getCategory() == RecipientCategory.PERSON ||
            recipient.getCategory() == RecipientCategory.DEVICE)
        {
            result = 1;
        }
        else if (recipient.getCategory() == RecipientCategory.GROUP)
        {
            // The cast relies on every recipient in the GROUP category being a Group.
            result = ((Group)recipient).getWorkers().size();
        }
        else if (recipient.getCategory() == RecipientCategory.DYNAMIC_TEAM)
        {
            result = ((DynamicTeam)recipient).getNumberOfMembers();
        }
        else
        {
            result = 1;
        }

        return result;
    }
    
    /**
     * the list of properties used to establish equality.
     * @return a List of Objects that define unique object equality
     */
    public List<Object> registerMyEquates()
    {
        return createEquatesList(new Object[] {getEnhancedMessage(), getRecipient()});
    }

    /**
     * @return the list of properties required to exist
     */
    protected List<Object> registerRequired()
    {
        return createRequiredList(new Object[] {getEnhancedMessage(), getRecipient()});
    }
	
    public void sync(EnhancedMessageRecipient recipient)
    {
    	// Rejects a record for a different message or recipient, naming both in the logged
    	// message.
    	if (!equals(recipient))
    	{
    		throw new TelviRoInvalidArgumentException(logString(LogMessages.EMSG_SYNC, 
    								 new Object[] { this.getEnhancedMessage().getName(), 
    												this.getRecipient().getDisplayName() }));
    	}
    	
    	// Only the fill count moves across, because message and recipient already match.
    	setFillCount(recipient.getFillCount());
    }

    public static Comparator<EnhancedMessageRecipient> getDefaultEnhancedMessageRecipientComparator()
    {
    	// Returns a new comparator on each call; the comparator holds no state.
    	return new DefaultEnhancedMessageRecipientComparator();
    }
	
	public static class DefaultEnhancedMessageRecipientComparator implements Comparator<EnhancedMessageRecipient> {
		
		public int compare(final EnhancedMessageRecipient recipient1, final EnhancedMessageRecipient recipient2)
		{
			// A null on either side is reported as a ClassCastException instead of being sorted.
			if(recipient1 != null && recipient2 != null){
				
				// Names that differ only in case tie, such as "Ops" and "OPS", and the target name
				// then decides.
				int result = recipient1.getRecipient().getDisplayName().compareToIgnoreCase(recipient2.getRecipient().getDisplayName());
				
				if (result == 0)
					result = recipient1.getRecipient().getTargetName().compareToIgnoreCase(recipient2.getRecipient().getTargetName());
				
				return result;
			}
			
			throw new ClassCastException(new LogProxy(DefaultEnhancedMessageRecipientComparator.class).logString(LogMessages.INVALID_PER_NULL_COMPARE, new Object[]{}));
		}
		
	}
}
