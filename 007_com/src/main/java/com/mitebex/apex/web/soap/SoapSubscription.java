package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.SubscriptionRecipient;

import java.util.ArrayList;

/**
 * Represents a subscription with its predicate and recipients
 */
public class SoapSubscription 
{
	/**
	 * Creates a SoapSubscription from a Subscription.
	 * 
	 * @param sub Subscription
	 */
	public SoapSubscription(Subscription sub)
	{
		// Name, predicate and recipients are read once here. Later changes to sub's recipient set
		// are not reflected, because each recipient becomes a new SoapRecipient.
		setName(sub.getName());
		setPredicate(new SoapPredicateResponse(sub));
		ArrayList<SoapRecipient> soapRecpients = new ArrayList<SoapRecipient>();
		// Recipient order follows the iteration order of sub.getRecipients(). Every recipient must
		// return a non-null getRecipient(), or a NullPointerException is thrown here.
		for(SubscriptionRecipient subRecipient : sub.getRecipients())
			soapRecpients.add(new SoapRecipient(subRecipient.getRecipientCategory(), subRecipient.getRecipient().getTargetName()));
		// A subscription with no recipients yields an empty array, not null.
		setRecipientList(new RecipientList(soapRecpients.toArray(new SoapRecipient[0])));
	}


    private String name;
	private SoapPredicateResponse predicate;
	private RecipientList recipientList;

    /**
     * Get the predicate.
     *
     * @return SoapPredicateResponse The predicate
     */
	public SoapPredicateResponse getPredicate()
	{
		return predicate;
	}

    /**
     * Set the predicate.
     *
     * @param predicate The predicate to set
     */
    public void setPredicate(SoapPredicateResponse predicate)
    {
        this.predicate = predicate;
    }

    
    /**
     * set the recipients list for the Subscription
     * @param recipientList
     */
    public void setRecipientList(RecipientList recipientList)
    {
		this.recipientList = recipientList;
    }
    
    /**
     * get the recipient list for the subscription
     * @return recipientList
     */
    public RecipientList getRecipientList()
    {
    	return recipientList;
    }

	/**
	 * set the subscription name
	 * @param name
	 */
	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * get the subscription name
	 * @return name
	 */
	public String getName()
	{
		return name;
	}
}
