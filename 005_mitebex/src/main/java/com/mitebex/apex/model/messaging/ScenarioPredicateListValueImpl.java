/*
 * Pairs one predicate list value with the scenario predicate that selected it, so that the
 * selection carries its own id and update time. The value text and the predicate come from the
 * wrapped PredicateListValue. The getters and setters for value and predicate forward to that
 * wrapped object, so they need it to be set first, and any change they make is seen by everything
 * holding the same reference.
 */
package com.mitebex.apex.model.messaging;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.PredicateListValue;

import java.util.Date;

public class ScenarioPredicateListValueImpl extends TelviRoObject implements ScenarioPredicateListValue {

	private ScenarioPredicate scenarioPredicate;
	private PredicateListValue predicateListValue;
	/**
	 * Identifier of this selection itself. No field of the wrapped list value is copied here.
	 */
	private long id;
	private Date lastUpdate;

	public ScenarioPredicateListValueImpl(ScenarioPredicate scenarioPredicate, PredicateListValue predicateListValue) {
		this.setScenarioPredicate(scenarioPredicate);
		this.setPredicateListValue(predicateListValue);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.Identifiable#getId()
	 */
	public long getId() {
		return this.id;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.Identifiable#setId(long)
	 */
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
	 * Leaves both references null, so the forwarding methods throw NullPointerException until both
	 * setters have been called.
	 */
	public ScenarioPredicateListValueImpl() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.ScenarioPredicateListValue#getScenarioPredicate()
	 */
	public ScenarioPredicate getScenarioPredicate() {
		return this.scenarioPredicate;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.ScenarioPredicateListValue#setScenarioPredicate(com.mitebex.apex.model
	 * .messaging.ScenarioPredicate)
	 */
	public void setScenarioPredicate(ScenarioPredicate SP) {
		this.scenarioPredicate = SP;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.ScenarioPredicateListValue#getPredicateListValue()
	 */
	public PredicateListValue getPredicateListValue() {
		return this.predicateListValue;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.ScenarioPredicateListValue#setPredicateListValue(com.mitebex.apex.model
	 * .PredicateListValue)
	 */
	public void setPredicateListValue(PredicateListValue VP) {
		this.predicateListValue = VP;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.PredicateListValue#getPredicate()
	 */
	public Predicate getPredicate() {
		return this.getPredicateListValue().getPredicate();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.PredicateListValue#getValue()
	 */
	public String getValue() {
		return this.getPredicateListValue().getValue();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.PredicateListValue#setPredicate(com.mitebex.apex.model.Predicate)
	 */
	public void setPredicate(Predicate aPredicate) {
		// Changes the wrapped PredicateListValue rather than this wrapper, so other wrappers of
		// the same value see the new predicate.
		this.getPredicateListValue().setPredicate(aPredicate);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.PredicateListValue#setValue(java.lang.String)
	 */
	public void setValue(String aValue) {
		this.getPredicateListValue().setValue(aValue);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object o) {
		// Orders by value text with case ignored, so "apple" comes before "Banana". The argument
		// is cast to ScenarioPredicateListValueImpl, and any other type raises ClassCastException.
		return this.getValue().compareToIgnoreCase(((ScenarioPredicateListValueImpl) o).getValue());
	}
}
