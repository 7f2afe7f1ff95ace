/*
 * Accepts a field when it is blank or parses as a Java int, and otherwise reports
 * INTEGER_FIELD_MAXIMUM with the label as the message argument. The label comes from setLabel.
 * Each validate call builds its own WebFormValidatorUtility from the stored context to reach the
 * locale and message service.
 */
package com.mitebex.apex.web.cocoon.validation;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Locale;

import org.apache.avalon.framework.context.Context;
import org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule;
import org.apache.cocoon.forms.validation.ValidationError;
import org.outerj.expression.ExpressionContext;

/**
 * Fails when the entered value is not a whole number that fits an int. The label names the
 * field in the message.
 */
public class IntegerValidationRule extends AbstractValidationRule {

    private Context context;
    /**
     * Field name shown in the message; it stays null unless setLabel is called.
     */
    private String label;

    public IntegerValidationRule(Context context) {
        this.context = context;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public ValidationError validate(Object object, ExpressionContext expContext) {
        WebFormValidatorUtility validationService = new WebFormValidatorUtility(this.context);
        ErrorMessageService errorMsgService = validationService.getErrorMessageService();
        // The "locale" session attribute must be present; new Locale throws NullPointerException
        // on null.
        Locale locale = new Locale((String) validationService.getSession().getAttribute("locale"));
        String value = ((String) object).trim();
        // Blank input passes, so this rule never makes a field required.
        if (StringUtility.isEmptyString(value)) {
            return null;
        }
        try {
            // The parsed number is discarded; only whether parsing succeeds matters. Example:
            // "2147483647" and "+5" pass, while "2147483648", "1.5" and "12a" throw
            // NumberFormatException and fail.
            Integer.parseInt(value);
            return null;
        } catch (NumberFormatException e) {
            return error(errorMsgService, locale, ErrorMessageType.INTEGER_FIELD_MAXIMUM, label);
        }
    }

    private ValidationError error(ErrorMessageService errorMsgService, Locale locale, ErrorMessageType type, Object... params) {
        // A configured fail message wins over the localized default.
        return hasFailMessage() ? getFailMessage() : new ValidationError(errorMsgService.getMessage(locale, type, params));
    }

    /**
     * Only non-strict checks on String-compatible types are supported.
     */
    public boolean supportsType(Class clazz, boolean strict) {
        return clazz.isAssignableFrom(String.class) && !strict;
    }
}
