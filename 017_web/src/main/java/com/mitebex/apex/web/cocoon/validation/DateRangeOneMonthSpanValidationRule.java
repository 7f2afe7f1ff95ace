package com.mitebex.apex.web.cocoon.validation;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.avalon.framework.context.Context;
import org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule;
import org.apache.cocoon.forms.validation.ValidationError;
import org.outerj.expression.Expression;
import org.outerj.expression.ExpressionContext;
import org.outerj.expression.ExpressionException;

/**
 * This class implements validation for start date and end date fields. Both fields should be within one-month span
 */
public class DateRangeOneMonthSpanValidationRule extends AbstractValidationRule {
	private Context context;
	private Locale locale;
	private Expression startDateExpression;
	private Expression endDateExpression;
	private Expression startDayExpression;
	private String pattern;
	private Expression ifExpression;
	private final SimpleDateFormat formatter = new SimpleDateFormat();

	public DateRangeOneMonthSpanValidationRule(Context context, 
			Expression startDateExpression, Expression endDateExpression, Expression startDayExpression, String pattern, Expression ifExpression){
		this.context = context;
		this.startDateExpression = startDateExpression;
		this.endDateExpression = endDateExpression;
		this.startDayExpression = startDayExpression;
		this.pattern = pattern;
		this.ifExpression = ifExpression;
	}

	public ValidationError validate(Object value, ExpressionContext expressionContext) {
		WebFormValidatorUtility validationService = new WebFormValidatorUtility(this.context);
		ErrorMessageService errorMsgService =  validationService.getErrorMessageService();
		//Find the user's locale setting
		Locale locale = new Locale((String)validationService.getSession().getAttribute("locale"));
		try {
			// The if expression must evaluate to a Boolean. When it is false, the whole rule is
			// skipped and the field counts as valid.
			boolean ifExpreValue = (Boolean)(this.ifExpression.evaluate(expressionContext));
			if ( ! ifExpreValue) {
				return null;
			}
			String startDateStr = (String)(this.startDateExpression.evaluate(expressionContext));
			String endDateStr = (String)(this.endDateExpression.evaluate(expressionContext));
			String startDayStr = (String)(this.startDayExpression.evaluate(expressionContext));
			// A formatter with the pattern is created on every call, before both dates are parsed with it.
			SimpleDateFormat formatter = new SimpleDateFormat(this.pattern);
			Date startDate = formatter.parse(startDateStr);
			Date endDate = formatter.parse(endDateStr);
			//calculate the one month span
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(startDate);
			//1 month later than start date
			calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
			Date minEndDate = calendar.getTime();
			// An end date exactly one month after the start still passes.
			if(endDate.compareTo(minEndDate) < 0) {
				return hasFailMessage() ? getFailMessage():new ValidationError(errorMsgService.getMessage(locale, ErrorMessageType.START_END_DATE_SPAN_INVALID));
			}
			//the start day within the end date's month must not be in the past
			calendar.setTime(endDate);
			int month = calendar.get(Calendar.MONTH);
			// The start day number is placed in the end date's month, keeping the end date's time
			// of day. A day past the month's end rolls over, so day 31 in April becomes 1 May.
			calendar.set(calendar.get(Calendar.YEAR), month, Integer.parseInt(startDayStr));
			Date endDateMin = calendar.getTime();
			// This compares against the current time, so the same input can pass today and fail
			// later.
			if(endDateMin.before(new Date())) {
				return hasFailMessage() ? getFailMessage():new ValidationError(errorMsgService.getMessage(locale, ErrorMessageType.SPAN_INVALID));
			}
			//the start day one month earlier must not be in the past when the start day lies outside the date range
			calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1);
			Date endDateMax = calendar.getTime();
			if ((endDateMin.after(endDate) || endDateMin.before(startDate)) && endDateMax.before(new Date())){
				return hasFailMessage() ? getFailMessage():new ValidationError(errorMsgService.getMessage(locale, ErrorMessageType.SPAN_INVALID));
			}
		}
		catch (ParseException e) {
			return new ValidationError(e.getMessage(), false);
		}
		catch (ExpressionException e) {
			//expression can not be evaluated yet is valid, thus we should return null to indicate no error
			if (!e.getMessage().startsWith("Unknown variable")) {
				return new ValidationError(e.getMessage(), false);
			}
		}
		return null;
	}

	public boolean supportsType(Class type, boolean multiValued) {
		//Can only be used with single string type and not multi-valued types eg, array
		if (type.isAssignableFrom(String.class) && !multiValued) {
			return true;
		}
		return false;
	}
}
