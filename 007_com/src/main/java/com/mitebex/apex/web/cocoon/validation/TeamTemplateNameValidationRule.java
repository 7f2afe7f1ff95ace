/*
 * Unlike the session-based name rules, this rule takes the id of the template under edit from an
 * expression evaluated against the form on each call. The trimmed name, that id and the id of the
 * request's company go to the team template service. A name in use yields the configured fail
 * message or the localized TEAM_TEMPLATE_NAME_IN_USE text. An expression that cannot be evaluated
 * is handled in the catch block instead.
 */
package com.mitebex.apex.web.cocoon.validation;

import com.mitebex.apex.model.location.Organization;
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
 * Fails when the entered team template name is already used by another team template of the
 * company.
 */
public class TeamTemplateNameValidationRule extends AbstractValidationRule {

    private Context context;
    /**
     * Evaluated against the form to give the id of the team template being edited.
     */
    private Expression templateIdExpr;

    public TeamTemplateNameValidationRule(Context context, Expression templateIdExpr) {
        this.context = context;
        this.templateIdExpr = templateIdExpr;
    }

    @Override
    public ValidationError validate(Object object, ExpressionContext expContext) {
        // The locale and message service are read before the check, even though only a failure
        // needs them.
        WebFormValidatorUtility validationService = new WebFormValidatorUtility(this.context);
        ErrorMessageService errorMsgService = validationService.getErrorMessageService();
        Locale locale = new Locale((String) validationService.getSession().getAttribute("locale"));
        String name = ((String) object).trim();
        try {
            // An empty template id (a new template) is checked against every template.
            String val = templateIdExpr.evaluate(expContext).toString();
            // Example: "" gives 0 and "42" gives 42. Text that is not a whole number, blanks
            // included, makes parseLong throw a NumberFormatException, which the catch below does
            // not cover.
            long templateId = val.length() == 0 ? 0L : Long.parseLong(val);
            // Fetched only after the id has been parsed, so a failed evaluation costs no company
            // lookup.
            Organization company = validationService.getCompany();
            if (validationService.getTeamTemplateService().checkIfTeamTemplateNameInUse(templateId, name, company.getId())) {
                return error(errorMsgService, locale, ErrorMessageType.TEAM_TEMPLATE_NAME_IN_USE);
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
