package com.mitebex.apex.model.messaging;

import com.mitebex.apex.model.TelviRoModelObject;

/**
 * Holds a free-text value chosen for a ScenarioPredicate. Unlike list values it stores its own
 * string, and neither setter validates, so null or empty text is accepted.
 */
public class ScenarioPredicateTextValueImpl extends TelviRoModelObject implements ScenarioPredicateTextValue {

	private ScenarioPredicate scenarioPredicate;
	private String textValue;

	public ScenarioPredicateTextValueImpl() {
	}

	/**
	 * Constructor using Predicate and a string representing the string equivalent of a ScenarioPredicate Value
	 * 
	 * @param parent
	 * @param value
	 */
	public ScenarioPredicateTextValueImpl(ScenarioPredicate parent, String value) {
		// The parent is set first so the value is tied to its predicate as soon as it is built.
		this.setScenarioPredicate(parent);
		this.setTextValue(value);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.model.messaging.ScenarioPredicateTextValue#getScenarioPredicate()
	 */
	public ScenarioPredicate getScenarioPredicate() {
		return this.scenarioPredicate;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.ScenarioPredicateTextValue#setScenarioPredicate(com.mitebex.apex.model
	 * .messaging.ScenarioPredicate)
	 */
	public void setScenarioPredicate(ScenarioPredicate SP) {
		this.scenarioPredicate = SP;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.ScenarioPredicateTextValue#getTextValue()
	 */
	public String getTextValue() {
		return this.textValue;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.ScenarioPredicateTextValue#setTextValue(java.lang.String)
	 */
	public void setTextValue(String aTextValue) {
		this.textValue = aTextValue;
	}
}
