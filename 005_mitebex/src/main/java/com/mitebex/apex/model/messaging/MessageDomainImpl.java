package com.mitebex.apex.model.messaging;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.exceptions.TelviRoInvalidPropertyException;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.PredicateContainerImpl;
import com.mitebex.apex.model.location.Organization;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The Class MessageDomainImpl.
 */
public class MessageDomainImpl extends PredicateContainerImpl implements MessageDomain
{

	/** The id. */
	private long id;

	/** The name. */
	private String name;

	/** The description. */
	private String description;

	/** The event domain. */
	private EventDomain eventDomain;

	/** The organization. */
	private Organization organization;

	/** The roles. */
	private Collection<AdministrativeGroup> roles;
	
	/** deleted ID */
	private Long deletedId = -1L;

	/**
	 * Gets the name.
	 * 
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the name.
	 * 
	 * @param name
	 *            the new name
	 */
	public void setName(String name)
	{
		// A null or empty name is rejected, and checkLength limits the name to 100, so every
		// stored name is non-empty and within that limit.
		checkLength("Name", name, null, 100);
		if (name == null || name.length() == 0)
		{
			throw new TelviRoInvalidPropertyException(logString(LogMessages.INVALID_MSGD_NAME));
		}
		this.name = name;
	}

	/**
	 * Gets the description.
	 * 
	 * @return the description
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Sets the description.
	 * 
	 * @param description
	 *            the new description
	 */
	public void setDescription(String description)
	{
		// The description is limited to 250 by checkLength but, unlike the name, a null
		// description is not rejected here.
		checkLength("Description", description, null, 250);
		this.description = description;
	}

	/**
	 * Gets the event domain.
	 * 
	 * @return the event domain
	 */
	public EventDomain getEventDomain()
	{
		return eventDomain;
	}

	/**
	 * Sets the event domain.
	 * 
	 * @param eventDomain
	 *            the new event domain
	 */
	public void setEventDomain(EventDomain eventDomain)
	{
		if (eventDomain == null)
		{
			throw new TelviRoInvalidPropertyException(logString(LogMessages.INVALID_ED_NAME));
		}
		this.eventDomain = eventDomain;
	}

	/**
	 * Gets the roles.
	 * 
	 * @return the roles
	 */
	public Collection<AdministrativeGroup> getRoles()
	{
		// The roles set is created lazily, so callers always get a collection they can add to or
		// clear.
		if (roles == null)
		{
			roles = createRoles();
		}
		return roles;
	}

	/**
	 * Sets the roles.
	 * 
	 * @param roles
	 *            the new roles
	 */
	public void setRoles(Collection<AdministrativeGroup> roles)
	{
		// A null argument is replaced by a fresh empty set; any other collection is stored as
		// given, not copied.
		if (roles == null)
		{
			roles = createRoles();
		}
		this.roles = roles;
	}

	/**
	 * Gets the id.
	 * 
	 * @return the id
	 */
	public long getId()
	{
		return id;
	}

	/**
	 * Sets the id.
	 * 
	 * @param id
	 *            the new id
	 */
	public void setId(long id)
	{
		this.id = id;
	}

	/**
	 * Gets the organization.
	 * 
	 * @return the organization
	 */
	public Organization getOrganization()
	{
		return organization;
	}

	/**
	 * Sets the organization.
	 * 
	 * @param organization
	 *            the new organization
	 */
	public void setOrganization(Organization organization)
	{
		if (organization == null)
		{
			throw new TelviRoInvalidPropertyException(logString(LogMessages.INVALID_ORG));
		}
		this.organization = organization;
	}

	/**
	 * Checks if is new.
	 * 
	 * @return true, if is new
	 */
	@Override
	public boolean isNew()
	{
		// An id of 0 marks the domain as new; any other id, including a negative one, does not.
		if (getId() == 0L)
		{
			return true;
		}
		return false;
	}

	/**
	 * Gets the allowed predicates.
	 * 
	 * @return the allowed predicates
	 */
	public Set<MessageDomainPredicate> getAllowedPredicates()
	{
		// A new set is built on every call, so adding to it does not change this domain;
		// predicates that are not MessageDomainPredicate are left out.
		Set<MessageDomainPredicate> results = new HashSet<MessageDomainPredicate>();

		for (Predicate predicate : getPredicates())
		{
			if (predicate instanceof MessageDomainPredicate)
			{
				results.add((MessageDomainPredicate) predicate);
			}
		}
		return results;
	}

	/**
	 * Make predicate.
	 * 
	 * @return the predicate
	 */
	public Predicate makePredicate()
	{
		MessageDomainPredicate result = new MessageDomainPredicateImpl();
		result.setMessageDomain(this);
		return result;
	}

