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
 * Date and time validation rule checking that the end date and time lie after the start date and
 * time, parsed with the configured pattern.
 */
@SuppressWarnings("restriction")
public class DateTimeValidationRule extends AbstractValidationRule {
    
    /** the context */
    private Context context;
    
    /** the begin expression */
    private Expression startDateExpression;

    /** the begin expression */
    private Expression startTimeExpression;

    /** the end expression */
    private Expression endDateExpression;

    /** the end expression */
    private Expression endTimeExpression;

    /** The pattern that should be used for formatting. */
    private String pattern;

    /** The ids of lookups. */
    private String endDateId;
    private String endTimeId;
    
    /** The date formatter. */
    private final SimpleDateFormat formatter = new SimpleDateFormat();

    /**
     * Constructor for the comparison rule
     * 
     * @param context the context
     * @param startDateExpression the beginning date expression
     * @param startTimeExpression the beginning time expression
     * @param endDateExpression the ending date expression
     * @param endTimeExpression the ending time expression
     * @param pattern the date pattern
     * @param endDateId the id of the end date widget
     * @param endTimeId the id of the end time widget
     */
    public DateTimeValidationRule(Context  context, Expression startDateExpression, Expression startTimeExpression, Expression endDateExpression, Expression endTimeExpression,
    		  String pattern, String endDateId, String endTimeId) {
        this.context = context;
        this.startDateExpression = startDateExpression;
        this.startTimeExpression = startTimeExpression;
        this.endDateExpression = endDateExpression;
        this.endTimeExpression = endTimeExpression;
        this.pattern = pattern;
        this.endDateId = endDateId;
        this.endTimeId = endTimeId;
    }

    /**
     * @return null, if the end lies after the start, or a ValidationError if it fails.
     * @see org.apache.cocoon.forms.validation.ValidationRule#validate(java.lang.Object,
     *      org.outerj.expression.ExpressionContext)
     */
    @Override
    public synchronized ValidationError validate(Object value, ExpressionContext expressionContext) {	
        try {
            String startDate = (String) this.startDateExpression.evaluate(expressionContext);
            String startTime = (String) this.startTimeExpression.evaluate(expressionContext);
            String endDate = (String) this.endDateExpression.evaluate(expressionContext);
            String endTime = (String) this.endTimeExpression.evaluate(expressionContext);

            // The pattern is reapplied on every call, so parsing always uses the configured
            // pattern. It must cover a date and a time joined by one space, since both parts are
            // parsed as "date time".
            this.formatter.applyPattern(this.pattern);
            Date dat1 = this.formatter.parse(startDate + " " + startTime);
            Date dat2 = this.formatter.parse(endDate + " " + endTime);

            // Date.compareTo returns -1, 0 or 1, so only an end strictly later than the start
            // passes. An end equal to the start fails.
            if (dat2.compareTo(dat1) >= 1) {
                return null;
            }
            // Reached only on failure. The value is cast to a Widget that must contain the end
            // date and end time widgets under the configured ids, so the error can be attached to
            // one of them.
            Widget endTimeWidget = null;
            Widget endDateWidget = null;
            endDateWidget = ((Widget)value).lookupWidget(this.endDateId); 
            endTimeWidget = ((Widget) value).lookupWidget(this.endTimeId);
            // Both dates are re-parsed at midnight to see whether the date alone is at fault. This
            // relies on the pattern's time part accepting "00:00".
            Date startDate1 = this.formatter.parse(startDate + " 00:00");
            Date endDate2 = this.formatter.parse(endDate + " 00:00");

            if (endDate2.compareTo(startDate1) < 0) {
            	ValidationError ve = (this.hasFailMessage()) ? this.getFailMessage() : new ValidationError("validation.enddate.lessthanstart");
                ((ValidationErrorAware) endDateWidget).setValidationError(ve);
                return ve;
            }
            // The dates compare equal here, because a later end date would already have passed. So
            // the end time is not after the start time on the same day.
            ValidationError ve = (this.hasFailMessage()) ? this.getFailMessage() : new ValidationError("validation.endtime.lessthanstart");
            ((ValidationErrorAware) endTimeWidget).setValidationError(ve);
            return ve;
        } catch (ParseException e) {
            // The parse message is shown as literal text, not as an i18n key.
            return new ValidationError(e.getMessage(), false);
        } catch (Exception e) {
            // An "Unknown variable" failure during evaluation counts as a pass. Any other failure
            // is reported with its own message.
            if (!e.getMessage().startsWith("Unknown variable")) {
                return new ValidationError(e.getMessage(), false);
            } else {
                return null;
            }
        }
    }

    /**
     * @see org.apache.cocoon.forms.validation.ValidationRule#supportsType(java.lang.Class, boolean)
     */
    @Override
	public boolean supportsType(Class clazz, boolean arrayType) {
        // Any value type is accepted. The compared values come from the expressions, and the value
        // is only cast to a Widget on failure.
        return true;
    }
}
