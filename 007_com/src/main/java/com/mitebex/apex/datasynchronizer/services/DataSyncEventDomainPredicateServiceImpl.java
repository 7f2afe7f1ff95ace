/*
 * Synchronizes the predicates of event domains. Each predicate is handled through the EventDomain
 * that contains it, which the subscription service finds from the predicate itself. Saves and
 * removals therefore act on that owning domain. saveOrUpdateByOwner re-ranks every predicate of a
 * domain to match its current order. getDeletableMessage reports subscription and message domains
 * that reference a predicate, and returns an empty string when there are none.
 */
package com.mitebex.apex.datasynchronizer.services;

import com.mitebex.apex.model.CustomType;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.PredicateImpl;
import com.mitebex.apex.model.SubscriptionDomain;
import com.mitebex.apex.model.messaging.MessageDomain;
import com.mitebex.apex.services.messaging.MessageDomainService;
import com.mitebex.apex.services.view.SubscriptionService;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class DataSyncEventDomainPredicateServiceImpl extends AbstractDataSynchronizationService 
															implements DataSyncOwnedObjectService{

	private SubscriptionService subscriptionService;
	private MessageDomainService messageDomainService;
	
	@Override
	public Object getNewModelObject() {
		return new PredicateImpl();
	}

	@Override
	public void removeModelObject(Object modelObject) {
		// The owning domain is looked up first, because removal is done on the domain by the
		// predicate's id as a string.
		Predicate pred = getRealModelObject(modelObject);
		EventDomain domain = getSubscriptionService().getEventDomainWithPredicate(pred);
		getSubscriptionService().removeEventDomainPredicateById(domain, Long.toString(pred.getId()));
	}

	@Override
	public void saveOrUpdate(Object modelObject) {
		Predicate pred = getRealModelObject(modelObject);
		// Any type other than LIST or STRING is forced to STRING before saving; a null type throws
		// NullPointerException here.
		if (!(pred.getType().equals(CustomType.LIST) || pred.getType().equals(CustomType.STRING))){
			pred.setType(CustomType.STRING);
		}
		// The predicate is persisted by saving the domain that holds it.
		EventDomain domain = getSubscriptionService().getEventDomainWithPredicate(pred);
		getSubscriptionService().saveOrUpdateEventDomain(domain);
	}

	@Override
	public void saveOrUpdateByOwner(Object owner) {
		EventDomain eventDomain = (EventDomain) owner;
		// Position in the ranking order becomes the array index. Predicates ranked with ids 7, 3
		// and 9 give {"7", "3", "9"}, which reRankPredicatesByArrayIndex then applies.
		Object[] preds = eventDomain.getPredicatesOrderedByRanking().toArray();
		String[] predicateIds = new String[preds.length];
		// Build a String array with an element for each predicate and a value
		// which is a String representation of the predicate's ID.
		for (int i = 0; i < preds.length; i++) {
			Predicate currentPred = (Predicate) preds[i];
			predicateIds[i] = Long.toString(currentPred.getId());
		}
		// Ranks are set before the domain is saved, so the save persists the new order.
		getSubscriptionService().reRankPredicatesByArrayIndex(eventDomain, predicateIds);
		getSubscriptionService().saveOrUpdateEventDomain(eventDomain);
	}

	@Override
	public void setExternalKey(Object modelObject, String externalKey) {
		getRealModelObject(modelObject).setExternalKey(externalKey);
	}

	public boolean isPredicateNameUnique(EventDomain eventDomain, Object predicate){
		return getSubscriptionService().isPredicateNameUnique(eventDomain, getRealModelObject(predicate));
	}
	
	@Override
	public void setExternallyOwned(Object modelObject, boolean externallyOwned) {
		getRealModelObject(modelObject).setExternallyOwned(externallyOwned);
	}

	@Override
	public Boolean getExternallyOwned(Object modelObject) {
		return getRealModelObject(modelObject).isExternallyOwned();
	}

	@Override
	public void setLastSyncDate(Object modelObject, Timestamp lastSyncDate) {
		getRealModelObject(modelObject).setLastSyncDate(lastSyncDate);
	}

	@Override
	public String getExternalKey(Object modelObject) {
		return getRealModelObject(modelObject).getExternalKey();
	}	

	@Override
	public Object getModelObjectByReferenceKey(String referenceKey) {
		// Returns whatever the subscription service finds for this key in the current org, which
		// may be null.
		return getSubscriptionService().getPredicateByExternalKey(referenceKey, getOrgId());
	}

	@Override
	public Collection<Long> getAllModelObjectIDsInOrg(long orgId) {
		return getSubscriptionService().getAllEventDomainPredicateIDsInOrg(orgId);
	}

	@Override
	public Object getModelObjectByID(long id) {
		return getSubscriptionService().getEventDomainPredicate(id);
	}

	@Override
	public void attachObject(Object modelObject) {
		getSubscriptionService().attachPredicate(getRealModelObject(modelObject));
	}
	
	@Override
	public String generateExternalKey(Object modelObject) {
		Predicate pred = getRealModelObject(modelObject);
		EventDomain owner = getSubscriptionService().getEventDomainWithPredicate(pred);
		// The capacity is sized to both names plus the one separator. Domain "Alarms" and
		// predicate "Severity" give "Alarms-Severity".
		StringBuilder sb = new StringBuilder(pred.getName().length() + owner.getName().length() + 1);
		sb.append(owner.getName());
		sb.append("-");
		sb.append(pred.getName());
		return sb.toString();
	}
	
	@Override
	public Class getModelObjectClass() {
		return PredicateImpl.class;
	}
	
	/**
	 * Accepts any Predicate but casts it to PredicateImpl, so another Predicate implementation
	 * throws ClassCastException. A null argument throws NullPointerException from getClass.
	 */
	private PredicateImpl getRealModelObject(Object modelObject){
		if (modelObject instanceof Predicate){
			return (PredicateImpl) modelObject;
		} else {
			throw logWrongClass(modelObject.getClass());
		}
	}
	
	/**
	 * Retrieve a message that indicates whether the specified Predicate can be safely
	 * deleted or if it cannot be deleted because referenced by some other system entity.
	 * @param modelObject The Predicate to check.
	 * @return The message string.
	 */
	@Override
	public String getDeletableMessage(Object modelObject) {
		StringBuilder sb = new StringBuilder();
		PredicateImpl pred = getRealModelObject(modelObject);
		
		// Check for referencing Subscription Domains and Message Domains.
		List<SubscriptionDomain> referencingSDs = getSubscriptionService().getSubscriptionDomainsWithPredicate(pred);
		List<MessageDomain> referencingMDs = getMessageDomainService().getMessageDomainsWithEventPredicate(pred);
		
		// Respond if the predicate cannot be deleted.
		if (referencingSDs.size() > 0 || referencingMDs.size() > 0) {
			sb.append("Cannot delete predicate ");
			sb.append(pred.getExternalKey());
			sb.append(" because it is referenced by ");
			
			// With subscription domains A and B and message domain C, the message ends
			// "Subscription Domain(s): A, B Message Domain(s): C.". The space after each
			// subscription list separates it from what follows.
			if (referencingSDs.size() > 0) {
				sb.append("Subscription Domain(s): ");
				for (Iterator<SubscriptionDomain> sdIter = referencingSDs.iterator(); sdIter.hasNext(); ) {
					SubscriptionDomain sd = sdIter.next();
					sb.append(sd.getName());
					if (sdIter.hasNext()) {
						sb.append(", ");
					}
				}
				sb.append(" ");
			}
			
			if (referencingMDs.size() > 0) {
				sb.append("Message Domain(s): ");
				for (Iterator<MessageDomain> mdIter = referencingMDs.iterator(); mdIter.hasNext(); ) {
					MessageDomain md = mdIter.next();
					sb.append(md.getName());
					if (mdIter.hasNext()) {
						sb.append(", ");
					}
				}
			}
			
			sb.append(".");
		}
		return sb.toString();
	}

	public SubscriptionService getSubscriptionService() {
		return subscriptionService;
	}

	public void setSubscriptionService(SubscriptionService subscriptionService) {
		this.subscriptionService = subscriptionService;
	}

	public MessageDomainService getMessageDomainService() {
		return messageDomainService;
	}

	public void setMessageDomainService(MessageDomainService messageDomainService) {
		this.messageDomainService = messageDomainService;
	}

}
