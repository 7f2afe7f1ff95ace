/*
 * Validates a boolean "mobile gateway user" flag against the licensed number of mobile gateway
 * users. When the flag is set, validate reads the limit from the license component registry and
 * counts existing mobile gateway users through the person service. The person found by
 * personIdExpression is left out of that count. The value passes when the limit is -1 or the count
 * is below it. A missing license value is an error, and an unset flag always passes.
 */
package com.mitebex.apex.web.cocoon.validation;

import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.services.view.LicenseService;
import com.mitebex.apex.services.view.PersonService;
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

public class MobileGatewayUserValidationRule  extends AbstractValidationRule
{
	private Context context;
	/**
	 * Evaluated against the form's expression context; the result is expected to be a BigDecimal
	 * person id.
	 */
	private Expression personIdExpression;
	public MobileGatewayUserValidationRule(Context context, Expression personIdExpression)
	{
		this.context = context;
		this.personIdExpression = personIdExpression;
	}
	
	
	public ValidationError validate(Object value, ExpressionContext expressionContext)
	{
		WebFormValidatorUtility validationService = new WebFormValidatorUtility(context);
		Locale locale = new Locale((String)validationService.getSession().getAttribute("locale"));
		ErrorMessageService errorMsgService = validationService.getErrorMessageService();
		
		Boolean mobileGatewayUser  = (Boolean)value;
		int numberOfUsers = 0;
		// Only a set flag triggers the license check.
		if(mobileGatewayUser)
		{
			// check license
			LicenseService licenseService = validationService.getLicenseService();
			// A null value from the registry means no valid license for this component, which
			// leads to the "no users allowed" error below.
			Integer licensedLimitObj = (Integer)licenseService.getLicenseComponentRegistry().getIntegerValidValue(LicensedComponent.NUMBER_OF_MOBILE_GATEWAY_USERS);
			if(licensedLimitObj != null)
			{
				int licensedLimit = licensedLimitObj.intValue();
				PersonService personService = validationService.getPersonService();
				try
				{
					BigDecimal bd = (BigDecimal)personIdExpression.evaluate(expressionContext);
					Long personId = new Long(bd.longValue()); 
					// An id of 0 counts every mobile gateway user. Any other id excludes that
					// person, so the person being validated is not counted against the limit.
					if(personId == null || personId.longValue() == 0)
					{
						numberOfUsers = personService.getNumberOfMobileGatewayUsers();
					}
					else
					{
						numberOfUsers = personService.getNumberOfMobileGatewayUsersExcluseUser(personId);
	
					}
					// With a limit of 5, four other users pass, since this one makes five; five
					// other users fail.
					if(licensedLimit == -1 ||  numberOfUsers < licensedLimit)
					{
						return null;
					}
					
					return this.hasFailMessage() ? getFailMessage() :
						new ValidationError(errorMsgService.getMessage(locale, ErrorMessageType.EXCEED_NUMBER_OF_MOBILE_GATEWAY_USERS));
				}
				catch(ExpressionException ex)
				{
					// After the stack trace is printed, control falls through to return null, so
					// the flag is accepted.
					ex.printStackTrace();
				}
			}
			else
			{	
				return this.hasFailMessage() ? getFailMessage() :
					new ValidationError(errorMsgService.getMessage(locale, ErrorMessageType.NO_USERS_ALLOWED_OF_MOBILE_GATEWAY_USERS));
			}
			
		}
		return null;
	}

	/**
	 * Accepts only non-array types to which String is assignable.
	 */
	public boolean supportsType(Class type, boolean array)
	{
		if (type.isAssignableFrom(String.class) && !array)
		{
			return true;
		}
		return false;
	}

}
