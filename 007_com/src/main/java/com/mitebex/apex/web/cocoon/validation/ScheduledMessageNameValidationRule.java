/*
 * Checks that a scheduled message name is not already used for its owner. Unlike the session-based
 * rules, the owner id and the edited template id come from two expressions evaluated against the
 * form's expression context on each call. Those ids and the trimmed name go to the scheduled
 * messaging service. A clash yields SCHEDULE_NAME unless a fail message is configured. Expression
 * errors other than an unknown variable are returned as the error text.
 */
package com.mitebex.apex.web.cocoon.validation;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

import java.util.Locale;

import org.apache.avalon.framework.context.Context;
import org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule;
import org.apache.cocoon.forms.validation.ValidationError;
import org.outerj.expression.Expression;
import org.outerj.expression.ExpressionContext;
import org.outerj.expression.ExpressionException;

/**
 * Fails when the entered scheduled message name is already used by another scheduled message
 * (event template) of the same owner.
 */
public class ScheduledMessageNameValidationRule extends AbstractValidationRule {

    private Context context;
    /**
     * Evaluated against the form to give the id of the owner of the scheduled message.
     */
    private Expression ownerIdExpr;
    /**
     * Evaluated against the form to give the id of the scheduled message (event template) being
     * edited; empty for a new one.
     */
    private Expression scheduledMsgEventTemplateIdExpr;

    /**
     * Both expressions are supplied by the caller and kept for the life of the rule. They are only
     * evaluated inside validate.
     */
    public ScheduledMessageNameValidationRule(Context context, Expression ownerIdExpr, Expression scheduledMsgEventTemplateIdExpr) {
        this.context = context;
        this.ownerIdExpr = ownerIdExpr;
        this.scheduledMsgEventTemplateIdExpr = scheduledMsgEventTemplateIdExpr;
    }

    @Override
    public ValidationError validate(Object object, ExpressionContext expContext) {
        WebFormValidatorUtility validationService = new WebFormValidatorUtility(this.context);
        ErrorMessageService errorMsgService = validationService.getErrorMessageService();
        // The "locale" session attribute must be set, since new Locale throws NullPointerException
        // on null.
        Locale locale = new Locale((String) validationService.getSession().getAttribute("locale"));
        String name = ((String) object).trim();
        try {
            // Each expression must yield a non-null value, because toString is called on the
            // result.
            String owner = ownerIdExpr.evaluate(expContext).toString();
            String template = scheduledMsgEventTemplateIdExpr.evaluate(expContext).toString();
            // An empty string maps to null and a number to its Long. Example: "" gives null for a
            // new template, and "42" gives 42L. Non-numeric text throws NumberFormatException,
            // which the catch below does not handle.
            Long ownerId = owner.length() == 0 ? null : Long.valueOf(owner);
            Long templateId = template.length() == 0 ? null : Long.valueOf(template);
            // The arguments are the name, the template id and the owner id, in that order.
            if (validationService.getScheduledMessagingService().checkIfTemplateNameExists(name, templateId, ownerId)) {
                // A configured fail message wins over the localized default.
                return hasFailMessage() ? getFailMessage()
                        : new ValidationError(errorMsgService.getMessage(locale, ErrorMessageType.SCHEDULE_NAME));
            }
        } catch (ExpressionException ee) {
            // An "Unknown variable" error lets the value pass; any other is shown as literal text.
            if (!ee.getMessage().startsWith("Unknown variable")) {
                return new ValidationError(ee.getMessage(), false);
            }
        }
        // Reached when the name is free or when a variable was unknown.
        return null;
    }

    /**
     * Only non-strict checks on String-compatible types are supported.
     */
    public boolean supportsType(Class clazz, boolean strict) {
        return clazz.isAssignableFrom(String.class) && !strict;
    }
}
