/*
 * Rejects a custom field name that CustomService reports as taken within the company the validator
 * utility returns. The field id comes from evaluating the configured expression against the form
 * context, and a blank result skips the check. Any exception, including a malformed id, becomes an
 * untranslated error, unless its message starts with "Unknown variable", in which case the value
 * counts as valid.
 */
package com.mitebex.apex.web.cocoon.validation;

import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.view.CustomService;
import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

import java.util.Locale;

import org.apache.avalon.framework.context.Context;
import org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule;
import org.apache.cocoon.forms.validation.ValidationError;
import org.outerj.expression.Expression;
import org.outerj.expression.ExpressionContext;

public class CustomFieldValidationRule extends AbstractValidationRule {

    private Context context;
    private String label;
    private Expression customFieldIdExpr;

    public CustomFieldValidationRule(Context context, Expression customFieldIdExpr) {
        this.context = context;
        this.customFieldIdExpr = customFieldIdExpr;
    }

    /**
     * The label is inserted into the localized CUSTOM_FIELD_FIELD_NAME message; it is null if
     * never set.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public ValidationError validate(Object object, ExpressionContext expContext) {
        try {
            WebFormValidatorUtility validationService = new WebFormValidatorUtility(this.context);
            ErrorMessageService errorMsgService = validationService.getErrorMessageService();
            Locale locale = new Locale((String) validationService.getSession().getAttribute("locale"));

            String fieldName = (String) object;
            Organization company = validationService.getCompany();
            CustomService customService = validationService.getCustomService();
            Object idValue = customFieldIdExpr.evaluate(expContext);
            // Null becomes empty text and the text is trimmed. For example, " 17 " gives id 17,
            // and "" gives null and a pass, while "abc" makes parseLong throw
            // NumberFormatException, which is caught below and shown as its message.
            String val = idValue == null ? "" : idValue.toString().trim();
            Long customFieldId = val.length() == 0 ? null : Long.parseLong(val);
            if (customFieldId == null) {
                // no custom field id, skip the name check
                return null;
            }
            boolean nameExists = customService.checkIfCustomFieldNameExists(fieldName, customFieldId, company);
            if (!nameExists) {
                // all ok
                return null;
            }
            // A configured fail message takes precedence over the localized text.
            return hasFailMessage() ? this.getFailMessage()
                    : new ValidationError(
                    errorMsgService.getMessage(
                    locale, ErrorMessageType.CUSTOM_FIELD_FIELD_NAME, this.label));
        } catch (Exception e) {
            // Some exceptions carry no message; toString then supplies one starting with the class
            // name, such as "java.lang.NullPointerException", so startsWith never runs on null.
            String msg = e.getMessage() != null ? e.getMessage() : e.toString();
            if (!msg.startsWith("Unknown variable")) {
                // The false flag marks the text as literal, not an i18n key.
                return new ValidationError(msg, false);
            }
        }
        // all ok
        return null;
    }

    public boolean supportsType(Class clazz, boolean strict) {
        if (clazz.isAssignableFrom(String.class) && !strict) {
            return true;
        } else {
            return false;
        }
    }

}
