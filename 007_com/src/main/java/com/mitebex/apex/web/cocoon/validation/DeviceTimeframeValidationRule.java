/*
 * Validates one half of a timeframe duration by combining it with the other half taken from the
 * request. setWidgetType must be called before validate; any value other than "HOURS" is treated
 * as the minutes widget. The two parts are turned into a total in minutes. Zero gives a
 * duration-is-zero error, more than a week gives a too-long error, and unparsable text gives an
 * integer-field error. Each error uses the configured fail message when there is one.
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
 * Checks the duration of a device timeframe. The widget type tells which part this widget
 * holds, "HOURS" or "MINUTES"; the other part is read from the request parameter
 * "durationMinutes" or "durationHours". A zero duration fails, and so does one longer than the
 * week the timeframe repeats in.
 */
public class DeviceTimeframeValidationRule extends AbstractValidationRule {

    private Context context;
    /**
     * 7 days times 24 hours times 60 minutes gives 10080, the largest total that passes.
     */
    private static final int MINUTES_PER_WEEK = 7 * 24 * 60;
    private String widgetType;

    public DeviceTimeframeValidationRule(Context context) {
        this.context = context;
    }

    public void setWidgetType(String widgetType) {
        this.widgetType = widgetType;
    }

    @Override
    public ValidationError validate(Object object, ExpressionContext expContext) {
        WebFormValidatorUtility validationService = new WebFormValidatorUtility(this.context);
        ErrorMessageService errorMsgService = validationService.getErrorMessageService();
        Locale locale = new Locale((String) validationService.getSession().getAttribute("locale"));
        String value = ((String) object).trim();
        // The hours widget reads the minutes parameter and the other way round, so both parts are
        // summed whichever widget is being validated.
        String other = "HOURS".equals(widgetType) ? validationService.getRequest().getParameter("durationMinutes")
                : validationService.getRequest().getParameter("durationHours");
        try {
            // Empty text counts as zero, so a duration given only in hours or only in minutes
            // still adds up.
            int part = StringUtility.isEmptyString(value) ? 0 : Integer.parseInt(value);
            int otherPart = StringUtility.isEmptyString(other) ? 0 : Integer.parseInt(other.trim());
            // For the hours widget with value "2" and durationMinutes "30", the total is 2 * 60 +
            // 30 = 150 minutes; for "168" hours and 1 minute it is 10081, which fails below.
            int minutes = "HOURS".equals(widgetType) ? part * 60 + otherPart : otherPart * 60 + part;
            // Both parts empty or zero gives 0 and fails here.
            if (minutes == 0) {
                return error(errorMsgService, locale, ErrorMessageType.DURATION_IS_ZERO);
            }
            if (minutes > MINUTES_PER_WEEK) {
                return error(errorMsgService, locale, ErrorMessageType.DEVICE_TIMEFRAME_TO_LONG);
            }
        } catch (NumberFormatException e) {
            // A parse failure of either part lands here, and the message always gets this widget's
            // own text as its parameter.
            return error(errorMsgService, locale, ErrorMessageType.INTEGER_FIELD_MAXIMUM, value);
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
        // isAssignableFrom(String.class) is true for String and its supertypes such as Object, so
        // those pass when strict is false, while Integer does not.
        return clazz.isAssignableFrom(String.class) && !strict;
    }
}
