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
 * Checks that the end date is at least one calendar month after the start date, and that the
 * recurring start day is not in the past.
 */
public class DateRangeOneMonthSpanValidationRule extends AbstractValidationRule {

    private Context context;
        
    // expressions that evaluate to the start date, the end date and the start day as strings
    private Expression startDateExpression;
    private Expression endDateExpression;
    private Expression startDayExpression;

    // pattern to parse the dates into actual date objects with
    private String pattern;

    private Expression ifExpression;

    /**
     * Not used by validate; each call builds its own formatter from the pattern.
     */
    private final SimpleDateFormat formatter = new SimpleDateFormat();
    
    public DateRangeOneMonthSpanValidationRule(Context context, Expression startDateExpression,
    		Expression endDateExpression, Expression startDayExpression, String pattern, Expression ifExpression) {
    	this.context = context;
    	this.startDateExpression = startDateExpression;
    	this.endDateExpression = endDateExpression;
    	this.startDayExpression = startDayExpression;
    	this.pattern = pattern;
    	this.ifExpression = ifExpression;
    }

    public ValidationError validate(Object value, ExpressionContext expreContext) {

        boolean ifGo;        
        String startDateStr;
        String endDateStr;
        Calendar calendar;
        Date startDayInEndMonth;
        WebFormValidatorUtility util = new WebFormValidatorUtility(context);
        ErrorMessageService errorService = util.getErrorMessageService();
        Locale locale = new Locale((String) util.getSession().getAttribute("locale"));

        try {
        	// Must evaluate to a Boolean; false skips every check.
        	ifGo = (Boolean) ifExpression.evaluate(expreContext);
        	if (!ifGo) {
        		return null;
        	}
        	
        	startDateStr = (String)startDateExpression.evaluate(expreContext);
        	endDateStr = (String)endDateExpression.evaluate(expreContext);
        	String startDayStr = (String)startDayExpression.evaluate(expreContext);
        	
        	SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        	
        	Date startDate = formatter.parse(startDateStr);
        	Date endDate = formatter.parse(endDateStr);
        	
        	calendar = Calendar.getInstance();
        	calendar.setTime(startDate);        	
        	// Calendar is lenient here: 15 Mar becomes 15 Apr and December rolls into January, but
        	// 31 Jan becomes 3 Mar in a non-leap year.
        	calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH)+1);
        	
        	Date oneMonthAheadStartDate = calendar.getTime();
        	// An end date exactly at the one-month mark passes, and time of day counts.
        	if(endDate.compareTo(oneMonthAheadStartDate)  < 0)
    			return this.hasFailMessage() ? getFailMessage() : new ValidationError(errorService.getMessage(
    					locale, ErrorMessageType.START_END_DATE_SPAN_INVALID));
        	
        	
        	//the start day in the month of the end date must not lie in the past
        	calendar.setTime(endDate);
        	int currentMonth = calendar.get(Calendar.MONTH);
        	// Keeps the end date's time of day; day 31 in a 30-day month rolls into the next
        	// month. A non-numeric day is reported as a validation error.
        	calendar.set(calendar.get(Calendar.YEAR), currentMonth, Integer.parseInt(startDayStr));        	
        	startDayInEndMonth = calendar.getTime();
    		// Compared with the current instant, so today's date can already count as past.
    		if(startDayInEndMonth.before(new Date()))
    			return this.hasFailMessage() ? getFailMessage() : new ValidationError(errorService.getMessage(
    					locale, ErrorMessageType.SPAN_INVALID));

    		//if that day is outside the range, the start day one month earlier must not lie in the past
    		calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1);    		
        	// Example: end 20 Apr with start day 25 puts startDayInEndMonth at 25 Apr, after the end, so 25 Mar
        	// must not be past.
        	Date startDayInPreviousMonth = calendar.getTime();        	
        	
        	if((startDayInEndMonth.after(endDate) || startDayInEndMonth.before(startDate)) && startDayInPreviousMonth.before(new Date()))
    			return this.hasFailMessage() ? getFailMessage() : new ValidationError(errorService.getMessage(
    					locale, ErrorMessageType.SPAN_INVALID));
        	
        } catch (ParseException newException) {
        	// The parse message is returned raw rather than localized.
        	return new ValidationError(newException.getMessage(), false);
        } catch (NumberFormatException newException) {
        	return new ValidationError(newException.getMessage(), false);
        } catch (ExpressionException newException) {
        	// expressions referring to variables that are not present in this form are skipped
        	if(!newException.getMessage().startsWith("Unknown variable"))
        		return new ValidationError(newException.getMessage(), false);
        	else 
        		return null;
	    }
        
        return null;
    }

    public boolean supportsType(Class type, boolean isList) {
        boolean result = false;
        if (type.isAssignableFrom(String.class) && !isList) {
            result = true;
        }
        return result;
    }

}
