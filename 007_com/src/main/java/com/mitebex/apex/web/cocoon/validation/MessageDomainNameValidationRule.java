/*
 * Checks that a message domain name is unique within the current company. The trimmed name is
 * looked up through the message domain service. Any domain found is compared with the
 * "messageDomainId" session attribute, so the domain being edited may keep its name. A clash
 * yields the localized MSG_DOMAIN_NAME_FIELD_NAME message unless a fail message is configured.
 */
package com.mitebex.apex.web.cocoon.validation;

import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.messaging.MessageDomain;
import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

import java.util.Locale;

import org.apache.avalon.framework.context.Context;
import org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule;
import org.apache.cocoon.forms.validation.ValidationError;
import org.outerj.expression.ExpressionContext;

/**
 * Fails when the entered message domain name is already in use in the company.
 * The message domain being edited is read from the session attribute "messageDomainId".
 */
public class MessageDomainNameValidationRule extends AbstractValidationRule {

    private Context context;

    public MessageDomainNameValidationRule(Context context) {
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
        // The company must be non-null for the lookup by company.
        Organization company = validationService.getCompany();
        Long messageDomainId = validationService.getLongFromSessionAttribute("messageDomainId");
        // The lookup is by the exact trimmed name in this company. A null result means the name is
        // free.
        MessageDomain existing = validationService.getMessageDomainService().getMessageDomainByName(company, name);
        // The message domain being edited may keep its own name.
        boolean taken = existing != null && (messageDomainId == null || existing.getId() != messageDomainId.longValue());
        if (taken) {
            return error(errorMsgService, locale, ErrorMessageType.MSG_DOMAIN_NAME_FIELD_NAME);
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
