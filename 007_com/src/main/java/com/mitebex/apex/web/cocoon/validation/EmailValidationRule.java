/*
 * Accepts a sender address field when it is blank or matches the shared e-mail pattern of
 * ImportJobService; otherwise it reports the localized GLOBAL_CONFIG_MAIL_ADDRESS message. Each
 * validate call wraps the stored context in a new WebFormValidatorUtility to reach the session
 * locale and the error message service. It then leaves the choice between a configured fail
 * message and that default to error.
 */
package com.mitebex.apex.web.cocoon.validation;

import com.mitebex.apex.services.ImportJobService;
import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Locale;

import org.apache.avalon.framework.context.Context;
import org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule;
import org.apache.cocoon.forms.validation.ValidationError;
import org.outerj.expression.ExpressionContext;

/**
 * Fails when the entered sender address is not an e-mail address (name@domain).
 */
public class EmailValidationRule extends AbstractValidationRule {

    private Context context;

    public EmailValidationRule(Context context) {
        this.context = context;
    }

    @Override
    public ValidationError validate(Object object, ExpressionContext expContext) {
        WebFormValidatorUtility validationService = new WebFormValidatorUtility(this.context);
        ErrorMessageService errorMsgService = validationService.getErrorMessageService();
        // The session attribute "locale" must be set, since new Locale throws NullPointerException
        // on null. It is read before the blank check, so even empty input needs it.
        Locale locale = new Locale((String) validationService.getSession().getAttribute("locale"));
        String value = ((String) object).trim();
        if (StringUtility.isEmptyString(value) || ImportJobService.EMAIL_PATTERN.matcher(value).matches()) {
            return null;
        }
        return error(errorMsgService, locale, ErrorMessageType.GLOBAL_CONFIG_MAIL_ADDRESS);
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
