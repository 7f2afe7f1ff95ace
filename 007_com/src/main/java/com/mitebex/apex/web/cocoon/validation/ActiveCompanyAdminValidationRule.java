package com.mitebex.apex.web.cocoon.validation;

import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Locale;

import org.apache.avalon.framework.context.Context;
import org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule;
import org.apache.cocoon.forms.validation.ValidationError;
import org.outerj.expression.ExpressionContext;

/**
 * Rule for an active flag. Turning the flag off fails when the user in the session is the last
 * active company admin.
 */
public class ActiveCompanyAdminValidationRule extends AbstractValidationRule {

    private Context context;

    public ActiveCompanyAdminValidationRule(Context context) {
        this.context = context;
    }

    @Override
    public ValidationError validate(Object object, ExpressionContext context) {
        WebFormValidatorUtility validationService = new WebFormValidatorUtility(this.context);
        ErrorMessageService errorMsgService = validationService.getErrorMessageService();
        // The session "locale" attribute holds the language used to look up the error text.
        Locale locale = new Locale((String) validationService.getSession().getAttribute("locale"));

        // check if we need to disable this company and there are no other active company admins left
        Boolean activeState = (Boolean) object;
        // Only a false value is checked. Switching the flag on always passes.
        if (!activeState) {

            // the user is from their session, NOT the entity being updated
            Object userIdObject = validationService.getSession().getAttribute("userId");
            if (userIdObject == null) {
                // no user in the session, nothing to check
                return null;
            } else if (StringUtility.isEmptyString(String.valueOf(userIdObject))) {
                // empty user id, nothing to check
                return null;
            }
            // String.valueOf lets the session id be stored as either a number or text. A
            // non-numeric id throws NumberFormatException instead of returning a validation error.
            Long userId = Long.valueOf(String.valueOf(userIdObject));
            PersonService personService = validationService.getPersonService();
            boolean isLastActiveAdmin = personService.isLastActiveCompanyAdmin(userId);

            // A fail message configured on the rule takes precedence over the localized default
            // text.
            if (isLastActiveAdmin) {
                // disabling this company would leave no active admin users
                return hasFailMessage() ? this.getFailMessage()
                                        : new ValidationError(
                                            errorMsgService.getMessage(locale,
                                            ErrorMessageType.ACTIVE_COMPANY_ADMIN));
            }
        }

        // all ok
        return null;
    }

    /**
     * Support is claimed only for non-strict checks on types that String can be assigned to.
     */
    public boolean supportsType(Class clazz, boolean strict) {
        if (clazz.isAssignableFrom(String.class) && !strict) {
            return true;
        } else {
            return false;
        }
    }

}
