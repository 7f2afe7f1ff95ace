/*
 * Validates an Application on the server by combining the shared ApplicationValidator rules with a
 * name-uniqueness check that calls back into ApplicationService. Results for name and description
 * are gathered into a single ValidationResults.
 */
package com.quabelor.reb.services.application;

import com.quabelor.reb.client.application.Application;
import com.quabelor.reb.client.application.validation.ApplicationValidator;
import com.quabelor.reb.client.validation.ValidationResult;
import com.quabelor.reb.client.validation.ValidationResults;

import java.io.Serializable;

public class ApplicationServerSideValidator implements Serializable
{
	protected ApplicationValidator validator = null;
	protected ApplicationService service = null;

	public ApplicationServerSideValidator(ApplicationService service)
	{
		this(service, new ApplicationValidator());
	}

	/**
	 * Accepts an already-built validator in place of the default one the public constructor
	 * creates.
	 */
	protected ApplicationServerSideValidator(ApplicationService service, ApplicationValidator validator)
	{
		this.service = service;
		this.validator = validator;
	}
	
	public ValidationResults validateApplication(Application application)
	{
		ValidationResults results = new ValidationResults();
		results.addResult(this.validateName(application));
		results.addResult(this.validateDescription(application));

		return results;
	}

	public ValidationResult validateName(Application app)
	{
		ValidationResult result = validator.validateName(app);
		// The uniqueness lookup runs only after the basic name rules pass, so an invalid name
		// reports just its format errors and triggers no database query.
		if (result.isSuccess())
		{
			if(!service.isApplicationNameUnique(app))
			{
				result.addErrorMessage("nameAlreadyInUse");
			}
		}
		return result;
	}

	public ValidationResult validateDescription(Application app)
	{
		return validator.validateDescription(app);
	}
}
