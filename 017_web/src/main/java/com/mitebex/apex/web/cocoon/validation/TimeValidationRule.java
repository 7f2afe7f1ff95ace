package com.mitebex.apex.web.cocoon.validation;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;
import com.mitebex.foundation.utility.StringUtility;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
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
 * <b>HH:mm time format and HH time format validation.</b><br>
 * For HH:mm, this validation returns null if the hours are digits between 0-23
 * and the minutes are at least two digits between 0-59. For HH, the input must
 * parse with the HH date pattern.
 * There is an <code>If</code> expression which is passed in; the validation
 * is performed when that expression evaluates to <code>true</code>. Empty
 * input is accepted.
 ******************************************************************************/
public class TimeValidationRule extends AbstractValidationRule {

	private String formatType;	// HH:mm or HH
	private Expression ifExpression;
	private String label;
	/**
	 * Created with the default pattern; the HH branch applies its pattern before each parse. It is
	 * made strict and the whole input must be consumed, so input such as "25" or "7x" is
	 * rejected.
	 */
	private final SimpleDateFormat formatter = new SimpleDateFormat();
	private Context context;
	/**
	 * Set in validate() and read by validateTime(), so validateTime() depends on validate() having
	 * run first.
	 */
	private Locale locale;
        
	public TimeValidationRule(Context context, Expression condition) {
		this.context = context;
		this.ifExpression = condition;
	}
	
	public void setFormatType(String formatType) {
		this.formatType = formatType;
	}
	
	/**
	 * @param label the name of the field being validated, e.g., "Time:"
	 */
	public void setLabel(String label) {
		this.label = label;
	}
	
	public ValidationError validate(Object value, ExpressionContext expressionContext) {
		WebFormValidatorUtility validationService = new WebFormValidatorUtility(this.context);
		ErrorMessageService errorMsgService = 
			validationService.getErrorMessageService();
		locale = new Locale((String)validationService.getSession().getAttribute(
				"locale"));
		String inputTime = (String) value;
		
		try {
			// The If expression must yield a Boolean. False or empty input accepts the value
			// without checks.
			boolean ifExpreValue = (Boolean) ifExpression.evaluate(expressionContext);
			if((! ifExpreValue) || StringUtility.isEmptyString(inputTime)) {
				return null;
			}
			
			if(this.formatType.equals("HH:mm")) {
				return this.validateTime(inputTime, errorMsgService);
			}
			else if(this.formatType.equals("HH")) {
				formatter.applyPattern(this.formatType);
				formatter.setLenient(false);
				try {
					ParsePosition pos = new ParsePosition(0);
					if (formatter.parse(inputTime, pos) == null || pos.getIndex() != inputTime.length()) {
						throw new ParseException(inputTime, pos.getErrorIndex());
					}
					return null;
				}
				catch(ParseException pe) {
					return this.hasFailMessage() ? this.getFailMessage() : 
						new ValidationError(errorMsgService.getMessage(locale, 
							ErrorMessageType.HH_TIME_FIELD_INVALID, this.label));
				}
			}
			else {
				// Any format type other than "HH:mm" or "HH" always fails.
				return this.hasFailMessage() ? this.getFailMessage() : 
					new ValidationError(errorMsgService.getMessage(locale, 
						ErrorMessageType.TIME_FIELD_INVALID, this.label));
			}
		}
		catch(ExpressionException ee) {
			if(!ee.getMessage().startsWith("Unknown variable"))
				return new ValidationError(ee.getMessage(), false);
			else
				return null;
		}
	}

	/**
	 * Rules: the hours part is non-empty, the minutes part has at least two characters, both are
	 * digits only, hours are at most 23 and minutes at most 59. "9:05" passes; "9:5", "24:00" and
	 * "9:x5" fail.
	 */
	public ValidationError validateTime(String time, ErrorMessageService errorMsgService) {
		final String COLON = ":";
		final String DEFAULT_VALUE = "00";
		// hours and minutes default to "00"
		String[] timeArray = null;
		String hours = DEFAULT_VALUE;
		String minutes = DEFAULT_VALUE;

		// the input does not have ":"
		if (time.indexOf(COLON) == -1) {
		    return this.hasFailMessage() ? this.getFailMessage() : 
		    	new ValidationError(errorMsgService.getMessage(locale,
		    	ErrorMessageType.TIME_FIELD_INVALID, this.label));
		}
		// split drops trailing empty strings, so "12:" becomes ["12"] and fails the length check,
		// while ":30" becomes ["", "30"] and fails the empty-hours check.
		timeArray = time.split(COLON);
		if(timeArray == null || timeArray.length == 0 || StringUtility.isEmptyString(timeArray[0])) {
			return this.hasFailMessage() ? this.getFailMessage() : 
				new ValidationError(errorMsgService.getMessage(locale,
				ErrorMessageType.TIME_FIELD_INVALID, this.label));
		}
		else {
			hours = timeArray[0];
			// Only the first two parts are checked, so "12:30:45" is treated as 12:30.
			if(timeArray.length <= 1 || StringUtility.isEmptyString(timeArray[1]) || timeArray[1].length() <= 1) {
				return this.hasFailMessage() ? this.getFailMessage() : 
			    	new ValidationError(errorMsgService.getMessage(locale,
				    ErrorMessageType.TIME_FIELD_INVALID, this.label));
			}
			else {
				minutes = timeArray[1];
				// Checking if there are special characters in hours and minutes
				// if there are, check failed
				Pattern p = Pattern.compile("[^0-9]+");
				boolean hoursIncorrect = false;
				boolean minutesIncorrect = false;
			    // "00" is already digits, so the pattern check is skipped for it.
			    if (!hours.equals(DEFAULT_VALUE)) {
			    	Matcher m = p.matcher(hours);
	        		hoursIncorrect = m.find();
			    }
	        	if (!minutes.equals(DEFAULT_VALUE)) {
	        		Matcher m = p.matcher(minutes);
	        		minutesIncorrect = m.find();
	        	}
	        	// There are special characters in hours or minutes
	        	if(hoursIncorrect || minutesIncorrect) {
		        	return this.hasFailMessage() ? this.getFailMessage() : 
				    	new ValidationError(errorMsgService.getMessage(locale,
					    ErrorMessageType.TIME_FIELD_INVALID, this.label));	        		
	        	}
	        	
				// After the digit check the values cannot be negative, so only the upper bounds
				// need checking.
				if (Integer.valueOf(hours) > 23
				    	|| Integer.valueOf(minutes) > 59) {
				    return this.hasFailMessage() ? this.getFailMessage() : 
				    	new ValidationError(errorMsgService.getMessage(locale,
					    ErrorMessageType.TIME_FIELD_INVALID, this.label));
				}
				else {
					return null;
				}
			}
		}
	}    
	
	/**
	 * This rule supports non-array String values.
	 * 
	 * @param clazz
	 * @param arrayType
	 * @return boolean
	 */
	public boolean supportsType(Class clazz, boolean arrayType) {
		if (clazz.isAssignableFrom(String.class) && !arrayType) {
			return true;
		} else {
			return false;
		}
	}
}
