/*
 * Holds a message domain that is named, described, and tied to an event domain and an
 * organization. It also carries a set of administrative roles and a predicate collection inherited
 * from the predicate container. Predicates entering through either addPredicate or through
 * setPredicates or setModifiedPredicates are converted to MessageDomainPredicate bound to this
 * domain when not already of that type. Identity is organization, event domain and name, while
 * ordering is by name ignoring case. Deletion is a marker: deletedId is -1 while live and takes
 * the id once deleted, and deleting also empties the predicates and roles.
 */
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
 * This class holds the data for a message domain.
 * 
 */
public class MessageDomainImpl
	extends PredicateContainerImpl implements MessageDomain {

	// --------------------------------------------------------------------------------------------
	//
	// Attributes
	//
	// --------------------------------------------------------------------------------------------

	private long id;
	private String name;
	private String description;
	private EventDomain eventDomain;
	private Organization organization;
	/**
	 * Created lazily as a TreeSet, so the groups put in it must be mutually comparable.
	 */
	private Collection<AdministrativeGroup> roles;
	/**
	 * -1 marks not deleted; any other value, set from id by setIsDeleted(true), marks deleted.
	 */
	private Long deletedId = -1L;

	// --------------------------------------------------------------------------------------------
	//
	// Static Initialization
	//
	// --------------------------------------------------------------------------------------------
	
	private static final String[] strings = new String[2];
	static {
		// Each entry is XORed character by character with getKey of its position and interned into
		// strings, whose two slots the description and name setters pass to checkLength.
		String[] unsortedStrings = new String[2];
		unsortedStrings[0] = "";
		unsortedStrings[1] = "";

		for (int i = 0, len0 = unsortedStrings.length; i < len0; i++) {
			char[] charArray = unsortedStrings[i].toCharArray();
			for (int j = 0, len1 = charArray.length; j < len1; j++) {
				charArray[j] ^= getKey(j);
			}
			strings[i] = new String(charArray).intern();
		}
	}

	// XOR key for the encoded strings, repeating every five characters
	private static int getKey(int index) {
		// The position is taken modulo 5, so positions 0 and 5 share a key and position 7 uses
		// case 2.
		switch (index % 5) {
			case 0:
				return 112;
			case 1:
				return 21;
			case 2:
				return 45;
			case 3:
				return 43;
			default:
				return 27;
		}
	}

	// --------------------------------------------------------------------------------------------
	//
	// Constructors
	//
	// --------------------------------------------------------------------------------------------

	public MessageDomainImpl() {
		super();
	}

	// --------------------------------------------------------------------------------------------
	//
	// Accessors
	//
	// --------------------------------------------------------------------------------------------

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// The length is checked against 100 before null or empty names are rejected, so a name can
		// never be cleared once set.
		checkLength(strings[1], name, null, 100);
		// no null or empty strings, please.
		if (name == null || name.length() == 0) {
			throw new TelviRoInvalidPropertyException(
					logString(LogMessages.INVALID_MSGD_NAME));
		}
		this.name = name;
	}

	public String getDescription() {
		return description;
	}


	public void setDescription(String description) {
		// Limited to 250 characters; unlike name, this method itself does not reject null or empty
		// descriptions.
		checkLength(strings[0], description, null, 250);
		this.description = description;
	}


	public EventDomain getEventDomain() {
		return eventDomain;
	}

	public void setEventDomain(EventDomain eventDomain) {
		if (eventDomain == null) {
			throw new TelviRoInvalidPropertyException(
					logString(LogMessages.INVALID_ED_NAME));
		}
		this.eventDomain = eventDomain;
	}

	public Collection<AdministrativeGroup> getRoles() {
		// Creates the empty sorted set on first access so callers never receive null.
		if (roles == null) {
			roles = createRoles();
		}
		return roles;
	}

	public void setRoles(Collection<AdministrativeGroup> roles) {
		// Null is replaced by a fresh empty set rather than stored; a non-null collection is kept
		// as given.
		if (roles == null) {
			roles = createRoles();
		}
		this.roles = roles;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Organization getOrganization() {
		return organization;
	}

	public void setOrganization(Organization organization) {
		if (organization == null) {
			throw new TelviRoInvalidPropertyException(
					logString(LogMessages.INVALID_ORG));
		}
		this.organization = organization;
	}

	// --------------------------------------------------------------------------------------------
	//
	// Public methods
	//
	// --------------------------------------------------------------------------------------------

	public boolean isNew() {
		// True only while id is still 0, the default for an unset long field.
		return getId() == 0;
	}
	
	public Set<MessageDomainPredicate> getAllowedPredicates() {
		// Builds a new set on each call holding only predicates already of MessageDomainPredicate
		// type; the container itself is not changed.
		Set<MessageDomainPredicate> allowedPredicates = new HashSet<MessageDomainPredicate>();
		
		for (Predicate predicate : getPredicates()) {
			if (predicate instanceof MessageDomainPredicate) {
				allowedPredicates.add((MessageDomainPredicate)predicate);
			}
		}
		
		return allowedPredicates;
	}

	public Predicate makePredicate() {
		// The new predicate is bound to this domain but not added to it; callers still need
		// addPredicate.
		MessageDomainPredicate predicate = new MessageDomainPredicateImpl();
		predicate.setMessageDomain(this);
		return predicate;
	}
	
	// --------------------------------------------------------------------------------------------
	//
	// Private methods
	//
	// --------------------------------------------------------------------------------------------

	private Collection<AdministrativeGroup> createRoles() {
		return new TreeSet<AdministrativeGroup>();
	}
	
	// --------------------------------------------------------------------------------------------
	//
	// Protected methods
	//
	// --------------------------------------------------------------------------------------------

	/**
	 * Overridden so that the Predicate object is reset to be of
	 * MessageDomainPredicate type.
	 * 
	 * @param predicate
	 */
	@Override
	public Collection<Predicate> addPredicate(Predicate predicate) {
		// Wrap the parameter in a MessageDomainPredicate if it is not one already.
		Predicate newPredicate = predicate;
		// Any other predicate is wrapped with this domain as its owner before the container stores
		// it; one already of the right type passes through unchanged.
		if (!(newPredicate instanceof MessageDomainPredicate)) {
			newPredicate = new MessageDomainPredicateImpl(predicate, this);
		}
		
		return super.addPredicate(newPredicate);
	}

	/**
	 * Manually overridden so that we can go through and reset the Predicate
	 * objects to be of MessageDomainPredicate type.
	 * 
	 * @param modifiedPredicates
	 */
	@Override
	public void setModifiedPredicates(Collection<Predicate> modifiedPredicates) {
		// Regularizes in place, so the caller's collection itself is altered before it reaches the
		// container.
		super.setModifiedPredicates(regularizeCollection(modifiedPredicates));
	}
	
	/**
	 * Manually overridden so that we can go through and reset the Predicate
	 * objects to be of MessageDomainPredicate type.
	 * 
	 * @param predicates
	 */
	@Override
	public void setPredicates(Collection<Predicate> predicates)
	{
		super.setPredicates(regularizeCollection(predicates));
	}
	
	@Override
	public Collection<Predicate> addPredicate(Predicate predicate, boolean isModified) {
		// Wrap the parameter in a MessageDomainPredicate if it is not one already.
		Predicate newPredicate = predicate;
		// Same wrapping as the one-argument addPredicate, with the modified flag passed through.
		if (!(newPredicate instanceof MessageDomainPredicate)) {
			newPredicate = new MessageDomainPredicateImpl(predicate, this);
		}
		
		return super.addPredicate(newPredicate, isModified);
	}
	
	private Collection<Predicate> regularizeCollection(Collection<Predicate> predicates) {
		// Removals and replacements are gathered first and applied after the loop, because
		// changing the collection while iterating over it would throw
		// ConcurrentModificationException for standard collections.
		Collection<Predicate> replacementPredicates = new HashSet<Predicate>();
		Collection<Predicate> predicatesToRemove = new HashSet<Predicate>();
		
		for (Predicate currentPredicate : predicates) {
			if (!(currentPredicate instanceof MessageDomainPredicate)) {
				predicatesToRemove.add(currentPredicate);
				replacementPredicates.add(new MessageDomainPredicateImpl(currentPredicate, this));
			}
		}

		// Example: given {p, q} where only q is a MessageDomainPredicate, p is removed and its
		// wrapper added, leaving {q, wrap(p)}.
		predicates.removeAll(predicatesToRemove);
		predicates.addAll(replacementPredicates);
		
		return predicates;
	}

	public List<Object> registerMyEquates() {
		// Identity is organization, event domain and name, while compareTo looks at name alone.
		return createEquatesList(organization, eventDomain, name);
	}

	protected List<Object> registerRequired() {
		return createRequiredList(organization, eventDomain, name);
	}
	
	public int compareTo(Object o) {
		if (o instanceof MessageDomain) {
			// Names compare ignoring case, so "Sales" and "sales" give 0 even when their
			// organizations differ.
			return getName().compareToIgnoreCase(((MessageDomain)o).getName());
		}
		
		// Any other type is rejected; a null argument fails earlier on o.getClass() with
		// NullPointerException.
		throw new ClassCastException(logString(LogMessages.INVALID_COMP_SCE, o.getClass().getName()));
	}

	public boolean getIsDeleted() {
		// Any value other than -1 counts as deleted, including 0 when the domain was deleted while
		// id was still 0.
		if(getDeletedId().longValue() != -1L) {
			return true;
		} else {
			return false;
		}
	}

	public void setIsDeleted(boolean toDelete) {
		if(toDelete) {
			// Records the current id, then empties predicates and roles; undeleting later does not
			// restore them.
			setDeletedId(id);
			this.getPredicates().clear();
			this.getRoles().clear();
			return;
		}
		
		// Undeleting only resets the marker to -1.
		setDeletedId(-1L);
	}

	public Long getDeletedId() {
		return deletedId;
	}

	public void setDeletedId(Long deletedId) {
		this.deletedId = deletedId;
	}
	
}
