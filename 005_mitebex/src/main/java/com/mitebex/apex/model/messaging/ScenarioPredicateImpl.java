/*
 * Binds a message-domain predicate to one scenario and records which of that predicate's values
 * the scenario has selected, both as list values and as free-text values. Most property calls are
 * forwarded to the held MessageDomainPredicate, so that predicate must be set before those calls
 * are used, either through the two-argument constructor or through setMessageDomainPredicate.
 * Selected values live in two sets that are created lazily on first read. The add and merge
 * methods first point each incoming value at this object and then put it in the matching set. sync
 * and the two setModified methods merge another copy's selections into these sets instead of
 * replacing them.
 */
package com.mitebex.apex.model.messaging;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.CustomType;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.PredicateListValue;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ScenarioPredicateImpl extends TelviRoObject implements ScenarioPredicate {

	private Scenario scenario;
	private MessageDomainPredicate predicate;
	/**
	 * Selections for list predicates. This stays null until getSelectedListValues first creates an
	 * empty HashSet, so read it through that getter.
	 */
	private Set<ScenarioPredicateListValue> selectedListValues;
	/**
	 * Selections for text predicates. Like the list set, it is created lazily by
	 * getSelectedTextValues.
	 */
	private Set<ScenarioPredicateTextValue> selectedTextValues;
	/**
	 * Identifier of this scenario binding itself. It is separate from the wrapped predicate's id,
	 * which getPredicateId returns.
	 */
	private long id;
	private Date lastUpdate;

	public ScenarioPredicateImpl() {
	}

	public ScenarioPredicateImpl(Scenario ascenario, MessageDomainPredicate apredicate) {
		// Goes through the plain setters, which store the references without any check, so either
		// argument may be null here.
		this.setScenario(ascenario);
		this.setMessageDomainPredicate(apredicate);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.Identifiable#getId()
	 */
	public long getId() {
		return this.id;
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

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.ScenarioPredicate#getScenario()
	 */
	public Scenario getScenario() {
		return this.scenario;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.ScenarioPredicate#setScenario(com.mitebex.apex.model.messaging.
	 * Scenario)
	 */
	public void setScenario(Scenario ascenario) {
		this.scenario = ascenario;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.ScenarioPredicate#getMessageDomainPredicate()
	 */
	public MessageDomainPredicate getMessageDomainPredicate() {
		return this.predicate;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.ScenarioPredicate#setMessageDomainPredicate(com.mitebex.apex.model
	 * .messaging.MessageDomainPredicate)
	 */
	public void setMessageDomainPredicate(MessageDomainPredicate apredicate) {
		this.predicate = apredicate;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.MessageDomainPredicate#addValue(java.lang.String)
	 */
	public void addValue(String value) {
		// Like every forwarding method below, this changes the held MessageDomainPredicate object
		// itself, not anything kept per scenario. It throws NullPointerException if no predicate
		// has been set, as after the no-argument constructor.
		this.getMessageDomainPredicate().addValue(value);
	}

	/**
	 * Orders by scenario first and, only when the scenarios compare equal, by message domain
	 * predicate. Any argument that is not a ScenarioPredicate raises
	 * TelviRoInvalidArgumentException, and the message names the argument's class.
	 */
	public int compareTo(Object o) {
		if (!(o instanceof ScenarioPredicate)) {
			throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_SCEP_COMPARE,
					new Object[] { o.getClass().getCanonicalName() }));
		}
		int result = this.getScenario().compareTo(((ScenarioPredicate) o).getScenario());
		if (result == 0) {
			result = this.getMessageDomainPredicate().compareTo(((ScenarioPredicate) o).getMessageDomainPredicate());
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.MessageDomainPredicate#getId()
	 */
	public long getPredicateId() {
		// Returns the wrapped predicate's id, whereas getId returns the id of this scenario
		// binding.
		return this.getMessageDomainPredicate().getId();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.MessageDomainPredicate#getName()
	 */
	public String getName() {
		return this.getMessageDomainPredicate().getName();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.MessageDomainPredicate#getRankingNumber()
	 */
	public int getRankingNumber() {
		return this.getMessageDomainPredicate().getRankingNumber();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.MessageDomainPredicate#getType_2()
	 */
	public CustomType getType_2() {
		return this.getMessageDomainPredicate().getType_2();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.MessageDomainPredicate#getTypeDescription()
	 */
	public String getTypeDescription() {
		return this.getMessageDomainPredicate().getTypeDescription();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.MessageDomainPredicate#getValues()
	 */
	public Collection<String> getValues() {
		return this.getMessageDomainPredicate().getValues();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.MessageDomainPredicate#isImportant()
	 */
	public boolean isImportant() {
		return this.getMessageDomainPredicate().isImportant();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.MessageDomainPredicate#isListPredicate()
	 */
	public boolean isListPredicate() {
		return this.getMessageDomainPredicate().isListPredicate();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.MessageDomainPredicate#isNew()
	 */
	public boolean isNew() {
		return this.getMessageDomainPredicate().isNew();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.MessageDomainPredicate#isRanked()
	 */
	public boolean isRanked() {
		return this.getMessageDomainPredicate().isRanked();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.MessageDomainPredicate#isTextPredicate()
	 */
	public boolean isTextPredicate() {
		return this.getMessageDomainPredicate().isTextPredicate();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.MessageDomainPredicate#removeValue(java.lang.String)
	 */
	public void removeValue(String value) {
		this.getMessageDomainPredicate().removeValue(value);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.MessageDomainPredicate#setImportant(boolean)
	 */
	public void setImportant(boolean isImportant) {
		this.getMessageDomainPredicate().setImportant(isImportant);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.MessageDomainPredicate#setName(java.lang.String)
	 */
	public void setName(String name) {
		this.getMessageDomainPredicate().setName(name);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.MessageDomainPredicate#setRankingNumber(int)
	 */
	public void setRankingNumber(int rankingNumber) {
		this.getMessageDomainPredicate().setRankingNumber(rankingNumber);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.MessageDomainPredicate#setType(com.mitebex.apex.model.CustomType)
	 */
	public void setType(CustomType type) {
		this.getMessageDomainPredicate().setType(type);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.MessageDomainPredicate#setValues(java.util.Collection)
	 */
	public void setValues(Collection<String> values) {
		this.getMessageDomainPredicate().setValues(values);
	}

	/**
	 * Hands the predicate and the scenario, in that order, to the inherited createEquatesList. The
	 * id, lastUpdate and the two selection sets are not among the values given.
	 */
	public List<Object> registerMyEquates() {
		return this.createEquatesList(new Object[] { this.predicate, this.scenario });
	}

	protected List<Object> registerRequired() {
		// The same two references are handed to createRequiredList.
		return this.createRequiredList(new Object[] { this.predicate, this.scenario });
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.MessageDomainPredicate#addListValue(com.mitebex.apex.model.
	 * PredicateListValue)
	 */
	public void addListValue(PredicateListValue value) {
		this.getMessageDomainPredicate().addListValue(value);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.MessageDomainPredicate#getListValues()
	 */
	public Set<PredicateListValue> getListValues() {
		// getAllowedListValues and getAllowedListValue both iterate over this set.
		return this.getMessageDomainPredicate().getListValues();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.MessageDomainPredicate#getMessageDomain()
	 */
	public MessageDomain getMessageDomain() {
		return this.getMessageDomainPredicate().getMessageDomain();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.MessageDomainPredicate#getPredicate()
	 */
	public Predicate getPredicate() {
		return this.getMessageDomainPredicate().getPredicate();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.MessageDomainPredicate#sync(com.mitebex.apex.model.Predicate)
	 */
	public void sync(Predicate predicate) {
		// Refuses to merge from anything this object is not equal to. The message names this
		// predicate and its scenario.
		if (!this.equals(predicate)) {
			throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_SYN_PSCE, new Object[] {
					getName(), getScenario().getName() }));
		}

		// After the check, the argument is cast, so it must be a ScenarioPredicate. The message
		// domain predicate is replaced first, and then both selection sets are merged rather than
		// overwritten.
		ScenarioPredicate scePredicate = (ScenarioPredicate) predicate;
		setMessageDomainPredicate(scePredicate.getMessageDomainPredicate());
		this.setModifiedSelectedListValues(scePredicate.getSelectedListValues());
		this.setModifiedSelectedTextValues(scePredicate.getSelectedTextValues());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.MessageDomainPredicate#removeListValue(com.mitebex.apex.model.
	 * PredicateListValue)
	 */
	public void removeListValue(PredicateListValue value) {
		this.getMessageDomainPredicate().removeListValue(value);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.MessageDomainPredicate#setListValues(java.util.Set)
	 */
	public void setListValues(Set<PredicateListValue> values) {
		this.getMessageDomainPredicate().setListValues(values);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @not_see
	 * com.mitebex.apex.model.messaging.MessageDomainPredicate#setMessageDomain(com.mitebex.apex.model.messaging
	 * .MessageDomain)
	 */
	public void setMessageDomain(MessageDomain domain) {
		this.getMessageDomainPredicate().setMessageDomain(domain);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.MessageDomainPredicate#setModifiedListValues(java.util.Set)
	 */
	public void setModifiedListValues(Set<PredicateListValue> values) {
		this.getMessageDomainPredicate().setModifiedListValues(values);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @not_see com.mitebex.apex.model.messaging.MessageDomainPredicate#setPredicate(com.mitebex.apex.model.
	 * Predicate)
	 */
	public void setPredicate(Predicate predicate) {
		this.getMessageDomainPredicate().setPredicate(predicate);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.ScenarioPredicate#getAllowedListValues()
	 */
	public Set<ScenarioPredicateListValue> getAllowedListValues() {
		Set<ScenarioPredicateListValue> results = new HashSet<ScenarioPredicateListValue>();

		// build ScenarioPredicateListValues for ScenarioPredicate all PredicateListValues in MessageDomainPredicate
		for (PredicateListValue item : this.getListValues()) {
			ScenarioPredicateListValue scePlistValue = new ScenarioPredicateListValueImpl(this, item);
			results.add(scePlistValue);
		}// for

		return results;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.ScenarioPredicate#getAllowedListValue(java.lang.String)
	 */
	public ScenarioPredicateListValue getAllowedListValue(String value) {
		ScenarioPredicateListValue result = null;
		// Scans every list value without stopping at a match, so if two list values share the same
		// text, the one iterated last is wrapped and returned. A null result means no value equals
		// the argument exactly, with case counted.
		for (PredicateListValue item : this.getListValues()) {
			if (item.getValue().equals(value)) {
				ScenarioPredicateListValueImpl scepItem = new ScenarioPredicateListValueImpl(this, item);
				result = scepItem;
			}// if
		}
		return result;
	}

	public boolean hasSelectedValue(String value) {
		// Looks through the list selections first and then the text selections, using
		// case-sensitive String.equals. For example, "Red" does not match a selected "red".
		for (ScenarioPredicateListValue vpredValue : this.getSelectedListValues()) {
			if (vpredValue.getValue().equals(value))
				return true;
		}
		for (ScenarioPredicateTextValue vpredValue : this.getSelectedTextValues()) {
			if (vpredValue.getTextValue().equals(value))
				return true;
		}
		return false;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.ScenarioPredicate#getSelectedListValues()
	 */
	public Set<ScenarioPredicateListValue> getSelectedListValues() {
		// Creating the set here means this getter does not return null. Callers that add to the
		// returned set change this object's state directly.
		if (this.selectedListValues == null) {
			this.setSelectedListValues(new HashSet<ScenarioPredicateListValue>());
		}

		return this.selectedListValues;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.ScenarioPredicate#setSelectedListValues(java.util.Set)
	 */
	public void setSelectedListValues(Set<ScenarioPredicateListValue> selectedListValues) {
		// Stores the given set itself, not a copy. A null passed here is replaced by an empty set
		// on the next read through the getter.
		this.selectedListValues = selectedListValues;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.model.messaging.ScenarioPredicate#setModifiedSelectedListValues(java.util.Set<com.mitebex
	 * .apex.model.messaging.ScenarioPredicateListValue>)
	 */
	public void setModifiedSelectedListValues(Set<ScenarioPredicateListValue> selectedListValues) {
		// existing ScenarioPredicateListValue should be setScenarioPredicate(this).
		for (ScenarioPredicateListValue value : selectedListValues) {
			// Every incoming value is re-pointed at this object before the merge, whether or not
			// it ends up stored.
			value.setScenarioPredicate(this);
		}

		// update existing list values (which will have the valid ids) AND add new
		this.getSelectedListValues().retainAll(selectedListValues);
		// Together with the retainAll above, this keeps existing elements that equal an incoming
		// one, drops the others and adds only the new ones, since a Set's add leaves an equal
		// element in place. For example, existing {A with id 5, B} merged with incoming {A', C},
		// where A' equals A, leaves {A with id 5, C}.
		this.getSelectedListValues().addAll(selectedListValues);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.model.messaging.ScenarioPredicate#addSelectedListValue(com.mitebex.apex.model.messaging
	 * .ScenarioPredicateListValue)
	 */
	public void addSelectedListValue(ScenarioPredicateListValue value) {
		// Re-points the value at this object before storing it. A value equal to one already in
		// the set is not added a second time.
		value.setScenarioPredicate(this);
		this.getSelectedListValues().add(value);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.model.messaging.ScenarioPredicate#removeSelectedListValue(com.mitebex.apex.model.messaging
	 * .ScenarioPredicateListValue)
	 */
	public void removeSelectedListValue(ScenarioPredicateListValue value) {
		// Removal uses the set's equality test, and a value that is not present is ignored.
		this.getSelectedListValues().remove(value);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.model.messaging.ScenarioPredicate#addSelectedListValue(com.mitebex.apex.model.
	 * PredicateListValue)
	 */
	public void addSelectedListValue(PredicateListValue value) {
		// Only list values of this binding's own predicate are accepted. A value from another
		// predicate raises TelviRoInvalidArgumentException naming both the value and the
		// predicate.
		if (!this.getPredicate().equals(value.getPredicate())) {
			throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_ADD_PVALUE, new Object[] {
					value.getValue(), this.getPredicate().getName() }));
		}

		// A value that is already a ScenarioPredicateListValue is reused and re-pointed at this
		// object. Any other PredicateListValue is wrapped in a new ScenarioPredicateListValueImpl.
		if (value instanceof ScenarioPredicateListValue) {
			this.addSelectedListValue((ScenarioPredicateListValue) value);
		} else {
			this.addSelectedListValue(new ScenarioPredicateListValueImpl(this, value));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.ScenarioPredicate#getSelectedTextValues()
	 */
	public Set<ScenarioPredicateTextValue> getSelectedTextValues() {
		// Created lazily in the same way as the list selections.
		if (this.selectedTextValues == null) {
			this.setSelectedTextValues(new HashSet<ScenarioPredicateTextValue>());
		}
		return this.selectedTextValues;
	}

	public ScenarioPredicateTextValue getSelectedTextValue() {
		// Reads the field directly rather than through the lazy getter, so it returns null instead
		// of creating an empty set.
		if (this.selectedTextValues == null || this.selectedTextValues.isEmpty())
			return null;
		// Returns whichever element the set's iterator yields first. When several text values are
		// selected and the set is a HashSet, which one comes first is not defined.
		ScenarioPredicateTextValue[] tempPredicateArray = this.selectedTextValues
				.toArray(new ScenarioPredicateTextValue[0]);
		return tempPredicateArray[0];
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.ScenarioPredicate#setSelectedTextValues(java.util.Set)
	 */
	public void setSelectedTextValues(Set<ScenarioPredicateTextValue> selectedTextValues) {
		this.selectedTextValues = selectedTextValues;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.model.messaging.ScenarioPredicate#setModifiedSelectedTextValues(java.util.Set<com.mitebex
	 * .apex.model.messaging.ScenarioPredicateTextValue>)
	 */
	public void setModifiedSelectedTextValues(Set<ScenarioPredicateTextValue> selectedTextValues) {
		// existing ScenarioPredicateTextValues should setScenarioPredicate(this)
		for (ScenarioPredicateTextValue value : selectedTextValues) {
			value.setScenarioPredicate(this);
		}
		// update existing text values (which will have the valid ids) AND add new
		this.getSelectedTextValues().retainAll(selectedTextValues);
		// This is the same merge as for list values. Existing equal text values keep their
		// instances, the others are dropped, and new ones are added.
		this.getSelectedTextValues().addAll(selectedTextValues);
	}

	public void setSelectedTextValue(ScenarioPredicateTextValue value) {
		// Routes a one-element set through the merge, so afterwards the selection holds just one
		// text value. That value is the existing equal instance if there was one, and otherwise
		// the given value.
		HashSet<ScenarioPredicateTextValue> values = new HashSet<ScenarioPredicateTextValue>();
		values.add(value);
		this.setModifiedSelectedTextValues(values);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.model.messaging.ScenarioPredicate#addSelectedTextValue(com.mitebex.apex.model.messaging.
	 * ScenarioPredicateTextValue)
	 */
	public void addSelectedTextValue(ScenarioPredicateTextValue value) {
		// Unlike setSelectedTextValue, this adds the value alongside any text values already
		// selected.
		value.setScenarioPredicate(this);
		this.getSelectedTextValues().add(value);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.model.messaging.ScenarioPredicate#removeSelectedTextValue(com.mitebex.apex.model.messaging
	 * .ScenarioPredicateTextValue)
	 */
	public void removeSelectedTextValue(ScenarioPredicateTextValue value) {
		this.getSelectedTextValues().remove(value);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.ScenarioPredicate#addSelectedTextValue(java.lang.String)
	 */
	public void addSelectedTextValue(String value) {
		// Wraps the string in a new text value whose parent is already this object, and
		// addSelectedTextValue then sets that parent again before adding it.
		this.addSelectedTextValue(new ScenarioPredicateTextValueImpl(this, value));
	}
}
