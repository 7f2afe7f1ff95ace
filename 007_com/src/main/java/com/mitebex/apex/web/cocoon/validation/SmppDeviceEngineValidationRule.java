/*
 * Compares entry counts between the comma-separated status values entered in the field and the
 * comma-separated status locations held elsewhere in the form. The locations come from the
 * expression given at construction, evaluated against the form's expression context on every call.
 * Counts are compared only when both sides are non-empty. A mismatch returns the configured fail
 * message or the localized SMPP_STATUS_LOCATION_LENGTH text, and expression failures are handled
 * in the catch block.
 */
package com.mitebex.apex.web.cocoon.validation;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Locale;

import org.apache.avalon.framework.context.Context;
import org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule;
import org.apache.cocoon.forms.validation.ValidationError;
import org.outerj.expression.Expression;
import org.outerj.expression.ExpressionContext;
import org.outerj.expression.ExpressionException;

/**
 * Fails when the entered status values of an SMPP device engine do not match the status
 * locations one to one: both are comma-separated lists and must have as many entries.
 */
public class SmppDeviceEngineValidationRule extends AbstractValidationRule {

    private Context context;
    /**
     * Evaluated against the form to give the status locations of the engine.
     */
    private Expression statusLocationExpr;

    public SmppDeviceEngineValidationRule(Context context, Expression statusLocationExpr) {
        this.context = context;
        this.statusLocationExpr = statusLocationExpr;
    }

    @Override
    public ValidationError validate(Object object, ExpressionContext expContext) {
        // The locale and message service are read before any check, so every call touches the
        // session even when the value passes.
        WebFormValidatorUtility validationService = new WebFormValidatorUtility(this.context);
        ErrorMessageService errorMsgService = validationService.getErrorMessageService();
        Locale locale = new Locale((String) validationService.getSession().getAttribute("locale"));
        String value = ((String) object).trim();
        try {
            // The result is turned into text with toString() and trimmed, so any expression result
            // type can be split.
            String locations = statusLocationExpr.evaluate(expContext).toString().trim();
            // Example: "1,2,3" against "a,b" gives 3 and 2 parts and fails, while against "x,y,z"
            // it passes. If either side is empty, nothing is compared. String.split drops trailing
            // empty parts, so "1,2," counts as two entries.
            if (!StringUtility.isEmptyString(value) && !StringUtility.isEmptyString(locations)
                    && value.split(",").length != locations.split(",").length) {
                return error(errorMsgService, locale, ErrorMessageType.SMPP_STATUS_LOCATION_LENGTH);
            }
        } catch (ExpressionException ee) {
            // An "Unknown variable" error lets the value pass; any other is shown as literal text.
            if (!ee.getMessage().startsWith("Unknown variable")) {
                return new ValidationError(ee.getMessage(), false);
            }
        }
        return null;
    }

    /**
     * The only caller passes no params, so the message is fetched with an empty parameter array.
     */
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
