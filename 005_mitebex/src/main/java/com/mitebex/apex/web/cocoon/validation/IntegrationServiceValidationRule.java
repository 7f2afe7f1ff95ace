/*
 * Checks an integration service name on a Cocoon form. The name must first be unique for the
 * service and event domain ids read from two form expressions, and then match a letter-first
 * pattern. Each call builds a WebFormValidatorUtility from the stored context to get the services
 * and the locale, and a configured fail message replaces either built-in error.
 */
package com.mitebex.apex.web.cocoon.validation;

import com.mitebex.apex.services.IntegrationManagementService;
import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

import java.math.BigDecimal;
import java.util.Locale;

import org.apache.avalon.framework.context.Context;
import org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule;
import org.apache.cocoon.forms.validation.ValidationError;
import org.outerj.expression.Expression;
import org.outerj.expression.ExpressionContext;
import org.outerj.expression.ExpressionException;

/**
 * Cocoon form validation rule for checking integration service name
 */
public class IntegrationServiceValidationRule extends AbstractValidationRule {
	
	private Context context;
	private Expression integrationServiceIdExpression;
	private Expression eventDomainIdExpression;

	public IntegrationServiceValidationRule(Context context, Expression integrationServiceIdExpression,
			Expression eventDomainIdExpression) {
		this.context = context;
		this.integrationServiceIdExpression = integrationServiceIdExpression;
		this.eventDomainIdExpression = eventDomainIdExpression;
	}

	@Override
	public ValidationError validate(Object value, ExpressionContext expressionContext) {		
		WebFormValidatorUtility validationService = new WebFormValidatorUtility(this.context);
		// The locale for error text comes from the session's "locale" attribute.
		Locale locale = new Locale((String)validationService.getSession().getAttribute("locale"));
		ErrorMessageService errorMsgService = validationService.getErrorMessageService();
				
		String name = (String)value;		
		IntegrationManagementService integrationManagementService; 
		
		try {
			// Each id is cast to BigDecimal, and longValue drops any fraction, so 42.0 becomes 42.
			BigDecimal bd = (BigDecimal)integrationServiceIdExpression.evaluate(expressionContext);
			Long integrationServiceId = bd.longValue(); 
			bd = (BigDecimal)eventDomainIdExpression.evaluate(expressionContext);
			Long eventDomainId = bd.longValue();				
			integrationManagementService = validationService.getIntegrationManagementService();
			// The pattern check runs only for a unique name; a duplicate falls through to the
			// duplicate-name error below.
			if(integrationManagementService.isIntegrationServiceNameUnique(name, integrationServiceId, eventDomainId))
				return validateName(name, errorMsgService, locale);
		} catch (ExpressionException ex) {
			// If an id expression cannot be evaluated, no error is returned, so the field passes.
			return null;
		}
		
		return hasFailMessage()?getFailMessage():new ValidationError(errorMsgService.getMessage(locale,ErrorMessageType.DUPLICATE_INTEGRATION_SERVICE_NAME,name));
	}	
	
	public ValidationError validateName(String name, ErrorMessageService errorMsgService, Locale locale){
		// The nested [-] adds the hyphen to the class: a letter first, then letters, digits,
		// underscores or hyphens, so "svc-01" passes and "1svc" fails.
		if (!name.matches("[a-zA-Z]([a-zA-Z0-9_[-]])*"))
			return hasFailMessage()?getFailMessage():new ValidationError(errorMsgService.getMessage(locale,ErrorMessageType.INVALID_INTEGRATION_SERVICE_NAME));
		return null;
	}

	@SuppressWarnings("unchecked")
	public boolean supportsType(Class clazz, boolean arrayType) {		
		// Accepts only non-array types that a String can be assigned to.
		return (clazz.isAssignableFrom(String.class) && !arrayType)? true:false;
	}
}
