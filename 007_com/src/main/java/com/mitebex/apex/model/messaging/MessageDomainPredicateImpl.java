/*
 * Binds one Predicate to one MessageDomain and forwards nearly all Predicate operations to the
 * held predicate through getPredicate. If no predicate was set, getPredicate creates an empty
 * PredicateImpl on first use. The predicate and domain pair is what registerMyEquates and
 * registerRequired hand to the TelviRoObject base. sync first checks equality and then copies
 * state into the held predicate, so the link itself is kept.
 */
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
 * Implements the <code>MessageDomainPredicate</code> interface.
 */
public class MessageDomainPredicateImpl extends TelviRoObject implements MessageDomainPredicate {
	private long id;
	private MessageDomain messageDomain;
	/**
	 * May stay null until getPredicate first runs. Methods that read this field directly see that
	 * null instead of a created instance.
	 */
	private Predicate predicate;
	private Date lastUpdate;
	
	/**
	 * Constructor to do all required parameters for a MessageDomain Predicate.
	 */
	public MessageDomainPredicateImpl(Predicate predicate, MessageDomain md) {
		// Either argument may be null. A null predicate is replaced by an empty PredicateImpl the
		// first time any delegating method runs.
		setPredicate(predicate);
		setMessageDomain(md);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	/**
	 * Leaves every field at null or zero until the setters run.
	 */
	public MessageDomainPredicateImpl(){}
	
	public MessageDomain getMessageDomain() {
		return messageDomain;
	}

	public void setMessageDomain(MessageDomain messageDomain) {
		this.messageDomain = messageDomain;
	}

	public Predicate getPredicate() {
		// Stores the new instance, so later calls reuse the same object instead of creating a
		// fresh one each time. This is why none of the delegating methods below dereference null.
		if (predicate == null) {
			predicate = new PredicateImpl();
		}
		return predicate;
	}

	public void setPredicate(Predicate predicate) {
		this.predicate = predicate;
	}
	
	/*****************************************
	 * delegate all Predicate methods to the 
	 * predicate attribute. 
	 *****************************************/
	
	public void addValue(String value) {
		getPredicate().addValue(value);
	}
	
	public int compareTo(Object object) {
		return getPredicate().compareTo(object);
	}
	
	public long getPredicateId() {
		// Returns the wrapped predicate's id, which is separate from this link's own id returned
		// by getId.
		return getPredicate().getId();
	}
	
	public String getName() {
		return getPredicate().getName();
	}
	
	public int getRankingNumber() {
		return getPredicate().getRankingNumber();
	}
	
	public CustomType getType() {
		return getPredicate().getType();
	}
	
	public String getTypeDescription() {
		return getPredicate().getTypeDescription();
	}
	
	/**
	 *  Returns the values of the MessageDomainPredicate.
	 */
	public Collection<String> getValues() {
		return getPredicate().getValues();
	}
	
	public boolean isImportant() {
		return getPredicate().isImportant();
	}

	public boolean isListPredicate() {
		return getPredicate().isListPredicate();
	}
	
	public boolean isNew() {
		return getPredicate().isNew();
	}
	
	public boolean isRanked() {
		return getPredicate().isRanked();
	}
	
	public boolean isTextPredicate() {
		return getPredicate().isTextPredicate();
	}
	
	public void removeValue(String value) {
		getPredicate().removeValue(value);
	}
	
	public void setImportant(boolean important) {
		getPredicate().setImportant(important);
	}
	
	public void setName(String name) {
		getPredicate().setName(name);
	}
	
	public void setRankingNumber(int rankingNumber) {
		getPredicate().setRankingNumber(rankingNumber);
	}
	
	public void setType(CustomType type) {
		getPredicate().setType(type);
	}
	
	public void setValues(Collection<String> values) {
		getPredicate().setValues(values);
	}

	public void addListValue(PredicateListValue listValue) {
		getPredicate().addListValue(listValue);
	}
	
	public Set<PredicateListValue> getListValues() {
		return getPredicate().getListValues();
	}
	
	public void removeListValue(PredicateListValue listValue) {
		getPredicate().removeListValue(listValue);
	}
	
	public void setListValues(Set<PredicateListValue> listValues) {
		getPredicate().setListValues(listValues);
	}
	
	public void setModifiedListValues(Set<PredicateListValue> listValues) {
		getPredicate().setModifiedListValues(listValues);
	}
	
	/********************************************
	 * end delegation 
	 ********************************************/
	
	public List<Object> registerMyEquates() {
		// Uses the fields, not getPredicate(), so an unset predicate is passed as null rather than
		// being created here.
		return createEquatesList(new Object[] {predicate, messageDomain});
	}
	
	protected List<Object> registerRequired() {
		return createRequiredList(new Object[]  {predicate, messageDomain});
	}
	
	public void sync(Predicate obj) {
		// The equality check runs before the cast and the copy, so an unequal argument throws and
		// leaves this object unchanged.
		if (!this.equals(obj)) {
			throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_SYN_MSGD, new Object[0]));
		}
		// Only the predicate's state is synced. messageDomain, id and lastUpdate stay as they are.
		getPredicate().sync(((MessageDomainPredicate)obj).getPredicate());
	}
    
}
