package com.mitebex.apex.model.messaging;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.CustomType;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.PredicateImpl;
import com.mitebex.apex.model.PredicateListValue;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * The Class MessageDomainPredicateImpl.
 */
public class MessageDomainPredicateImpl extends TelviRoObject implements MessageDomainPredicate
{
	/** The message domain. */
	private MessageDomain messageDomain;

	/** The predicate. */
	private Predicate predicate;
	
	
	
	/** The ID */
	private long id;

	/** The last update. */
	private Date lastUpdate;
	
	/**
	 * The wrapped predicate is held by reference, so changes made through this wrapper are seen by
	 * every other holder of that predicate.
	 */
	public MessageDomainPredicateImpl(Predicate predicate, MessageDomain messageDomain) {
		this.setPredicate(predicate);
		this.setMessageDomain(messageDomain);
	}
		
	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the lastUpdate
	 */
	public Date getLastUpdate() {
		return lastUpdate;
	}

	/**
	 * @param lastUpdate the lastUpdate to set
	 */
	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	/**
	 * With this constructor the predicate stays null until getPredicate first creates an empty
	 * PredicateImpl.
	 */
	public MessageDomainPredicateImpl()
	{
		super();
	}

	/**
	 * Gets the message domain.
	 * 
	 * @return the message domain
	 */
	public MessageDomain getMessageDomain()
	{
		return messageDomain;
	}

	/**
	 * Sets the message domain.
	 * 
	 * @param messageDomain
	 *            the new message domain
	 */
	public void setMessageDomain(MessageDomain messageDomain)
	{
		this.messageDomain = messageDomain;
	}

	/**
	 * Gets the predicate.
	 * 
	 * @return the predicate
	 */
	public Predicate getPredicate()
	{
		// Lazy creation means no delegating method ever sees null. A predicate set to null is
		// replaced by a new empty one on the next access.
		if (predicate == null)
		{
			predicate = new PredicateImpl();
		}
		return predicate;
	}

	/**
	 * Sets the predicate.
	 * 
	 * @param predicate
	 *            the new predicate
	 */
	public void setPredicate(Predicate predicate)
	{
		this.predicate = predicate;
	}

	/**
	 * Adds the value.
	 * 
	 * @param value
	 *            the value
	 */
	public void addValue(String value)
	{
		getPredicate().addValue(value);
	}

	/**
	 * Compare to.
	 * 
	 * @param o
	 *            the o
	 * 
	 * @return the int
	 */
	public int compareTo(Object o)
	{
		// The argument is passed on unwrapped, so ordering is decided entirely by the wrapped
		// predicate's compareTo.
		return getPredicate().compareTo(o);
	}

	/**
	 * Gets the predicate id.
	 * 
	 * @return the predicate id
	 */
	public long getPredicateId()
	{
		// This is the wrapped predicate's id, not this link's own id field.
		return getPredicate().getId();
	}

	/**
	 * Gets the name.
	 * 
	 * @return the name
	 */
	public String getName()
	{
		return getPredicate().getName();
	}

	/**
	 * Gets the ranking number.
	 * 
	 * @return the ranking number
	 */
	public int getRankingNumber()
	{
		return getPredicate().getRankingNumber();
	}

	/**
	 * Gets the type_2.
	 * 
	 * @return the type_2
	 */
	public CustomType getType_2()
	{
		return getPredicate().getType_2();
	}

	/**
	 * Gets the type description.
	 * 
	 * @return the type description
	 */
	public String getTypeDescription()
	{
		return getPredicate().getTypeDescription();
	}

	/**
	 * Gets the values.
	 * 
	 * @return the values
	 */
	public Collection<String> getValues()
	{
		return getPredicate().getValues();
	}

	/**
	 * Checks if is important.
	 * 
	 * @return true, if is important
	 */
	public boolean isImportant()
	{
		return getPredicate().isImportant();
	}

