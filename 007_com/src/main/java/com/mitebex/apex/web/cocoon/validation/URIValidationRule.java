/*
 * Accepts the value only when java.net.URI parses it and reports a scheme. A parse error and a
 * reference without a scheme both end in the single error call at the end. That call returns the
 * configured fail message or the localized URI_INVALID text.
 */
package com.mitebex.apex.web.cocoon.validation;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;
import java.net.URI;
import java.net.URISyntaxException;

import java.util.Locale;

import org.apache.avalon.framework.context.Context;
import org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule;
import org.apache.cocoon.forms.validation.ValidationError;
import org.outerj.expression.ExpressionContext;

/**
 * Fails when the entered value is not an absolute URI (one with a scheme, such as
 * http://host/path).
 */
public class URIValidationRule extends AbstractValidationRule {

    private Context context;

    public URIValidationRule(Context context) {
        this.context = context;
    }

    @Override
    public ValidationError validate(Object object, ExpressionContext expContext) {
        WebFormValidatorUtility validationService = new WebFormValidatorUtility(this.context);
        ErrorMessageService errorMsgService = validationService.getErrorMessageService();
        Locale locale = new Locale((String) validationService.getSession().getAttribute("locale"));
        // Trimmed first, so surrounding spaces do not count as a syntax error.
        String value = ((String) object).trim();
        try {
            if (new URI(value).getScheme() != null) {
                return null;
            }
        } catch (URISyntaxException e) {
            // reported below
        }
        // Also reached for an empty value, since an empty URI parses with no scheme.
        return error(errorMsgService, locale, ErrorMessageType.URI_INVALID);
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
