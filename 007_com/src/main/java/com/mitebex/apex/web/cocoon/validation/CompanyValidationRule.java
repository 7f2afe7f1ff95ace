package com.mitebex.apex.web.cocoon.validation;

import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

import java.util.Locale;

import org.apache.avalon.framework.context.Context;
import org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule;
import org.apache.cocoon.forms.validation.ValidationError;
import org.outerj.expression.Expression;
import org.outerj.expression.ExpressionContext;
import org.outerj.expression.ExpressionException;

// check if a company name exists, but we must not reference the company we are editing
public class CompanyValidationRule extends AbstractValidationRule {

    private Context context;
    /**
     * Evaluated against the form to give the id of the company being edited.
     */
    private Expression companyIdExpr;

    public CompanyValidationRule(Context context, Expression companyIdExpr) {
        this.context = context;
        this.companyIdExpr = companyIdExpr;
    }

    @Override
    public ValidationError validate(Object object, ExpressionContext expContext) {
        WebFormValidatorUtility validationService = new WebFormValidatorUtility(this.context);
        ErrorMessageService errorMsgService = validationService.getErrorMessageService();
        Locale locale = new Locale((String) validationService.getSession().getAttribute("locale"));

        // check if the company name is already taken
        String companyName = (String) object;

        try {
            // A null or empty result means a new company, checked as id 0; otherwise any result
            // type works as long as its text form is a whole number. For example, 42 or
            // "42" both give id 42, but "42.0" throws NumberFormatException, which is not caught
            // here.
            Object result = this.companyIdExpr.evaluate(expContext);
            String val = result == null ? null : result.toString();
            Long companyId = (val == null || val.isEmpty()) ? 0L : Long.parseLong(val);

            OrganizationService orgService = validationService.getOrganizationService();
            boolean nameExists = orgService.checkIfCompanyNameExists(companyName, companyId);
            if (nameExists) {
                // A configured fail message wins over the localized default.
                return hasFailMessage() ? this.getFailMessage()
                        : new ValidationError(
                                errorMsgService.getMessage(
                                locale, ErrorMessageType.COMPANY_FIELD_NAME));
            } else {
                // all ok
                return null;
            }

        } catch (ExpressionException ee) {
            // An "Unknown variable" error lets the name pass. Any other expression error is shown
            // as literal text, because the false flag means the message is not an i18n key.
            if (!ee.getMessage().startsWith("Unknown variable")) {
                return new ValidationError(ee.getMessage(), false);
            }
        }

        // all ok
        return null;
    }

    /**
     * Only non-strict checks on String-compatible types are supported.
     */
    public boolean supportsType(Class clazz, boolean strict) {
        if (clazz.isAssignableFrom(String.class) && !strict) {
            return true;
        } else {
            return false;
        }
    }
}
