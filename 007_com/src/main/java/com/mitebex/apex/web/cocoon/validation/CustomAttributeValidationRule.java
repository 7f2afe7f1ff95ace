/*
 * Rejects a custom attribute category name that CustomService reports as taken, scoped by the
 * "companyId" and "categoryId" session values. The error text is the localized
 * CUSTOM_ATTRIBUTE_FIELD_CATEGORY_NAME message with the label as its argument, unless a fail
 * message was configured.
 */
package com.mitebex.apex.web.cocoon.validation;

import com.mitebex.apex.services.view.CustomService;
import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

import java.util.Locale;

import org.apache.avalon.framework.context.Context;
import org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule;
import org.apache.cocoon.forms.validation.ValidationError;
import org.outerj.expression.ExpressionContext;

public class CustomAttributeValidationRule extends AbstractValidationRule {

    private Context context;
    private String label;

    public CustomAttributeValidationRule(Context context) {
        this.context = context;
    }

    /**
     * Sets the text passed into the error message; if this is never called, null is passed.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public ValidationError validate(Object object, ExpressionContext context) {
        WebFormValidatorUtility validationService = new WebFormValidatorUtility(this.context);
        ErrorMessageService errorMsgService = validationService.getErrorMessageService();
        Locale locale = new Locale((String) validationService.getSession().getAttribute("locale"));

        // check if the category name is already taken
        String categoryName = (String) object;
        // Both ids are read fresh from the session on each call, so they reflect whatever the
        // session holds at validation time.
        Long companyId = validationService.getLongFromSessionAttribute("companyId");
        Long categoryId = validationService.getLongFromSessionAttribute("categoryId");

        CustomService customService = validationService.getCustomService();
        // The argument order is name, category id, company id, which differs from the order the
        // ids are read above.
        boolean nameExists = customService.checkIfCustomAttributeCategoryNameExists(categoryName, categoryId, companyId);

        if (nameExists) {
            return hasFailMessage() ? this.getFailMessage()
                                    : new ValidationError(
                                        errorMsgService.getMessage(
                                            locale, ErrorMessageType.CUSTOM_ATTRIBUTE_FIELD_CATEGORY_NAME, this.label));
        }

        // all ok
        return null;
    }

    /**
     * True only when strict is false and String is assignable to clazz.
     */
    public boolean supportsType(Class clazz, boolean strict) {
        if (clazz.isAssignableFrom(String.class) && !strict) {
            return true;
        } else {
            return false;
        }
    }

}
