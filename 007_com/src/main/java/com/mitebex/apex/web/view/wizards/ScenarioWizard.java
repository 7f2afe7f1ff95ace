package com.mitebex.apex.web.view.wizards;

import com.mitebex.apex.model.messaging.Scenario;

/**
 * ScenarioWizard is the Scenario accumulator for model introspection to acquire
 * completion status for view data presentation navigation.
 */
public class ScenarioWizard {

	private Scenario scenario;
	
	public ScenarioWizard(Scenario scenario) {
		setScenario(scenario);
	}
	
	public Scenario getScenario() {
		return scenario;
	}
	
	public void setScenario(Scenario scenario) {
		this.scenario = scenario;
	}

	/**
	 * hasDetails	is the Scenario accumulator for details provided to business rule set...
	 * 
	 * @return	Returns: boolean representing minimum details set provided
	 */
	public boolean hasDetails() {
		// Only this check allows a missing scenario. The other checks call straight through
		// getScenario() and expect it to be set.
		Scenario scenario = getScenario();
		if (scenario == null) {
			return false;
		}
		// An empty name counts as missing, the same as null. The message domain is checked only
		// after the name passes.
		boolean result = ((scenario.getName() != null) && (scenario.getName().length() > 0));
		if ( result ) {
			result = (getScenario().getMessageDomain() != null);
		}
		return result;
	}
	
	/**
	 * hasAttributes	is the Scenario accumulator for attributes provided to business rule set...
	 * 
	 * @return	Returns: boolean representing minimum value set...
	 */
	public boolean hasAttributes() {
		return !(getScenario().getPredicates().isEmpty());
	}
	
	/**
	 * hasRecipients	is the Scenario accumulator for Recipients provided to business rule set...
	 * 
	 * @return	Returns: boolean representing minimum value set...
	 */
	public boolean hasRecipients() {
		return !(getScenario().getRecipients().isEmpty());
	}
	
	/**
	 * hasResponses	is the Scenario accumulator for Responses provided to business rule set...
	 * 
	 * @return	Returns: boolean representing minimum value set...
	 */
	public boolean hasResponses() {
		return !(getScenario().getResponses().isEmpty());
	}
	
	/**
	 * hasHandling	is the Scenario accumulator for Handling provided to business rule set...
	 * 
	 * @return	Returns: boolean representing minimum value set...
	 */
	public boolean hasHandling() {
		// Handling counts as provided whenever the duration differs from 10801. Any other value,
		// including 0, gives true.
		if (getScenario().getDuration() != 10801) {
			return true;
		}
		return false;
	}
	
	/**
	 * hasObservers	is the Scenario accumulator for Observers provided to business rule set...
	 * 
	 * @return	Returns: boolean representing minimum value set...
	 */
	public boolean hasObservers() {
		return !(getScenario().getObservers().isEmpty());
	}

	public boolean hasSupervisors() {
		return !(getScenario().getSupervisors().isEmpty());
	}

	/**
	 * hasCompleteScenario	is the Scenario accumulator for minimum value set provided to business rule set...
	 * 
	 * @return	Returns: boolean representing completion status...
	 */
	public boolean hasCompleteScenario() {
		// The scenario decides its own completion. The result is not built from the checks above.
		return getScenario().isComplete();
	}
	
}
