package com.mitebex.apex.web.cocoon.validation;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.avalon.framework.context.Context;
import org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule;
import org.apache.cocoon.forms.validation.ValidationError;
import org.outerj.expression.Expression;
import org.outerj.expression.ExpressionContext;
import org.outerj.expression.ExpressionException;

/**
 * Date validation rule checking the input against the configured format type.
 */
@SuppressWarnings("restriction")
public class DateValidationRule extends AbstractValidationRule {

    /** Format for Date */
    private String formatType;

    /** Name of Label getting Validation. */
    private String label;

    /** the context */
    private Context context;
    

    /** The locale */
    private Locale locale;
    
    /** Widget Specific definition */
    private String widgetSpecific;
    
    private Expression ifExpression;

    /**
     * Constructor for the date rule
     * 
     * @param context
     *            the context
     * @param ifExpression
     *            the expression for the "if" condition
     */
    public DateValidationRule(Context context, Expression ifExpression) {
        this.context = context;
        this.ifExpression = ifExpression;
    }

    /** Sets the format type */
    public void setFormatType(String formatType) {
        this.formatType = formatType;
    }

    /** Sets the label */
    public void setLabel(String label) {
        this.label = label;
    }
    
    /** Sets the widgetSpecific */
    public void setWidgetSpecific(String widgetSpecific) {
        this.widgetSpecific = widgetSpecific;
    }
    
    /**
     * @return null if the field is empty or rule was successfull, or a ValidationError if it fails.
     * @see org.apache.cocoon.forms.validation.ValidationRule#validate(java.lang.Object,
     *      org.outerj.expression.ExpressionContext)
     */
    @Override
	public ValidationError validate(Object value, ExpressionContext expressionContext) {	
        try {            
            WebFormValidatorUtility validationService = new WebFormValidatorUtility(this.context);
            ErrorMessageService errorMsgService = validationService.getErrorMessageService();
            // The locale is rebuilt from the session on every call. validateDate uses it for its
            // error messages.
            this.locale = new Locale((String)validationService.getSession().getAttribute("locale"));
            String date = (String)value;
            // The condition is evaluated before the empty check, so its errors surface even for
            // empty input. Its result must be a Boolean.
            boolean ifExpreValue = (Boolean) this.ifExpression.evaluate(expressionContext);
           
            // Empty input passes. Whether the field is required is left to other rules.
            if (StringUtility.isEmptyString(date)) {
                return null;
            }
            // A missing format type fails every non-empty value, even when the condition is false.
            // The condition is only checked in the else branch.
            if (StringUtility.isEmptyString(this.formatType)) {
                return (this.hasFailMessage()) ? this.getFailMessage() : new ValidationError("Invalid formater");
            } else {
                
                if(!ifExpreValue){
                    
                    return null;
                }
               
                ValidationError ve = validateDate(date, errorMsgService, this.formatType);
               
                return ve;
            }

        } catch (ExpressionException e) {
            if (!e.getMessage().startsWith("Unknown variable")) {
                return new ValidationError(e.getMessage(), false);
            } else {
                return null;
            }
        }
    }
  
    /**
     * Validating the Date
     */
	@SuppressExceptionLogging
    public ValidationError validateDate(String date, ErrorMessageService errorMsgService, String pattern) {
        // Every pattern other than "M/d" is checked against the yyyy/MM/dd shape. For example,
        // "2010/5/1" is rejected here before the date is parsed.
        Pattern p = Pattern.compile("^[0-9]{4}/[0-9]{2}/[0-9]{2}$");
        if (pattern.equals("y/M/d")) {
            p = Pattern.compile("^[0-9]{4}/[0-9]{2}/[0-9]{2}$");
        } else if (pattern.equals("M/d")) {
            p = Pattern.compile("^[0-9]{2}/[0-9]{2}$");
        }
        Matcher m = p.matcher(date);
        boolean found = m.find();
        if (!found) {
            return this.hasFailMessage() ? this.getFailMessage(): new ValidationError(errorMsgService.getMessage(this.locale, ErrorMessageType.DATE_FIELD_INVALID, this.label));
        }
        // Creating the strict simple date format
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
        // Non-lenient parsing rejects impossible dates such as "2010/02/30" instead of rolling
        // them into March.
        simpleDateFormat.setLenient(false);
        simpleDateFormat.applyPattern(pattern);
        try {
            // Without a year SimpleDateFormat uses 1970, which is not a leap year, so strict
            // parsing would reject "02/29". That value skips the parse.
            if(!date.equalsIgnoreCase("02/29")){
              // Trailing text would not make parse fail. The anchored regex above is what rules it
              // out.
              simpleDateFormat.parse(date);
            }
        } catch (ParseException e) {
            return this.hasFailMessage() ? this.getFailMessage(): new ValidationError(errorMsgService.getMessage(this.locale, ErrorMessageType.DATE_FIELD_INVALID, this.label));
        }
        // The year comes from the first four characters, which the regex guarantees for "y/M/d".
        // For example, "1899/12/31" fails.
        if (pattern.equals("y/M/d") && Integer.parseInt(date.substring(0, 4)) < 1900) {
            return this.hasFailMessage() ? this.getFailMessage(): new ValidationError(errorMsgService.getMessage(this.locale, ErrorMessageType.DATE_FIELD_INVALID_YEAR, this.label));
        }
        // If it is a widget specific definition
        if ((!StringUtility.isEmptyString(this.widgetSpecific)) && (this.widgetSpecific.equals("no-previous-dates"))) {
            // validateDate is created after currentDate and keeps its own time of day. So a date
            // equal to today is not before now and passes.
            Calendar currentDate = Calendar.getInstance();
            Calendar validateDate = Calendar.getInstance();
            // A month/day value has no year, so it keeps the current year.
            int offset = pattern.equals("M/d") ? 0 : 5;
            if (offset > 0) {
                validateDate.set(Calendar.YEAR, Integer.valueOf(date.substring(0, 4)).intValue());
            }
            // Calendar months are zero-based, so "05" is set as 4.
            validateDate.set(Calendar.MONTH, Integer.valueOf(date.substring(offset, offset + 2)).intValue() - 1);
            validateDate.set(Calendar.DATE, Integer.valueOf(date.substring(offset + 3, offset + 5)).intValue());
            // If the validating date is before the current date,
            // we do not allow the previous dates on the system. Thus,
            // throwing an validation error.
            if (validateDate.getTime().before(currentDate.getTime())) {
                return this.hasFailMessage() ? this.getFailMessage(): new ValidationError(errorMsgService.getMessage(this.locale, ErrorMessageType.DATE_FIELD_PREVIOUS_DATE_NOT_ALLOWED, this.label));
            }
        }
        return null;
    }

    /**
     * @see org.apache.cocoon.forms.validation.ValidationRule#supportsType(java.lang.Class,
     *      boolean)
     */
    public boolean supportsType(Class clazz, boolean arrayType) {
        // Only single String values are accepted.
        if (clazz.isAssignableFrom(String.class) && !arrayType) {
            return true;
        }
        return false;
    }
    
    
}
