package com.mitebex.apex.web.cocoon.validation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.avalon.framework.context.Context;
import org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule;
import org.apache.cocoon.forms.formmodel.Widget;
import org.apache.cocoon.forms.validation.ValidationError;
import org.apache.cocoon.forms.validation.ValidationErrorAware;
import org.outerj.expression.Expression;
import org.outerj.expression.ExpressionContext;

/**
 * This class implements a validation rule for range of date and time
 * The end date must be after start date.  If the date is the same, the end time must be after start time.
 */
public class DateTimeValidationRule extends AbstractValidationRule {
	private Context context;
	private Expression startDateExpression;
	private Expression startTimeExpression;
	private Expression endDateExpression;
	private Expression endTimeExpression;
	private String pattern;
	private String endDateId;
	private String endTimeId;
	private final SimpleDateFormat formatter = new SimpleDateFormat();

	public DateTimeValidationRule(Context context,
								Expression startDateExpression,
								Expression startTimeExpression,
								Expression endDateExpression,
								Expression endTimeExpression,
								String pattern,
								String endDateId,
								String endTimeId) {
		this.context = context;
		this.startDateExpression = startDateExpression;
		this.startTimeExpression = startTimeExpression;
		this.endDateExpression = endDateExpression;
		this.endTimeExpression = endTimeExpression;
		this.pattern = pattern;
		this.endDateId = endDateId;
		this.endTimeId = endTimeId;
	}

	public ValidationError validate(Object value, ExpressionContext expressionContext) {
		try {
			String startDateStr = (String)(this.startDateExpression.evaluate(expressionContext));
			String startTimeStr = (String)(this.startTimeExpression.evaluate(expressionContext));
			String endDateStr = (String)(this.endDateExpression.evaluate(expressionContext));
			String endTimeStr = (String)(this.endTimeExpression.evaluate(expressionContext));

			// The pattern must parse "<date> <time>" joined by one space, and also "<date> 00:00"
			// below.
			formatter.applyPattern(this.pattern);
			Date startDatetime = formatter.parse(startDateStr + " " + startTimeStr);
			Date endDatetime = formatter.parse(endDateStr + " " + endTimeStr);


			//If end time is > start time, they are both valid
			if (endDatetime.compareTo(startDatetime) >= 1) {
				return null;
			}
			//Else need to check to see what is invalid - date or time


			//Display error message box for the invalid field i.e. either end date or end time
			Widget widget = (Widget) value;

			Widget endDateWidget = widget.lookupWidget(this.endDateId);
			Widget endTimeWidget = widget.lookupWidget(this.endTimeId);

			//Compare just the date part of start date and end date
			Date startDate = formatter.parse(startDateStr + " 00:00");
			Date endDate = formatter.parse(endDateStr + " 00:00");

			//To check if the date is smaller
			if (endDate.compareTo(startDate) < 0) {
				ValidationError validationError = hasFailMessage() ? getFailMessage():new ValidationError("validation.enddate.lessthanstart");
				((ValidationErrorAware) endDateWidget).setValidationError(validationError);
				return validationError;
			}

			//Set the error on the end time field
			ValidationError validationError = hasFailMessage() ? getFailMessage():new ValidationError("validation.endtime.lessthanstart");
			((ValidationErrorAware) endTimeWidget).setValidationError(validationError);
			return validationError;

		}
		catch (ParseException e) {
			return new ValidationError(e.getMessage(), false);
		}
		catch (Exception e) {
			//expression can not be evaluated yet is valid, thus we should return null to indicate no error
			if (!e.getMessage().startsWith("Unknown variable")) {
				return new ValidationError(e.getMessage(), false);
			}
		}
		return null;
	}

	/**
	 * The rule accepts any type and multi-valued fields.
	 */
	public boolean supportsType(Class type, boolean multiValued) {
		//No need to be used with a specifc type
		return true;
	}

}
