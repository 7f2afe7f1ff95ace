package com.quabelor.reb.services.scenario;

import com.quabelor.reb.client.panel.validation.RebScenarioValidator;
import com.quabelor.reb.client.scenario.RebScenario;
import com.quabelor.reb.client.validation.ValidationHelper;
import com.quabelor.reb.client.validation.ValidationResult;
import com.quabelor.reb.client.validation.ValidationResults;

import java.io.Serializable;

/**
 * Used for validating scenarios on the server. Wraps a RebScenarioValidator and adds checks that need
 * the service, like checking if the name is unique.
 */
public class RebScenarioServerSideValidator implements Serializable {

	protected RebScenarioValidator validator = null;
	protected RebScenarioService service = null;
	
	public RebScenarioServerSideValidator(RebScenarioService service) {
		this(service, new RebScenarioValidator());
	}
	
	/**
	 * Lets a caller supply its own RebScenarioValidator in place of the default one.
	 */
	protected RebScenarioServerSideValidator(RebScenarioService service, RebScenarioValidator validator) {
		this.validator = validator;
		this.service = service;
	}

	/**
	 * The results always hold the name result and then the description result, even when both are
	 * valid.
	 */
	public ValidationResults validateScenario(RebScenario scenario) {
		
		ValidationResults results = new ValidationResults();
		results.addResult(validateName(scenario));
		results.addResult(validateDescription(scenario));
		return results;
		
	}

	private ValidationResult validateName(RebScenario scenario) {
		ValidationResult result = validator.validateName(scenario);
		
		// Uniqueness and reserved-name checks run only when a name is present. An empty name is
		// left to the base validator's error.
		if(!ValidationHelper.isEmpty(scenario.getName())) {
			//In this case the name field is specified, but there might be errors like uniqueness or 
			// being a reserved name. 
			if(!service.isScenarioNameUnique(scenario))
				result.addErrorMessage("nameAlreadyInUse");
			// This adds to the same result, so a name can report both "nameAlreadyInUse" and the
			// reserved-name error.
			validator.isUsingReservedName(scenario, "scenarioNameReservedServer", result);
		}
		
		return result;
	}

	private ValidationResult validateDescription(RebScenario scenario) {
		return validator.validateDescription(scenario);
	}
}
