/*
 * Checks that a resource phrase is not already in use. The trimmed phrase, together with the
 * resource name and category taken from the session, goes to the resource service. A positive
 * answer yields the localized RESOURCE_PHRASE_IN_USE message unless a fail message is configured.
 * No company is passed here, so any scoping to a company happens inside isPhraseInUse.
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
 * Fails when the entered phrase of the resource is already in use in the company.
 * The resource and its category are read from the session attributes "resourceName" and
 * "resourceCategory".
 */
public class ResourcePhraseValidationRule extends AbstractValidationRule {

    private Context context;

    public ResourcePhraseValidationRule(Context context) {
        this.context = context;
    }

    @Override
    public ValidationError validate(Object object, ExpressionContext expContext) {
        WebFormValidatorUtility validationService = new WebFormValidatorUtility(this.context);
        ErrorMessageService errorMsgService = validationService.getErrorMessageService();
        // The "locale" session attribute must be set, since new Locale throws NullPointerException
        // on null.
        Locale locale = new Locale((String) validationService.getSession().getAttribute("locale"));
        String name = ((String) object).trim();
        // Both attributes are cast to String and passed on as they are; this rule does not check
        // whether they are present.
        String resourceName = (String) validationService.getSession().getAttribute("resourceName");
        String category = (String) validationService.getSession().getAttribute("resourceCategory");
        // Only the boolean answer is used; empty phrases are checked like any other.
        boolean taken = validationService.getResourceService().isPhraseInUse(name, resourceName, category);
        if (taken) {
            return error(errorMsgService, locale, ErrorMessageType.RESOURCE_PHRASE_IN_USE);
        }
        // all ok
        return null;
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
