/*
 * Validates a form field as a time of day in a Cocoon Forms validation rule: when the configured
 * condition expression evaluates true and the input is non-empty, the text is checked against the
 * configured format type, "HH:mm" or "HH". The locale for error messages is read from the session
 * in validate and stored in a field that validateTime also reads, so validate must run first. A
 * configured fail message always wins over the message looked up from the error message service.
 */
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

public class TimeValidationRule extends AbstractValidationRule
{
    /**
     * Condition that decides whether the rule applies at all; it must evaluate to a Boolean or the
     * cast in validate fails.
     */
    private Expression        ifExpression;
    private Context           context;
    /**
     * Selects the check: "HH:mm" and "HH" are handled, and any other value reports every non-empty
     * input as invalid.
     */
    private String            formatType;
    private String            label;
    /**
     * Set on each validate call and reused by validateTime.
     */
    private Locale            locale;


    public TimeValidationRule(Context context, Expression ifExpression) {
        this.context = context;
        this.ifExpression = ifExpression;
    }

    public void setFormatType(String formatType){
        this.formatType = formatType;
    }
    public void setLabel(String label){
        this.label = label;
    }

    public ValidationError validate(Object value, ExpressionContext expressionContext) {

        WebFormValidatorUtility validationService = new WebFormValidatorUtility(context);
        ErrorMessageService errorMsgService = validationService.getErrorMessageService();
        // The session attribute "locale" must be a String; it becomes the language of the error
        // messages.
        locale = new Locale((String)validationService.getSession().getAttribute("locale"));
        String inputTime = (String)value;

        try {
            boolean ifExpreValue = ((Boolean)ifExpression.evaluate(expressionContext)).booleanValue();
            // Empty input, as StringUtility judges it, passes, and so does any input when the
            // condition is false.
            if(ifExpreValue && !StringUtility.isEmptyString(inputTime)) {
                // case where only hours and minutes separated like by ':' comes in
                if(formatType.equals("HH:mm")){
                    return validateTime(inputTime, errorMsgService);
                // case where only hours come in
                } else if(formatType.equals("HH")){
                    SimpleDateFormat formatter = new SimpleDateFormat(formatType);
                    // Strict parsing rejects out-of-range hours instead of rolling them over.
                    formatter.setLenient(false);
                    try {
                        ParsePosition pos = new ParsePosition(0);
                        // The parse must consume the whole input, so "7a" parses 7 but stops at
                        // index 1 of 2 and fails; the ParseException is thrown only to reach the
                        // shared error path below.
                        if (formatter.parse(inputTime, pos) == null || pos.getIndex() != inputTime.length()) {
                            throw new ParseException(inputTime, pos.getErrorIndex());
                        }
                    }
                    catch (ParseException ex) {
                        return hasFailMessage() ? getFailMessage()
                                                 : new ValidationError(errorMsgService.getMessage(this.locale, ErrorMessageType.HH_TIME_FIELD_INVALID, this.label));

                    }
                } else{
                    return hasFailMessage() ? getFailMessage()
                                             : new ValidationError(errorMsgService.getMessage(this.locale, ErrorMessageType.TIME_FIELD_INVALID, this.label));
                }
            }
        } catch (ExpressionException ex) {
            String exceptinoMsg = ex.getMessage();
            // An unknown variable in the condition is treated as the rule not applying, so the
            // value passes; other expression errors are returned as plain, untranslated messages.
            if(!exceptinoMsg.startsWith("Unknown variable")){
                return new ValidationError(ex.getMessage(), false);
            }
        }
        return null;
    }

    public ValidationError validateTime(String inputTime, ErrorMessageService errorMsgService){
        String delim = ":";
        String hours = "00";
        String minutes = "00";
        // Input with no colon at all, such as "1030", fails at once.
        if(inputTime.indexOf(delim) == -1){
            // invalid input Time
            return hasFailMessage() ? getFailMessage()
                                     : new ValidationError(errorMsgService.getMessage(this.locale, ErrorMessageType.TIME_FIELD_INVALID, this.label));

        }
        // Only the first two parts are checked, so "10:30:45" is judged on "10" and "30"; ":30"
        // fails because its hour part is empty.
        String[] inputTimeArray = inputTime.split(delim);
        if(inputTimeArray != null && inputTimeArray.length > 0 && !StringUtility.isEmptyString(inputTimeArray[0])){
            hours = inputTimeArray[0];
            // Minutes need at least two characters, so "9:5" fails while "9:05" goes on.
            if(inputTimeArray.length > 1 && !StringUtility.isEmptyString(inputTimeArray[1]) && (inputTimeArray[1].length() > 1)){
                minutes = inputTimeArray[1];

                // matches any non-digit character
                Pattern p = Pattern.compile("[^0-9]+");
                // Each flag becomes true when its part contains a non-digit; a part equal to "00"
                // is not scanned.
                boolean validHours = false;
                boolean validMinutes = false;

                if(!hours.equals("00")){
                    Matcher m = p.matcher(hours);
                    validHours = m.find();
                }
                if(!minutes.equals("00")){
                    Matcher m = p.matcher(minutes);
                    validMinutes = m.find();
                }

                // Any non-digit in either part fails, which also keeps Integer.valueOf below from
                // seeing signs or letters.
                if(validHours || validMinutes){

                    return hasFailMessage() ? getFailMessage()
                                             : new ValidationError(errorMsgService.getMessage(this.locale, ErrorMessageType.TIME_FIELD_INVALID, this.label));
                }else{
                    // Range check, for example "24:00" gives 24 > 23 and fails, while "23:59"
                    // passes and returns null.
                    if(Integer.valueOf(hours).intValue() > 23 || Integer.valueOf(minutes).intValue() > 59){
                        return hasFailMessage() ? getFailMessage()
                                                 : new ValidationError(errorMsgService.getMessage(this.locale, ErrorMessageType.TIME_FIELD_INVALID, this.label));
                    }
                }
            }else{
                return hasFailMessage() ? getFailMessage()
                                             : new ValidationError(errorMsgService.getMessage(this.locale, ErrorMessageType.TIME_FIELD_INVALID, this.label));
            }
        } else {
                return hasFailMessage() ? getFailMessage()
                                             : new ValidationError(errorMsgService.getMessage(this.locale, ErrorMessageType.TIME_FIELD_INVALID, this.label));
        }
        // A null result means the time is valid.
        return null;
    }


    public boolean supportsType(Class clazz, boolean canBeArray) {
        // Only a single String value is accepted; array fields are refused.
        if (clazz.isAssignableFrom(String.class) && !canBeArray) {
            return true;
        }
        return false;
    }
}
