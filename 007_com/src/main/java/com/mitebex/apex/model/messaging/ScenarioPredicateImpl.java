/*
 * Links a Scenario to a MessageDomainPredicate and adds the scenario's own selections of list
 * values and free-text values. Predicate operations forward to the linked MessageDomainPredicate,
 * which forwards again to its Predicate. Setters here therefore write through to that object
 * rather than keeping a copy. getMessageDomainPredicate has no lazy creation, so delegating calls
 * before the link is set throw NullPointerException. Both selection sets are created as HashSets
 * on first access. Values entering a selection get their back-reference pointed at this object.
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
	private long id;
	private Date lastUpdate;
	/**
	 * Both selection sets stay null until their getters first run. getSelectedTextValue reads the
	 * text field directly and does not create it.
	 */
	private Set<ScenarioPredicateListValue> selectedListValues;
	private Set<ScenarioPredicateTextValue> selectedTextValues;
	
	public ScenarioPredicateImpl() {}
	
	public ScenarioPredicateImpl(Scenario scenario, MessageDomainPredicate predicate) {
		setScenario(scenario);
		setMessageDomainPredicate(predicate);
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
	
	public Scenario getScenario() {
		return scenario;
	}

	public void setScenario(Scenario scenario_) {
		scenario = scenario_;
	}

	public MessageDomainPredicate getMessageDomainPredicate() {
    	return predicate;
    }

	public void setMessageDomainPredicate(MessageDomainPredicate predicate_) {
    	predicate = predicate_;
    }
	
	public void addValue(String value) {
		getMessageDomainPredicate().addValue(value);
	}

	public int compareTo(Object predicate) {
		// Any argument that is not a ScenarioPredicate throws TelviRoInvalidArgumentException.
		// Otherwise, ordering is by scenario first, then by the linked predicate.
		if (!(predicate instanceof ScenarioPredicate)) {
			throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_SCEP_COMPARE, new Object[] {predicate.getClass().getCanonicalName()}));
		}
		
		int i = getScenario().compareTo(((ScenarioPredicate)predicate).getScenario());
		
		// Example: two entries for the same scenario compare as 0 here, so the linked predicates'
		// own compareTo decides.
		if (i == 0) {
			return getMessageDomainPredicate().compareTo(((ScenarioPredicate)predicate).getMessageDomainPredicate());
		}
		
		return i;
		 
	}

	public long getPredicateId() {
		// Calls getId on the linked MessageDomainPredicate, not its getPredicateId.
		return getMessageDomainPredicate().getId();
	}

	public String getName() {
		return getMessageDomainPredicate().getName();
	}

	public int getRankingNumber() {
		return getMessageDomainPredicate().getRankingNumber();
	}

	public CustomType getType() {
		return getMessageDomainPredicate().getType();
	}

	public String getTypeDescription() {
		return getMessageDomainPredicate().getTypeDescription();
	}

	public Collection<String> getValues() {
		return getMessageDomainPredicate().getValues();
	}

	public boolean isImportant() {
		return getMessageDomainPredicate().isImportant();
	}

	public boolean isListPredicate() {
		return getMessageDomainPredicate().isListPredicate();
	}

	public boolean isNew() {
		return getMessageDomainPredicate().isNew();
	}

	public boolean isRanked() {
		return getMessageDomainPredicate().isRanked();
	}

	public boolean isTextPredicate() {
		return getMessageDomainPredicate().isTextPredicate();
	}

	public void removeValue(String value) {
		getMessageDomainPredicate().removeValue(value);
	}

	public void setImportant(boolean important) {
		 getMessageDomainPredicate().setImportant(important);
		
	}

	public void setName(String name) {
		getMessageDomainPredicate().setName(name);
		
	}

	public void setRankingNumber(int number) {
		getMessageDomainPredicate().setRankingNumber(number);
		
	}

	public void setType(CustomType type) {
		getMessageDomainPredicate().setType(type);
		
	}

	public void setValues(Collection<String> value) {
		getMessageDomainPredicate().setValues(value);
	}
	
	public List<Object> registerMyEquates() {
		// Reads the fields directly, so unset links are passed as null.
		return createEquatesList(new Object[]{predicate, scenario});
	}

	protected List<Object> registerRequired() {
		return createRequiredList(new Object[]{predicate, scenario});
	}
	
	public void addListValue(PredicateListValue value) {
		getMessageDomainPredicate().addListValue(value);
	}
	
	public Set<PredicateListValue> getListValues() {
		return getMessageDomainPredicate().getListValues();
	}

	public MessageDomain getMessageDomain() {
		return getMessageDomainPredicate().getMessageDomain();
	}

	/**
	 * Reaches two levels down to the innermost Predicate behind the link.
	 */
	public Predicate getPredicate() {
		return getMessageDomainPredicate().getPredicate();
	}

	public void sync(Predicate pred) {
		if (!(this.equals(pred))) {
			throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_SYN_PSCE, new Object[]{getName(), getScenario().getName()}));
		}
		ScenarioPredicate predicate = (ScenarioPredicate)pred;
		// Replaces the link with the other object's MessageDomainPredicate reference rather than
		// copying its state. The selections are then merged into this object's sets.
		setMessageDomainPredicate(predicate.getMessageDomainPredicate());
		setModifiedSelectedListValues(predicate.getSelectedListValues());
		setModifiedSelectedTextValues(predicate.getSelectedTextValues());
	}

	public void removeListValue(PredicateListValue value) {
		getMessageDomainPredicate().removeListValue(value);
	}

	public void setListValues(Set<PredicateListValue> listValues) {
	    getMessageDomainPredicate().setListValues(listValues);
    }

	public void setMessageDomain(MessageDomain messageDomain) {
		getMessageDomainPredicate().setMessageDomain(messageDomain);
	}

	public void setModifiedListValues(Set<PredicateListValue> listValues) {
		getMessageDomainPredicate().setModifiedListValues(listValues);
	}

	public void setPredicate(Predicate predicate) {
		getMessageDomainPredicate().setPredicate(predicate);
	}
	
	public Set<ScenarioPredicateListValue> getAllowedListValues() {
		// Builds new wrapper objects on every call. The returned set is detached, so adding to or
		// removing from it does not change this predicate.
		Set<ScenarioPredicateListValue> allowed = new HashSet<ScenarioPredicateListValue>();
		for (PredicateListValue val : getListValues()) {
			allowed.add(new ScenarioPredicateListValueImpl(this, val));
		} 
		return allowed;
	}
	
	public ScenarioPredicateListValue getAllowedListValue(String value) {
		ScenarioPredicateListValue found = null;
		// Scans the whole list without stopping early, so if several values match, the last one
		// wins. Returns null when none match, and a new wrapper otherwise.
		for (PredicateListValue val : getListValues()) {
			if (val.getValue().equals(value)) {
				found = new ScenarioPredicateListValueImpl(this, val);
			}
		}
		return found;
	}
	
	public boolean hasSelectedValue(String value) {
		// List selections are checked before text selections, and the first match returns true.
		// For example, a selected list value "A" makes hasSelectedValue("A") true without looking
		// at the texts.
		for (ScenarioPredicateListValue pValue : getSelectedListValues()) {
			if (pValue.getValue().equals(value)) return true;
		}
		for (ScenarioPredicateTextValue pTextValue : getSelectedTextValues()) {
			if (pTextValue.getTextValue().equals(value)) return true;
		}
		return false;
	}
    
	public Set<ScenarioPredicateListValue> getSelectedListValues() {
		if (selectedListValues == null) {
			setSelectedListValues(new HashSet<ScenarioPredicateListValue>());
		}
	    return selectedListValues;
    }
	
	public void setSelectedListValues(Set<ScenarioPredicateListValue> values) {
		selectedListValues = values;
	}

	// Attaches the values to this predicate, then keeps only those values in the selection.
	public void setModifiedSelectedListValues(Set<ScenarioPredicateListValue> values) {
		// retainAll then addAll leaves exactly the given values. For example, a selection {A,B}
		// with values {B,C} becomes {B} and then {B,C}. Members already present that are equal to
		// the given values are kept, not replaced. An empty argument clears the selection.
		for (ScenarioPredicateListValue value : values) {
			value.setScenarioPredicate(this);
		}
		getSelectedListValues().retainAll(values);
		getSelectedListValues().addAll(values);
	}

	public void addSelectedListValue(ScenarioPredicateListValue value) {
		// Points the value at this predicate before it joins the selection.
		value.setScenarioPredicate(this);
		getSelectedListValues().add(value);
	}

	public void removeSelectedListValue(ScenarioPredicateListValue value) {
		getSelectedListValues().remove(value);
	}
	
	public void addSelectedListValue(PredicateListValue value) {
		// Accepts only values that belong to the same innermost Predicate. Values already of the
		// scenario type are added as they are; other values are wrapped first.
		if (!this.getPredicate().equals(value.getPredicate())) {
			throw new TelviRoInvalidArgumentException(
					logString(LogMessages.INVALID_ADD_PVALUE, new Object[]{value.getValue(),
							this.getPredicate().getName()}));
		}
		if (value instanceof ScenarioPredicateListValue) {
			addSelectedListValue((ScenarioPredicateListValue)value);
		} else {
			addSelectedListValue(new ScenarioPredicateListValueImpl(this, value));
		}
	}
	
	public Set<ScenarioPredicateTextValue> getSelectedTextValues() {
		if (selectedTextValues == null) {
			setSelectedTextValues(new HashSet<ScenarioPredicateTextValue>());
		}
		return selectedTextValues;
	}
	
	public ScenarioPredicateTextValue getSelectedTextValue() {
		// Reads the field, so it returns null without creating the set. With several text values,
		// the one returned follows HashSet iteration order, not insertion order.
		if (this.selectedTextValues != null && !this.selectedTextValues.isEmpty()) {
			ScenarioPredicateTextValue[] sTexts =  
				this.selectedTextValues.toArray(new ScenarioPredicateTextValue[]{});
			return sTexts[0];
		} else {
			return null;
		}
	}
	
	public void setSelectedTextValues(Set<ScenarioPredicateTextValue> selectedTextValues) {
		this.selectedTextValues = selectedTextValues;
	}

	// Attaches the values to this predicate, then keeps only those values in the selection.
	public void setModifiedSelectedTextValues(Set<ScenarioPredicateTextValue> textValues) {
		for (ScenarioPredicateTextValue value : textValues) {
			value.setScenarioPredicate(this);
		}
		getSelectedTextValues().retainAll(textValues);
		getSelectedTextValues().addAll(textValues);
	}
	
	public void setSelectedTextValue(ScenarioPredicateTextValue value) {
		// Routes through setModifiedSelectedTextValues, so the whole text selection is reduced to
		// just this value.
		Set<ScenarioPredicateTextValue> values = new HashSet<ScenarioPredicateTextValue>();
		values.add(value);
		setModifiedSelectedTextValues(values);
	}
	
	public void addSelectedTextValue(ScenarioPredicateTextValue value) {
		value.setScenarioPredicate(this);
	    getSelectedTextValues().add(value);
	}

	public void removeSelectedTextValue(ScenarioPredicateTextValue value) {
		getSelectedTextValues().remove(value);
	}
	
	public void addSelectedTextValue(String text) {
		// Wraps the string with this predicate already set as its owner, then adds it to the text
		// selection.
		addSelectedTextValue(new ScenarioPredicateTextValueImpl(this, text));
	}
	
}
