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

/**
 * This rule is a class level validation that will compare two dates and validate that the end date
 * is greater than the start date.
 * 
 */
public class StartEndDateValidationRule extends AbstractValidationRule {

    /**
     * Cocoon context
     */
    private Context context;

    /**
     * Expression that references the start date widget.
     */
    private Expression startDateExpression;

    /**
     * Expression that references the end date widget.
     */
    private Expression endDateExpression;

    /**
     * Expression for the maximum date range value. The difference between the start and end date is
     * calculated against this expression. This expression is expected to be in days.
     */
    private Expression maxRangeExpression;

    /**
     * A pattern to be used for validating the date
     */
    private String pattern;

    /**
     * ID of the endDate widget
     */
    private String endDateId;

    /**
     * Expression that will indicate if the validator should be run. This must be a boolean value.
     */
    private Expression ifExpression;

    /**
     * Format type of the dates.
     */
    private String formatType;

    /**
     * Label for the corresponding date field
     */
    private String label;

    /**
     * Specifies whether this date validator should check for all widget specific configurations.
     */
    private String widgetSpecific;

    /**
     * Constructor.
     * @param context Cocoon context
     * @param startDateExpression Start date expression
     * @param endDateExpression End date expression
     * @param maxRangeExpression Max date range expression
     * @param pattern Pattern
     * @param endDateId ID the end date
     * @param ifExpression If evaluation
     */
    public StartEndDateValidationRule(Context context, Expression startDateExpression,
            Expression endDateExpression, Expression maxRangeExpression, String pattern,
            String endDateId, Expression ifExpression) {
        
        this.context = context;
        this.startDateExpression = startDateExpression;
        this.endDateExpression = endDateExpression;
        this.pattern = pattern;
        this.endDateId = endDateId;
        this.ifExpression = ifExpression;
        this.maxRangeExpression = maxRangeExpression;
    }

    /**
     * Sets the formatType.
     * @param formatType Format type of the dates
     */
    public void setFormatType(String formatType) {
        this.formatType = formatType;
    }

    /**
     * Sets the label.
     * @param label Label
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Sets the widgetSpecific property.
     * @param widgetSpecific The value of the widgetSpecific property.
     */
    public void setWidgetSpecific(String widgetSpecific) {
        this.widgetSpecific = widgetSpecific;
    }

    /**
     * @see org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule
     */
    public ValidationError validate(Object value, ExpressionContext expressionContext) {
        ValidationError validationError = null;
        WebFormValidatorUtility validationService = new WebFormValidatorUtility(context);
        ErrorMessageService errorMsgService = validationService.getErrorMessageService();
        Locale locale = new Locale((String) validationService.getSession().getAttribute("locale"));

        // Only parse and expression failures are caught here, so a null result from ifExpression
        // fails on unboxing and propagates.
        try {
            // Get the if expression evaluation
            boolean ifExpreValue = (Boolean) this.ifExpression.evaluate(expressionContext);

            // If the if expression evaluates to false, no validation should be done
            // and it should not be set invalid.
            if (!ifExpreValue) {
                return validationError;
            }

            // actual evaluation of expression
            String startDate = (String) this.startDateExpression.evaluate(expressionContext);
            String endDate = (String) this.endDateExpression.evaluate(expressionContext);

            // A new formatter is created for each call, so the pattern is applied on every call.
            SimpleDateFormat formatter = new SimpleDateFormat();
            formatter.applyPattern(pattern);

            // SimpleDateFormat is lenient by default and parse stops at the end of the matched
            // text, so trailing characters or out-of-range fields such as month 13 do not raise
            // ParseException.
            Date startDateFormat = formatter.parse(startDate);
            Date endDateFormat = formatter.parse(endDate);

            // Date.compareTo returns -1, 0 or 1, so this branch takes end dates on or before the
            // start date.
            if (endDateFormat.compareTo(startDateFormat) < 1) {
                // Allow the dates to be on the same day when widgetSpecific is "true".
                if (this.widgetSpecific == null
                        || !this.widgetSpecific.equals("true")
                        || endDateFormat.compareTo(startDateFormat) != 0) {
                    
                    // An end date before the start fails, and so does an equal date unless
                    // widgetSpecific is exactly "true". Without a configured fail message the
                    // error text is an i18n key.
                    validationError = hasFailMessage() ? getFailMessage() : 
                        new ValidationError("validation.enddate.lessthanstart");

                    return validationError;
                }
                // same day is accepted without a date range check
                return validationError;
            }
            
            // Without a max range expression, any end date after the start is accepted.
            if (maxRangeExpression == null) {
                // no max date range validation
                validationError = null;
                return validationError;
            }

            // The evaluated value is parsed through toString, so it must be a whole number of
            // days, and a NumberFormatException is not caught here.
            Long maxRange = Long.parseLong(maxRangeExpression.evaluate(expressionContext).toString());
            // Integer division drops partial days, so 1 Jan 00:00 to 11 Jan 12:00 is 10.5 days and
            // counts as 10. A span that crosses a daylight-saving change in the formatter's time
            // zone can lose one more day to the 23-hour day.
            Long dateRangeDays = (endDateFormat.getTime() - startDateFormat.getTime())
                    / (24 * 60 * 60 * 1000); // how many days

            // A span equal to the maximum passes, so with a maximum of 30, 30 days is valid and 31
            // fails.
            if (maxRange < dateRangeDays) {
                validationError = hasFailMessage() ? getFailMessage() : 
                        new ValidationError(errorMsgService.getMessage(locale, 
                                ErrorMessageType.DATE_RANGE_INVALID, maxRange.toString()));

                return validationError;
            }
        } catch (ParseException pe) {

            // The parser's own message is shown as literal text, not as an i18n key.
            validationError = new ValidationError(pe.getMessage(), false);
            return validationError;

        } catch (ExpressionException e) {

            // An "Unknown variable" failure leaves the dates valid with no error.
            if (!e.getMessage().startsWith("Unknown variable")) {
                validationError = new ValidationError(e.getMessage(), false);
            }

        }
        return validationError;
    }

    /**
     * This accepts String and its supertypes, but never arrays.
     */
    public boolean supportsType(Class clazz, boolean arrayType) {
        if (clazz.isAssignableFrom(String.class) && !arrayType) {
            return true;
        } else {
            return false;
        }
    }
}