	/**
	 * Checks if is list predicate.
	 * 
	 * @return true, if is list predicate
	 */
	public boolean isListPredicate()
	{
		return getPredicate().isListPredicate();
	}

	/**
	 * Checks if is new.
	 * 
	 * @return true, if is new
	 */
	public boolean isNew()
	{
		// Newness comes from the wrapped predicate, not from this link's id.
		return getPredicate().isNew();
	}

	/**
	 * Checks if is ranked.
	 * 
	 * @return true, if is ranked
	 */
	public boolean isRanked()
	{
		return getPredicate().isRanked();
	}

	/**
	 * Checks if is text predicate.
	 * 
	 * @return true, if is text predicate
	 */
	public boolean isTextPredicate()
	{
		return getPredicate().isTextPredicate();
	}

	/**
	 * Removes the value.
	 * 
	 * @param value
	 *            the value
	 */
	public void removeValue(String value)
	{
		getPredicate().removeValue(value);
	}

	/**
	 * Sets the important.
	 * 
	 * @param isImportant
	 *            the new important
	 */
	public void setImportant(boolean isImportant)
	{
		getPredicate().setImportant(isImportant);
	}

	/**
	 * Sets the name.
	 * 
	 * @param name
	 *            the new name
	 */
	public void setName(String name)
	{
		getPredicate().setName(name);
	}

	/**
	 * Sets the ranking number.
	 * 
	 * @param rankingNumber
	 *            the new ranking number
	 */
	public void setRankingNumber(int rankingNumber)
	{
		getPredicate().setRankingNumber(rankingNumber);
	}

	/**
	 * Sets the type.
	 * 
	 * @param type
	 *            the new type
	 */
	public void setType(CustomType type)
	{
		getPredicate().setType(type);
	}

	/**
	 * Sets the values.
	 * 
	 * @param values
	 *            the new values
	 */
	public void setValues(Collection<String> values)
	{
		getPredicate().setValues(values);
	}

	/**
	 * Adds the list value.
	 * 
	 * @param value
	 *            the value
	 */
	public void addListValue(PredicateListValue value)
	{
		getPredicate().addListValue(value);
	}

	/**
	 * Gets the list values.
	 * 
	 * @return the list values
	 */
	public Set<PredicateListValue> getListValues()
	{
		return getPredicate().getListValues();
	}

	/**
	 * Removes the list value.
	 * 
	 * @param value
	 *            the value
	 */
	public void removeListValue(PredicateListValue value)
	{
		getPredicate().removeListValue(value);
	}

	/**
	 * Sets the list values.
	 * 
	 * @param values
	 *            the new list values
	 */
	public void setListValues(Set<PredicateListValue> values)
	{
		getPredicate().setListValues(values);
	}

	/**
	 * Sets the modified list values.
	 * 
	 * @param values
	 *            the new modified list values
	 */
	public void setModifiedListValues(Set<PredicateListValue> values)
	{
		getPredicate().setModifiedListValues(values);
	}

	/**
	 * Register my equates.
	 * 
	 * @return the list
	 */
	public List<Object> registerMyEquates()
	{
		// The fields are read directly rather than through getPredicate, so an unset predicate
		// takes part as null instead of being created.
		return createEquatesList(new Object[] { predicate, messageDomain });
	}

	/**
	 * Register required.
	 * 
	 * @return the list
	 */
	protected List<Object> registerRequired()
	{
		return createRequiredList(new Object[] { predicate, messageDomain });
	}

	/**
	 * Sync.
	 * 
	 * @param predicate
	 *            the predicate to copy from
	 */
	public void sync(Predicate predicate)
	{
		// Only an equal predicate may be synced; an equal one that is not a MessageDomainPredicate
		// would fail the cast with ClassCastException. Only the wrapped predicate's state is
		// copied; messageDomain, id and lastUpdate are left as they are.
		if (!equals(predicate))
		{
			throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_SYN_MSGD));
		}
		getPredicate().sync(((MessageDomainPredicate) predicate).getPredicate());
	}

}
