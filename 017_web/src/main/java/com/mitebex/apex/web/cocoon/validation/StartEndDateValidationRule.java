/*
 * Validates a pair of date strings read from form expressions. It runs only when ifExpression
 * evaluates to true. Both strings are parsed with the configured pattern, and the end date must
 * come after the start. An equal end date is accepted only when widgetSpecific is "true". When
 * maxRangeExpression is set, the whole-day span between the dates must not exceed its value.
 */
package com.mitebex.apex.web.cocoon.validation;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.avalon.framework.context.Context;
import org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule;
import org.apache.cocoon.forms.validation.ValidationError;
import org.outerj.expression.Expression;
import org.outerj.expression.ExpressionContext;
import org.outerj.expression.ExpressionException;

public class StartEndDateValidationRule extends AbstractValidationRule
{
	/**
	 * One formatter per rule instance is reused across calls; its pattern is reapplied before each
	 * parse.
	 */
	private final SimpleDateFormat formatter = new SimpleDateFormat();

	private Expression startDateExpression;
	private Expression endDateExpression;
	private Expression maxRangeExpression;
	
	/**
	 * Must evaluate to a Boolean; false skips every check below.
	 */
	private Expression ifExpression;
	private Context context;
	private String pattern;
	private String endDateId;
	private String formatType;
	private String label;
	/**
	 * Overwritten from the session on each validate call.
	 */
	private Locale locale;
	private String widgetSpecific;
	
	public StartEndDateValidationRule(Context context, Expression startDateExpression, Expression endDateExpression, Expression maxRangeExpression, String pattern, String endDateId, Expression ifExpression)
	{
		this.context = context;
		this.startDateExpression = startDateExpression;
		this.endDateExpression = endDateExpression;
		this.pattern = pattern;
		this.endDateId = endDateId;
		this.ifExpression = ifExpression;
		this.maxRangeExpression = maxRangeExpression;
	}
	
	public void setFormatType(String formatType)
	{
		this.formatType = formatType;
	}
	
	public void setLabel(String label) 
	{
		this.label = label;
	}
	
	public void setWidgetSpecific(String widgetSpecific)
	{
		this.widgetSpecific = widgetSpecific;
	}
	
	public ValidationError validate(Object value, ExpressionContext expressionContext)
	{
		
		WebFormValidatorUtility validationService = new WebFormValidatorUtility(context);
		ErrorMessageService errorMsgService = validationService.getErrorMessageService();
		locale = new Locale((String)validationService.getSession().getAttribute("locale"));
		
		try
		{	
			
			boolean ifExpreValue = ((Boolean)ifExpression.evaluate(expressionContext)).booleanValue();
			if(!ifExpreValue)	return null;
	
			
			String startDateStr = (String)startDateExpression.evaluate(expressionContext);
			String endDateStr = (String)endDateExpression.evaluate(expressionContext);

			// The formatter is built with the default pattern, so the configured pattern must be
			// applied before parsing.
			formatter.applyPattern(pattern);
			Date startDate = formatter.parse(startDateStr);
			Date endDate = formatter.parse(endDateStr);
			
			// The test is true for zero and negative results, so both an earlier and an equal end
			// date enter this branch.
			if (endDate.compareTo(startDate) < 1) 
			{
				// equal start and end dates are accepted only when the rule is widget specific
				if (widgetSpecific == null || !widgetSpecific.equals("true") || endDate.compareTo(startDate) != 0)
				{
					// Passes the message key string directly rather than going through
					// errorMsgService.
					return this.hasFailMessage() ? getFailMessage() :	new ValidationError("validation.enddate.lessthanstart");
				}
				else return null;
			}
			else
			{
				// Without a range expression, any end date after the start passes.
				if (maxRangeExpression == null) 
				{
					return null;
				}
				
				// The expression result is parsed from its string form, so "30" gives a range of
				// 30 days.
				Long maxRange = Long.parseLong(maxRangeExpression.evaluate(expressionContext).toString());
				
				// this is using integer division so some days may be missed!		
				if (maxRange >= ((endDate.getTime() - startDate.getTime())/(1000*60*60*24)))
				{
					return null;
				}
				return this.hasFailMessage() ? getFailMessage() :	new ValidationError(errorMsgService.getMessage(locale, ErrorMessageType.DATE_RANGE_INVALID, maxRange.toString()));
								
			}
		}
		catch(ParseException ex)
		{
			// An unparseable date is reported with the parser's message as literal text (i18n
			// off).
			return new ValidationError(ex.getMessage(), false);		
		}
		catch(ExpressionException ex)
		{
			// A message starting with "Unknown variable" accepts the value, as in the license
			// upload rule.
			if(!ex.getMessage().startsWith("Unknown variable"))
				return new ValidationError(ex.getMessage(), false);		
			else
				return null;
		}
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
