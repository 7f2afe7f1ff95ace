/*
 * Holds one free-text value chosen for a ScenarioPredicate, together with a back-reference to that
 * predicate. ScenarioPredicateImpl creates these from strings and resets the back-reference
 * whenever one joins its text selection.
 */
package com.mitebex.apex.model.messaging;

import com.mitebex.apex.model.TelviRoModelObject;

public class ScenarioPredicateTextValueImpl extends TelviRoModelObject implements ScenarioPredicateTextValue {

	private ScenarioPredicate scenarioPredicate;
	private String textValue;
	
	/**
	 * Leaves the owner and the text null until the setters run.
	 */
	public ScenarioPredicateTextValueImpl() {
		
	}
	
	public ScenarioPredicateTextValueImpl(ScenarioPredicate scenarioPredicate, String value) {
		setScenarioPredicate(scenarioPredicate);
		setTextValue(value);
	}
	public ScenarioPredicate getScenarioPredicate() {
		return scenarioPredicate;
	}
	public void setScenarioPredicate(ScenarioPredicate scenarioPredicate) {
		this.scenarioPredicate = scenarioPredicate;
	}
	public String getTextValue() {
		return textValue;
	}
	public void setTextValue(String textValue) {
		this.textValue = textValue;
	}
	
}
