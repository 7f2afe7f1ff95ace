/*
 * Validates one field of the protocol provider form, the one chosen by widgetType. "NAME" asks the
 * service provider service whether the trimmed name exists, given the "providerId" session
 * attribute. "SPLIT_SIZE" requires a positive int when filled in. Any other widget type passes
 * every value. Each error uses its own localized message unless a fail message is configured.
 */
package com.mitebex.apex.web.cocoon.validation;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Locale;

import org.apache.avalon.framework.context.Context;
import org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule;
import org.apache.cocoon.forms.validation.ValidationError;
import org.outerj.expression.ExpressionContext;

/**
 * Checks a field of the protocol provider form, chosen by the widget type: "NAME" fails when
 * the name is used by another protocol provider (the provider being edited is read from the
 * session attribute "providerId"); "SPLIT_SIZE" fails unless the value is a whole number above 0.
 */
public class ProtocolProviderValidationRule extends AbstractValidationRule {

    private Context context;
    /**
     * Set through setWidgetType. While it is null or matches neither branch, validate always
     * returns null.
     */
    private String widgetType;

    public ProtocolProviderValidationRule(Context context) {
        this.context = context;
    }

    public void setWidgetType(String widgetType) {
        this.widgetType = widgetType;
    }

    @Override
    public ValidationError validate(Object object, ExpressionContext expContext) {
        WebFormValidatorUtility validationService = new WebFormValidatorUtility(this.context);
        ErrorMessageService errorMsgService = validationService.getErrorMessageService();
        // The "locale" session attribute must be set even for branches that never report an error.
        Locale locale = new Locale((String) validationService.getSession().getAttribute("locale"));
        String value = ((String) object).trim();
        if ("NAME".equals(widgetType)) {
            Long providerId = validationService.getLongFromSessionAttribute("providerId");
            // The NAME branch has no blank check, so an empty name is also sent to
            // checkIfProtocolProviderNameExists.
            if (validationService.getServiceProviderService().checkIfProtocolProviderNameExists(value, providerId)) {
                return error(errorMsgService, locale, ErrorMessageType.PROTOCOL_PROVIDER_FIELD_NAME);
            }
        } else if ("SPLIT_SIZE".equals(widgetType) && !StringUtility.isEmptyString(value)) {
            try {
                // Example: "5" returns here; "0" and "-3" skip this return, and "abc" or
                // "3000000000" throw NumberFormatException, which is caught. All of these reach
                // the error below.
                if (Integer.parseInt(value) > 0) {
                    return null;
                }
            } catch (NumberFormatException e) {
                // reported below
            }
            // Reached for both non-positive and unparsable split sizes, which therefore share one
            // message.
            return error(errorMsgService, locale, ErrorMessageType.PROTOCOL_PROVIDER_FIELD_SPLIT_SIZE);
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
