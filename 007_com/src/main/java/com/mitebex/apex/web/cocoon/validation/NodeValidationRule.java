/*
 * Checks that a node name is not already used. The trimmed name and the "nodeId" session attribute
 * go to the node service with no company argument, so the uniqueness scope is whatever
 * checkIfNodeNameExists applies. A positive answer yields the localized NODE_NAME message unless a
 * fail message is configured.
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
 * Fails when the entered node name is already in use in the company.
 * Node names are unique over the whole system; the node being edited is read from the session
 * attribute "nodeId".
 */
public class NodeValidationRule extends AbstractValidationRule {

    private Context context;

    public NodeValidationRule(Context context) {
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
        // Read from the session and passed on, so that any exclusion of the node being edited
        // happens inside checkIfNodeNameExists.
        Long nodeId = validationService.getLongFromSessionAttribute("nodeId");
        // Only the boolean answer is used; empty names are not filtered out here and are checked
        // like any other.
        boolean taken = validationService.getNodeService().checkIfNodeNameExists(name, nodeId);
        if (taken) {
            return error(errorMsgService, locale, ErrorMessageType.NODE_NAME);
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
