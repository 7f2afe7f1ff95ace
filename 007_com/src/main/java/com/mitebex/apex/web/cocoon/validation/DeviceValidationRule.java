/*
 * Validates a device form field chosen by the widget type, set through setWidgetType; only "NAME"
 * is checked. For a name, the owner is looked up from the session user id, and the device service
 * is asked whether the trimmed value is taken. The call passes the device's current name and the
 * owner's company name and id. A taken name yields the configured fail message or a localized
 * message that includes the label.
 */
package com.mitebex.apex.web.cocoon.validation;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

import java.util.Locale;

import org.apache.avalon.framework.context.Context;
import org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule;
import org.apache.cocoon.forms.validation.ValidationError;
import org.outerj.expression.ExpressionContext;

/**
 * Checks a field of the device form, chosen by the widget type. For "NAME" it fails when the
 * owner already has another device of that name; the owner and the device being edited are read
 * from the session attributes "userId" and "deviceName" (its current name).
 */
public class DeviceValidationRule extends AbstractValidationRule {

    private Context context;
    private String widgetType;
    /**
     * The field's label, passed as the parameter of the duplicate-name message.
     */
    private String label;

    public DeviceValidationRule(Context context) {
        this.context = context;
    }

    public void setWidgetType(String widgetType) {
        this.widgetType = widgetType;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public ValidationError validate(Object object, ExpressionContext expContext) {
        WebFormValidatorUtility validationService = new WebFormValidatorUtility(this.context);
        ErrorMessageService errorMsgService = validationService.getErrorMessageService();
        // The locale is built from the session attribute "locale", used as a language code.
        Locale locale = new Locale((String) validationService.getSession().getAttribute("locale"));
        String value = ((String) object).trim();
        // Only the name widget is checked; any other widget type passes.
        if ("NAME".equals(widgetType)) {
            Long userId = validationService.getLongFromSessionAttribute("userId");
            // Without a user id in the session there is no owner to check against, so the value
            // passes.
            if (userId == null) {
                return null;
            }
            Person owner = validationService.getPersonService().getPerson(userId.longValue());
            // The company name and id for the check both come from the owner's organization.
            Organization company = owner.getOrganization();
            String oldName = (String) validationService.getSession().getAttribute("deviceName");
            // A true answer means the name is taken, so the field fails.
            if (validationService.getDeviceService().checkIfDeviceNameIsTaken(oldName, value, company.getName(), userId.longValue(), company.getId())) {
                // The label fills the message's placeholder, naming the field that failed.
                return error(errorMsgService, locale, ErrorMessageType.DEVICE_NAME_EXISTS, label);
            }
        }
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
