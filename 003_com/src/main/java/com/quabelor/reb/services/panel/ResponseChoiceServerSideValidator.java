/*
 * Checks response choices on the server by handing the list and recipient to the client-package
 * validator and returning its results unchanged.
 */
package com.quabelor.reb.services.panel;

import com.quabelor.reb.client.panel.ResponseChoice;
import com.quabelor.reb.client.panel.validation.ResponseChoiceValidator;
import com.quabelor.reb.client.validation.ValidationResults;

import java.util.List;

public class ResponseChoiceServerSideValidator {
	/**
	 * Created once per instance and reused by every call.
	 */
	private ResponseChoiceValidator validator = new ResponseChoiceValidator();
	
	public ValidationResults validateResponseChoices(List<ResponseChoice> choices, String recipient) {
		return validator.validateResponseChoices(choices, recipient);
	}
}
