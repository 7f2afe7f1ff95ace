/*
 * The company id comes from an expression evaluated against the form, and the id of the user under
 * edit comes from the session. The trimmed login and both ids go to the person service. A login in
 * use yields the configured fail message, or else the localized WEB_LOGIN_FIELD_WEB_LOGIN_ID text
 * with the field label as its only parameter. Expression failures are handled in the catch block,
 * the same way as in the other expression-based rules.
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
 * Fails when the entered web login is already used by another user of the company. The user
 * being edited is read from the session attribute "userId".
 */
public class WebLoginValidationRule extends AbstractValidationRule {

    private Context context;
    /**
     * Evaluated against the form to give the id of the company the user belongs to.
     */
    private Expression companyIdExpr;
    /**
     * Null until setLabel is called. A null label still reaches the message service, as a
     * one-element parameter array holding null.
     */
    private String label;

    public WebLoginValidationRule(Context context, Expression companyIdExpr) {
        this.context = context;
        this.companyIdExpr = companyIdExpr;
    }

    /**
     * validate reads the field on each failure, so a label set later applies to later validations.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public ValidationError validate(Object object, ExpressionContext expContext) {
        WebFormValidatorUtility validationService = new WebFormValidatorUtility(this.context);
        ErrorMessageService errorMsgService = validationService.getErrorMessageService();
        Locale locale = new Locale((String) validationService.getSession().getAttribute("locale"));
        String webLogin = ((String) object).trim();
        try {
            // Example: a result of 12 or "12" gives 12. Other text throws a NumberFormatException,
            // which the catch below does not cover.
            Long companyId = Long.valueOf(companyIdExpr.evaluate(expContext).toString());
            // Null when the attribute is unset or blank, and passed to the service as is.
            Long userId = validationService.getLongFromSessionAttribute("userId");
            if (validationService.getPersonService().checkIfWebLoginExistsForOrg(webLogin, companyId, userId)) {
                return error(errorMsgService, locale, ErrorMessageType.WEB_LOGIN_FIELD_WEB_LOGIN_ID, label);
            }
        } catch (ExpressionException ee) {
            // An "Unknown variable" error lets the value pass; any other is shown as literal text.
            if (!ee.getMessage().startsWith("Unknown variable")) {
                return new ValidationError(ee.getMessage(), false);
            }
        }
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
