/*
 * Checks that an event domain name is unique within the current company. It hands the trimmed
 * name, the company id and the id of the domain being edited to the subscription service and only
 * reads back its boolean. The session supplies both the locale and "eventDomainId". A taken name
 * yields the localized EVENT_DOMAIN_NAME_IN_USE message unless a fail message is configured.
 */
package com.mitebex.apex.web.cocoon.validation;

import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

import java.util.Locale;

import org.apache.avalon.framework.context.Context;
import org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule;
import org.apache.cocoon.forms.validation.ValidationError;
import org.outerj.expression.ExpressionContext;

/**
 * Fails when the entered event domain name is already in use in the company.
 * The event domain being edited is read from the session attribute "eventDomainId".
 */
public class EventDomainNameValidationRule extends AbstractValidationRule {

    private Context context;

    public EventDomainNameValidationRule(Context context) {
        this.context = context;
    }

    @Override
    public ValidationError validate(Object object, ExpressionContext expContext) {
        WebFormValidatorUtility validationService = new WebFormValidatorUtility(this.context);
        ErrorMessageService errorMsgService = validationService.getErrorMessageService();
        // The "locale" session attribute must be present; new Locale throws NullPointerException
        // on null.
        Locale locale = new Locale((String) validationService.getSession().getAttribute("locale"));
        String name = ((String) object).trim();
        // The company must be non-null, because its id is dereferenced for the lookup.
        Organization company = validationService.getCompany();
        // The event domain being edited (none for a new one) is excluded from the check.
        Long eventDomainId = validationService.getLongFromSessionAttribute("eventDomainId");
        // The edited id goes into checkIfEventDomainNameInUse with the company id, so any
        // exclusion of the edited domain happens inside that call. This rule uses only the true or
        // false answer.
        boolean taken = validationService.getSubscriptionService().checkIfEventDomainNameInUse(company.getId(), name, eventDomainId);
        if (taken) {
            return error(errorMsgService, locale, ErrorMessageType.EVENT_DOMAIN_NAME_IN_USE);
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