	/**
	 * Creates the roles.
	 * 
	 * @return the collection< administrative group>
	 */
	private Collection<AdministrativeGroup> createRoles()
	{
		// A TreeSet keeps groups in natural order, so two groups that compare as equal are kept
		// only once.
		return new TreeSet<AdministrativeGroup>();
	}

	/**
	 * Adds the predicate.
	 * 
	 * @param predicate
	 *            the predicate
	 * 
	 * @return the collection< predicate>
	 */
	@Override
	public Collection<Predicate> addPredicate(Predicate predicate)
	{
		// Plain predicates are wrapped in a MessageDomainPredicateImpl bound to this domain, so
		// the container only ever holds message domain predicates.
		Predicate temp = predicate;
		if (!(temp instanceof MessageDomainPredicate))
		{
			temp = new MessageDomainPredicateImpl(predicate, this);
		}

		return super.addPredicate(temp);
	}

	/**
	 * Sets the modified predicates.
	 * 
	 * @param predicates
	 *            the new modified predicates
	 */
	@Override
	public void setModifiedPredicates(Collection<Predicate> predicates)
	{
		// The given collection is changed in place before it is handed to the superclass.
		super.setModifiedPredicates(regularizeCollection(predicates));
	}

	/**
	 * Sets the predicates.
	 * 
	 * @param predicates
	 *            the new predicates
	 */
	@Override
	public void setPredicates(Collection<Predicate> predicates)
	{
		super.setPredicates(regularizeCollection(predicates));
	}

	/**
	 * Regularize collection.
	 * 
	 * @param predicates
	 *            the predicates
	 * 
	 * @return the collection< predicate>
	 */
	private Collection<Predicate> regularizeCollection(Collection<Predicate> predicates)
	{
		Collection<Predicate> add = new HashSet<Predicate>();
		Collection<Predicate> remove = new HashSet<Predicate>();

		// Wrappers are collected here and swapped in only after the loop, because changing the
		// collection while iterating it would throw ConcurrentModificationException. A null
		// collection throws NullPointerException.
		for (Predicate predicate : predicates)
		{
			if (!(predicate instanceof MessageDomainPredicate))
			{
				remove.add(predicate);
				add.add(new MessageDomainPredicateImpl(predicate, this));
			}
		}
		// The caller's collection must support removeAll and addAll; for example, an unmodifiable
		// list fails here.
		predicates.removeAll(remove);
		predicates.addAll(add);

		return predicates;
	}

	/**
	 * Register my equates.
	 * 
	 * @return the list< object>
	 */
	@Override
	public List<Object> registerMyEquates()
	{
		// Organization, event domain and name are the fields registered for equality, and the same
		// three are required in registerRequired.
		return createEquatesList(new Object[] { organization, eventDomain, name });
	}

	/**
	 * Register required.
	 * 
	 * @return the list< object>
	 */
	protected List<Object> registerRequired()
	{
		return createRequiredList(new Object[] { organization, eventDomain, name });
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
		// Ordering uses only the name, ignoring case; organization and event domain play no part.
		// A null argument fails with NullPointerException at o.getClass().
		if (o instanceof MessageDomain)
		{
			return getName().compareToIgnoreCase(((MessageDomain) o).getName());
		}
		throw new ClassCastException(
				logString(LogMessages.INVALID_COMP_SCE, o.getClass().getName()));
	}
	
	/**
	 * The value -1 means "not deleted". A null deletedId throws NullPointerException on longValue.
	 */
	public boolean getIsDeleted() {
		if(getDeletedId().longValue() != -1L) {
			return true;
		}
		return false;
	}

	/**
	 * Deleting stores the current id as the deleted id and empties the predicates and roles.
	 * Restoring does not bring them back. If the id is -1, the domain still reads as not deleted.
	 */
	public void setIsDeleted(boolean isDeleted) {
		if(isDeleted) {
			setDeletedId(id);
			getPredicates().clear();
			getRoles().clear();
		} else {
			setDeletedId(-1L);
		}
	}

	public Long getDeletedId()
	{
		return deletedId;
	}

	public void setDeletedId(Long deletedId)
	{
		this.deletedId = deletedId;
	}
	
	/**
	 * Add Predicate
	 */
	public Collection<Predicate> addPredicate(Predicate predicate, boolean setRanking)
	{
		// This wraps plain predicates in the same way as addPredicate(Predicate) and passes
		// setRanking to the superclass unchanged.
		Predicate temp = predicate;
		if (!(temp instanceof MessageDomainPredicate))
		{
			temp = new MessageDomainPredicateImpl(predicate, this);
		}

		return super.addPredicate(temp, setRanking);
	}

}
