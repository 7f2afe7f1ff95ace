/*
 * Checks a pair of dates taken from other form fields: the end must lie at least one calendar
 * month after the start, and a start day-of-month, placed in the end date's month, must not
 * already be past. All inputs come from expressions evaluated against the form's
 * ExpressionContext, so the validated value itself is ignored. An ifExpression gates the whole
 * check, and a configured fail message, when present, replaces the localized texts fetched from
 * ErrorMessageService. Parse errors and expression errors become plain-text validation errors,
 * except unknown-variable errors, which let the field pass.
 */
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
 * Cocoon Validation Rule for the DateTime field to validate or not, that the end date
 * provided spans at least one month from the start date.
 *
 * <p>
 * DateTime widget is not supporting the advanced validation rules i.e., you
 * can't provide the validation details in the xml file,instead have to provide
 * that in a java file. If any new rules to be imposed on the DateTime,
 * need to be done via WebForms.xml. This new rule should be derived from one of
 * the data type classes like AbstractValidationRule. AbstractValidationRule
 * has suporting to validate single entry and arrays.
 * </p>
 *
 *
 *
 */
public class DateRangeOneMonthSpanValidationRule extends AbstractValidationRule {
    private Context context;

    private Locale locale;

    /**
     * Must evaluate to a String that the configured pattern can parse.
     */
    private Expression startDateExpression;

    private Expression endDateExpression;

    /**
     * Must evaluate to a String holding a day-of-month number, which is read with
     * Integer.parseInt.
     */
    private Expression startDayExpression;

    /**
     * SimpleDateFormat pattern used for both the start and the end date strings.
     */
    private String pattern;

    /**
     * Must evaluate to a Boolean; false switches off every check.
     */
    private Expression ifExpression;
    
    /**
     * Reused across calls; validate reapplies the configured pattern before each parse, and the
     * default lenient parsing lets out-of-range fields roll over.
     */
    private final SimpleDateFormat formatter = new SimpleDateFormat();

    /**
     * Constructor, stores the context and the expressions used by the rule.
     *
     * @param context
     *            : Spring context
     */
    public DateRangeOneMonthSpanValidationRule(Context context,
            Expression startDateExpression, Expression endDateExpression,
            Expression startDayExpression, String pattern, Expression ifExpression) {
        this.context = context;
        this.startDateExpression = startDateExpression;
        this.endDateExpression = endDateExpression;
        this.startDayExpression = startDayExpression;
        this.pattern = pattern;
        this.ifExpression = ifExpression;
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public ValidationError validate(Object endDateValue, ExpressionContext expreContext) {
        /* extract the required utils from the spring context */
    	WebFormValidatorUtility validationService = new WebFormValidatorUtility(
                this.context);
    	
    	// The locale read next selects the language of the texts this service returns below.
    	ErrorMessageService errorMsgService = validationService.getErrorMessageService();
	    locale = new Locale((String) validationService.getSession()
	            .getAttribute("locale"));
        try {
            boolean ifExpreValue = (Boolean) ifExpression.evaluate(expreContext);
            if (!ifExpreValue) {
                // A false condition switches the rule off and the field passes.
                return null;
            }
            // All three values come from the expressions, not from endDateValue, so each
            // expression must yield a String.
            String startDate = (String) startDateExpression.evaluate(expreContext);
            String endDate = (String) endDateExpression.evaluate(expreContext);
            String startDay = (String) startDayExpression.evaluate(expreContext);
            formatter.applyPattern(this.pattern);
            Date stDate = formatter.parse(startDate);
            Date enDate = formatter.parse(endDate);
            Calendar cal = Calendar.getInstance();
            cal.setTime(stDate);
            // Setting MONTH to month + 1 lets Calendar roll over: a start of 15 December gives 15
            // January of the next year, and 31 January gives 31 February, which normalizes into
            // early March.
            cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
            Date dateAfterMonth = cal.getTime();
            // An end date earlier than that point, even by a second, fails; an end exactly one
            // month later passes.
            if (enDate.compareTo(dateAfterMonth) < 0) {
                return hasFailMessage() ? getFailMessage() : new ValidationError(
                        errorMsgService.getMessage(locale, ErrorMessageType.START_END_DATE_SPAN_INVALID));
            }
            cal.setTime(enDate);
            int endDateMonth = cal.get(Calendar.MONTH);
            // Places the start day in the end date's month and keeps the end date's time of day:
            // an end of 20 May with startDay "10" gives 10 May. Out-of-range days roll over, so
            // "31" in April becomes 1 May.
            cal.set(cal.get(Calendar.YEAR), endDateMonth, Integer.parseInt(startDay));
            Date calculatedStartDate = cal.getTime();
            // The comparison is with the current instant, time of day included.
            if (calculatedStartDate.before(new Date())) {
                return hasFailMessage() ? getFailMessage() : new ValidationError(
                        errorMsgService.getMessage(locale, ErrorMessageType.SPAN_INVALID));
            }
            // Steps back one month, so 10 May becomes 10 April.
            cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - 1);
            Date calstDate = cal.getTime();
            // Fails only when the computed day lies outside the start-to-end range and its
            // previous-month counterpart is also past. For example, start 12 March, end 20 May and
            // startDay "10" give 10 May, which lies inside the range, so the rule passes.
            if ((calculatedStartDate.after(enDate) || calculatedStartDate
                    .before(stDate)) && calstDate.before(new Date())) {
                return hasFailMessage() ? getFailMessage() : new ValidationError(
                        errorMsgService.getMessage(locale, ErrorMessageType.SPAN_INVALID));
            }
        } catch (ParseException ex) {
            // The raw parse message is returned with i18n off, so it is shown as written.
            return new ValidationError(ex.getMessage(), false);
        } catch (ExpressionException ex) {
            // Errors for variables not yet defined in the form are ignored and the field passes;
            // any other expression error becomes a plain-text error.
            if (!ex.getMessage().startsWith("Unknown variable")) {
                return new ValidationError(ex.getMessage(), false);
            }
        }
        return null;
    }

    /**
     * Method to identify on what kind of type this rule allows.
     *
     * {@inheritDoc}
     * @param c : Class which this dataType applies to.
     * @param arrayAllowed : whether the type is an array type.
     */
    @Override
    public boolean supportsType(Class c, boolean arrayAllowed) {
        // Accepts String and its supertypes only when no array is requested.
        if (c.isAssignableFrom(String.class) && !arrayAllowed) {
            return true;
        }
        return false;
    }
}
