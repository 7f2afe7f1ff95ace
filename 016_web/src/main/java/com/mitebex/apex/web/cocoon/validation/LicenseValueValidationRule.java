/*
 * Decodes a license string entered in a Cocoon form into a License and checks it against
 * organization quotas. For user-count or group-count licenses that are not unlimited, the licensed
 * value is compared with the quota totals read through OrgQuotasViewImpl. A value below the total,
 * or a total of -1, yields an error: the rule's configured fail message if one is set, otherwise a
 * localized message from ErrorMessageService. Services and the session come from a
 * WebFormValidatorUtility built on each call from the stored Cocoon context, and a null result
 * means the value passed.
 */
package com.mitebex.apex.web.cocoon.validation;

import com.mitebex.apex.licensing.License;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.licensing.encryption.LicenseComponentDecoder;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;
import com.mitebex.apex.web.view.OrgQuotasView;
import com.mitebex.apex.web.view.OrgQuotasViewImpl;

import java.util.Locale;

import org.apache.avalon.framework.context.Context;
import org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule;
import org.apache.cocoon.forms.validation.ValidationError;
import org.outerj.expression.ExpressionContext;

/**
 * This rule is a class level validation that will compare the input to the system user or group license, 
 * and the configed maximum users & groups, and validate the input value should be matched 
 * with the max values, if can not validate, it will generate validation error
 *
 */
public class LicenseValueValidationRule extends AbstractValidationRule {

    /**
     * Cocoon context
     */
    private Context context;

    /**
     * Constructor.
     * @param context Cocoon context
     */
    public LicenseValueValidationRule(Context context) {
        // The context is kept so that each validate call can build its own
        // WebFormValidatorUtility.
        this.context = context;
    }

    /**
     * @see org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule
     */
    public ValidationError validate(Object value, ExpressionContext expressionContext) {
        ValidationError validationError = null;
        try {
            WebFormValidatorUtility validationService = new WebFormValidatorUtility(context);
            ErrorMessageService errorMsgService = validationService.getErrorMessageService();
            // The session attribute "locale" holds the language code used to pick the error
            // message text.
            Locale locale = new Locale((String) validationService.getSession().getAttribute("locale"));

            String licenseString = (String) value;
            License license = new LicenseComponentDecoder().decode(licenseString);
            // Licenses for any other component skip every check, so validationError stays null and
            // the value passes.
            if (license.isOfComponent(LicensedComponent.NUMBER_OF_GROUPS) 
                    || license.isOfComponent(LicensedComponent.NUMBER_OF_USERS)) {
                OrganizationService organizationService = validationService.getOrganizationService();
                PersonService personService = validationService.getPersonService();
                GroupService groupService = validationService.getGroupService();
                OrgQuotasView quotas = new OrgQuotasViewImpl(organizationService, personService, groupService);
                // Example: a groups license with value 40 against a total of 50 groups fails
                // because 40 < 50, while a value of 50 or more passes.
                int inputValue = license.getValue();
                int maxGroups = quotas.getTotalGroups();
                int maxUsers = quotas.getTotalUsers();
                // Groups are checked before users, so a license matching both components reports
                // only the groups error.
                if (license.isOfComponent(LicensedComponent.NUMBER_OF_GROUPS) 
                        && !license.isUnlimited() 
                        && (maxGroups == -1 || inputValue < maxGroups)) {
                    
                    validationError = hasFailMessage() ? getFailMessage() : 
                        new ValidationError(errorMsgService.getMessage(
                                locale, ErrorMessageType.LICENSE_GROUPS_LESS_THAN_CONFIGED_QUOTAS_GROUPS));
                    return validationError;
                }
                if (license.isOfComponent(LicensedComponent.NUMBER_OF_USERS) 
                        && !license.isUnlimited() 
                        && (maxUsers == -1 || inputValue < maxUsers)) {
                    
                    validationError = hasFailMessage() ? getFailMessage() : 
                        new ValidationError(errorMsgService.getMessage(
                                locale, ErrorMessageType.LICENSE_USERS_LESS_THAN_CONFIGED_QUOTAS_USERS));
                    return validationError;
                }
            }

        } catch (Exception e) {
            // An exception whose message starts with "Unknown variable" is swallowed and the value
            // passes; any other becomes a non-i18n error carrying its raw message.
            if (!e.getMessage().startsWith("Unknown variable")) {
                validationError = new ValidationError(e.getMessage(), false);
            }
        }
        return validationError;
    }

    /**
     * Implement the supportsType method to require the type be a String
     * @see org.apache.cocoon.forms.validation.ValidationRule#supportsType(java.lang.Class, boolean)
     */
    public boolean supportsType(Class clazz, boolean arrayType) {
        // Accepts only non-array types that a String can be assigned to, such as String or Object.
        if (clazz.isAssignableFrom(String.class) && !arrayType) {
            return true;
        } else {
            return false;
        }
    }
}
