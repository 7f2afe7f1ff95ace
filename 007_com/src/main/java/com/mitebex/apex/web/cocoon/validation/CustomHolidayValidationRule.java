/*
 * Rejects a custom holiday name that the holiday service reports as already existing. Each
 * validate call builds a helper from the Avalon context to reach the session, company and
 * services. It evaluates the id expression to learn which holiday is being edited, then asks the
 * service about the trimmed name for that id, country and company. A taken name yields the
 * configured fail message or a localized one; otherwise null is returned.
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
 * Fails when the entered custom holiday name is already used by another custom holiday of the
 * company in the same country.
 */
public class CustomHolidayValidationRule extends AbstractValidationRule {

    private Context context;
    /**
     * Evaluated against the form to give the id of the custom holiday being edited.
     */
    private Expression customHolidayIdExpr;

    public CustomHolidayValidationRule(Context context, Expression customHolidayIdExpr) {
        this.context = context;
        this.customHolidayIdExpr = customHolidayIdExpr;
    }

    @Override
    public ValidationError validate(Object object, ExpressionContext expContext) {
        WebFormValidatorUtility validationService = new WebFormValidatorUtility(this.context);
        ErrorMessageService errorMsgService = validationService.getErrorMessageService();
        // The locale is built from the session attribute "locale", used as a language code.
        Locale locale = new Locale((String) validationService.getSession().getAttribute("locale"));
        // Trimming means "Easter " and "Easter" are checked as the same name.
        String name = ((String) object).trim();
        try {
            String val = customHolidayIdExpr.evaluate(expContext).toString();
            // An empty id, as for a holiday not yet saved, becomes null; otherwise the text "42"
            // becomes 42L.
            Long holidayId = val.length() == 0 ? null : Long.valueOf(val);
            // The country of the holiday is read from the session attribute "countryId".
            Long countryId = validationService.getLongFromSessionAttribute("countryId");
            Organization company = validationService.getCompany();
            // A true answer means the name is taken, so the field fails.
            if (validationService.getHolidayService().checkIfNameExists(name, holidayId, countryId, company)) {
                return error(errorMsgService, locale, ErrorMessageType.CUSTOM_HOLIDAY_FIELD_NAME);
            }
        } catch (ExpressionException ee) {
            // An "Unknown variable" error lets the value pass; any other is shown as literal text.
            if (!ee.getMessage().startsWith("Unknown variable")) {
                // The false flag marks the text as not a message key, so the expression's own
                // message is shown as it is.
                return new ValidationError(ee.getMessage(), false);
            }
        }
        // Null tells the forms framework that the value is valid.
        return null;
    }

    /**
     * params fill the placeholders of the localized message and are unused when a fail message is
     * configured.
     */
    private ValidationError error(ErrorMessageService errorMsgService, Locale locale, ErrorMessageType type, Object... params) {
        // A configured fail message wins over the localized default.
        return hasFailMessage() ? getFailMessage() : new ValidationError(errorMsgService.getMessage(locale, type, params));
    }

    /**
     * Only non-strict checks on String-compatible types are supported.
     */
    public boolean supportsType(Class clazz, boolean strict) {
        // isAssignableFrom(String.class) is true for String and its supertypes such as Object or
        // CharSequence, so those pass when strict is false, while Integer does not.
        return clazz.isAssignableFrom(String.class) && !strict;
    }
}
