/*
 * Rejects a multivalue selection of two or more entries, and passes null and arrays of zero or one
 * value without touching the request. Only when the rule must fail does it build a
 * WebFormValidatorUtility from the stored Avalon context, to reach the session locale and the
 * error message service.
 */
package com.mitebex.apex.web.cocoon.validation;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

import java.util.Locale;

import org.apache.avalon.framework.context.Context;
import org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule;
import org.apache.cocoon.forms.validation.ValidationError;
import org.outerj.expression.ExpressionContext;

/**
 * For a multivalue field that must hold at most one selection: fails when more than one value is
 * selected.
 */
public class SingleSelectMultivalueValidationRule extends AbstractValidationRule {

    private Context context;

    public SingleSelectMultivalueValidationRule(Context context) {
        this.context = context;
    }

    @Override
    public ValidationError validate(Object object, ExpressionContext expContext) {
        Object[] values = (Object[]) object;
        // Example: {} and {"a"} return null, meaning valid, while {"a", "b"} goes on to an error.
        // The cast relies on the form handing over an Object[], which is what supportsType asks
        // for.
        if (values == null || values.length <= 1) {
            return null;
        }
        // A configured fail message is returned as is, so no session or service lookup happens.
        if (hasFailMessage()) {
            return getFailMessage();
        }
        WebFormValidatorUtility validationService = new WebFormValidatorUtility(this.context);
        ErrorMessageService errorMsgService = validationService.getErrorMessageService();
        Locale locale = new Locale((String) validationService.getSession().getAttribute("locale"));
        return new ValidationError(errorMsgService.getMessage(locale, ErrorMessageType.MULTIPLE_INPUTS_SELECTED));
    }

    /**
     * Multivalue fields hand their values over as an array.
     */
    public boolean supportsType(Class clazz, boolean arrayType) {
        return arrayType;
    }
}
