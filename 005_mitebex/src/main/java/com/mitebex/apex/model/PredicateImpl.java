package com.mitebex.apex.model;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.foundation.utility.StringUtility;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Implementation for data model representation of communication predicate supported by the Apex Alarm Point API.
 *
 */
public class PredicateImpl extends TelviRoModelObject implements Predicate,
		AuditableModelObject, SynchronizableModelObject {

	private long id;
	private String name;
	private Set<PredicateListValue> values;
	private CustomType type;
	private int rankingNumber;
	private boolean important;
	private Long webUpdated;
	private String externalKey;
	private boolean externallyOwned;
	private Timestamp lastSyncDate;

	/**
	 * Constructor.
	 */
	public PredicateImpl() {
		super();
	}

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            name to assign to predicate
	 */
	public PredicateImpl(String name) {
		super();
		setName(name);
	}

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            name to assign to predicate
	 * @param type
	 *            type to assign predicate
	 */
	public PredicateImpl(String name, CustomType type) {
		super();
		setName(name);
		setType(type);
	}

	/**
	 * Copy Constructor.
	 * 
	 * @param predicate
	 *            predicate to copy
	 */
	public PredicateImpl(Predicate predicate) {
		super();
		setName(predicate.getName());
		setType(predicate.getType_2());
		setRankingNumber(predicate.getRankingNumber());
		setImportant(predicate.isImportant());
		// Each list value is rebuilt and bound to this copy instead of sharing the source's
		// objects. Id, webUpdated and the sync fields are not copied, so the copy has id 0 and
		// isNew() returns true.
		for (PredicateListValue value : predicate.getListValues()) {
			addListValue(new PredicateListValueImpl(this, value.getValue()));
		}
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Predicate#getId()
	 */
	@Override
	public long getId() {
		return this.id;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Predicate#setId(long)
	 */
	@Override
	public void setId(long id) {
		this.id = id;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Predicate#isNew()
	 */
	@Override
	public boolean isNew() {
		// An id of 0 marks a predicate that has no database identity yet.
		if (this.getId() == 0) {
			return true;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Predicate#setName(java.lang.String)
	 */
	@Override
	public void setName(String name) {
		// checkLength is given a limit of 100 for Name.
		checkLength("Name", name, null, 100);
		this.name = name;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Predicate#getName()
	 */
	@Override
	public String getName() {
		return this.name;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Predicate#getValues()
	 */
	@Override
	public Collection<String> getValues() {
		// Returns a new case-insensitive set, so values differing only in case come back as one
		// entry, e.g. "Red" and "RED" yield one. Changing the result does not change this
		// predicate.
		Collection<String> result = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (PredicateListValue value : getListValues()) {
			result.add(value.getValue());
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Predicate#setValues(java.util.Collection)
	 */
	@Override
	public void setValues(Collection<String> values) {
		// Clears the held set in place, so a set given earlier to setListValues is emptied too.
		// Values that StringUtility.isEmptyString reports as empty are skipped.
		getListValues().clear();
		for (String value : values) {
			addValue(value);
		}
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Predicate#addValue(java.lang.String)
	 */
	@Override
	public void addValue(String value) {
		if (!StringUtility.isEmptyString(value)) {
			getListValues().add(new PredicateListValueImpl(value));
		}
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Predicate#removeValue(java.lang.String)
	 */
	@Override
	public void removeValue(String value) {
		// The backing TreeSet finds elements through compareTo, so a fresh instance with the same
		// value can remove the stored one.
		getListValues().remove(new PredicateListValueImpl(value));
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Predicate#getListValues()
	 */
	@Override
	public Set<PredicateListValue> getListValues() {
		// Lazily creates a TreeSet ordered by the values' own compareTo. A set supplied through
		// setListValues is used as given.
		if (this.values == null) {
			setListValues(new TreeSet<PredicateListValue>());
		}
		return this.values;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Predicate#setListValues(java.util.Set)
	 */
	@Override
	public void setListValues(Set<PredicateListValue> values) {
		this.values = values;
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Predicate#setModifiedListValues(java.util.Set)
	 */
	@Override
	public void setModifiedListValues(Set<PredicateListValue> values) {
        // remove deleted and keep existing
		getListValues().retainAll(values);
        // add new values
		getListValues().addAll(values);
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Predicate#addListValue(com.mitebex.apex.model.PredicateListValue)
	 */
	@Override
	public void addListValue(PredicateListValue value) {
		getListValues().add(value);
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Predicate#removeListValue(com.mitebex.apex.model.PredicateListValue)
	 */
	@Override
	public void removeListValue(PredicateListValue value) {
		getListValues().remove(value);
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Predicate#getType_2()
	 */
	@Override
	public CustomType getType_2() {
		// A missing type defaults to STRING and is stored, so this getter never returns null.
		if (this.type == null) {
			setType(CustomType.STRING);
		}
		return this.type;
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Predicate#isTextPredicate()
	 */
	@Override
	public boolean isTextPredicate() {
		return getType_2().equals(CustomType.STRING);
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Predicate#isListPredicate()
	 */
	@Override
	public boolean isListPredicate() {
		return getType_2().equals(CustomType.LIST);
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Predicate#setType(com.mitebex.apex.model.CustomType)
	 */
	@Override
	public void setType(CustomType type) {
		this.type = type;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Predicate#getTypeDescription()
	 */
	@Override
	public String getTypeDescription() {
		return getType_2().getDescription();
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Predicate#getRankingNumber()
	 */
	@Override
	public int getRankingNumber() {
		return this.rankingNumber;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Predicate#setRankingNumber(int)
	 */
	@Override
	public void setRankingNumber(int rankingNumber) {
		this.rankingNumber = rankingNumber;
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Predicate#isRanked()
	 */
	@Override
	public boolean isRanked() {
		// Ranking follows the important flag alone; rankingNumber is not consulted.
		return this.isImportant();
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Predicate#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Object o) {
		// Orders by name, ignoring case. Throws ClassCastException when the argument is not a
		// Predicate.
		return this.getName().compareToIgnoreCase(((Predicate) o).getName());
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.SynchronizableModelObject#sync(com.mitebex.apex.model.DurableModelObject)
	 */
	@Override
	public void sync(Predicate predicate) {
		// Only a predicate that equals this one may be synced into it; any other argument throws
		// TelviRoInvalidArgumentException before a field changes.
		if (!this.equals(predicate)) {
			throw new TelviRoInvalidArgumentException(
					logString(LogMessages.INVALID_SYN_PRE));
		}
		this.setImportant(predicate.isImportant());
		this.setRankingNumber(predicate.getRankingNumber());
		// The type must be copied before the isListPredicate check so that the branch follows the
		// incoming predicate's type and not the old one. The name is never copied; it has to be
		// equal already.
		this.setType(predicate.getType_2());

		if (isListPredicate()){
		    // Passes the incoming set to setModifiedListValues, which keeps only entries also
		    // present in it and then adds the rest. Entries already held stay as the same
		    // instances, because TreeSet.add ignores an equal element, so their ids survive the
		    // sync.
		    setModifiedListValues(predicate.getListValues());
		}
		else {
		    // non-list predicates keep no list values
		    getListValues().clear(); 
		}
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.AuditableStaticModelObject#registerMyEquates()
	 */
	@Override
	public List<Object> registerMyEquates() {
		// Predicates are equated on name alone.
		return createEquatesList((Object[]) new Object[] { getName() });
	}

	public List<Object> registerRequired() {
		return createRequiredList((Object[]) new Object[] { getName() });
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Predicate#isImportant()
	 */
	@Override
	public boolean isImportant() {
		return this.important;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Predicate#setImportant(boolean)
	 */
	@Override
	public void setImportant(boolean important) {
		this.important = important;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.AuditableModelObject#getWebUpdated()
	 */
	@Override
	public Long getWebUpdated() {
		return this.webUpdated;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.AuditableModelObject#setWebUpdated(java.lang.Long)
	 */
	@Override
	public void setWebUpdated(Long webUpdated) {
		this.webUpdated = webUpdated;
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.SynchronizableModelObject#getExternalKey()
	 */
	@Override
	public String getExternalKey() {
		return externalKey;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.SynchronizableModelObject#setExternalKey(java.lang.String)
	 */
	@Override
	public void setExternalKey(String externalKey) {
		this.externalKey = externalKey;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.SynchronizableModelObject#isExternallyOwned()
	 */
	@Override
	public boolean isExternallyOwned() {
		return externallyOwned;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.SynchronizableModelObject#setExternallyOwned(boolean)
	 */
	@Override
	public void setExternallyOwned(boolean externallyOwned) {
		this.externallyOwned = externallyOwned;
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.SynchronizableModelObject#getLastSyncDate()
	 */
	@Override
	public Timestamp getLastSyncDate() {
		return lastSyncDate;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.SynchronizableModelObject#setLastSyncDate(java.sql.Timestamp)
	 */
	@Override
	public void setLastSyncDate(Timestamp lastSyncDate) {
		this.lastSyncDate = lastSyncDate;
	}
}
