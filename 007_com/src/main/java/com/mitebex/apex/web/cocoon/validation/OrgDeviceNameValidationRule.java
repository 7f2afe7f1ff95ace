/*
 * Checks that a device name is not already used by the company for the device type named in the
 * request parameter "deviceType". When that parameter is absent, the value passes without any
 * lookup. A clash yields ORG_DEVICE_NAME_FIELD_NAME with the label as the message argument, unless
 * a fail message is configured.
 */
package com.mitebex.apex.web.cocoon.validation;

import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

import java.util.Locale;

import org.apache.avalon.framework.context.Context;
import org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule;
import org.apache.cocoon.forms.validation.ValidationError;
import org.outerj.expression.ExpressionContext;

/**
 * Fails when the entered device name is already a device name of the company for the same
 * device type (the request parameter "deviceType", a DeviceType name).
 */
public class OrgDeviceNameValidationRule extends AbstractValidationRule {

    private Context context;
    /**
     * Field name passed as the message argument; it stays null unless setLabel is called.
     */
    private String label;

    public OrgDeviceNameValidationRule(Context context) {
        this.context = context;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public ValidationError validate(Object object, ExpressionContext expContext) {
        WebFormValidatorUtility validationService = new WebFormValidatorUtility(this.context);
        ErrorMessageService errorMsgService = validationService.getErrorMessageService();
        // The "locale" session attribute must be set, since new Locale throws NullPointerException
        // on null.
        Locale locale = new Locale((String) validationService.getSession().getAttribute("locale"));
        String name = ((String) object).trim();
        // Unlike the other rules, this one reads a request parameter rather than a session
        // attribute.
        String type = validationService.getRequest().getParameter("deviceType");
        // A missing device type means there is nothing to compare against, so the value passes.
        if (type == null) {
            return null;
        }
        Organization company = validationService.getCompany();
        // Upper-casing lets a lowercase parameter map onto the enum constant. A value naming no
        // DeviceType makes valueOf throw IllegalArgumentException, which is not caught here.
        DeviceType deviceType = DeviceType.valueOf(type.toUpperCase());
        // The company must be non-null, because its id is dereferenced.
        if (validationService.getOrganizationService().checkIfOrgDeviceNameNameExists(name, deviceType, company.getId())) {
            return error(errorMsgService, locale, ErrorMessageType.ORG_DEVICE_NAME_FIELD_NAME, label);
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
