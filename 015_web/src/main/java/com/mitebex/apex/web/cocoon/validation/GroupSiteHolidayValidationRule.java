/*
 * Blocks a recipient choice that resolves to a group that already has holiday schedules. The
 * selected value is parsed as a long id: positive ids pass unchecked, while zero or negative ids
 * trigger evaluating recipientIdExpr for the group id, which
 * GroupService.checkIfHolidaySchedulesExists then tests. The session locale picks the language of
 * the ErrorMessageService message unless a fail message is configured. Any exception becomes a
 * plain-text error except an unknown-variable error, which lets the field pass.
 */
package com.mitebex.apex.web.cocoon.validation;

import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

import java.util.Locale;

import org.apache.avalon.framework.context.Context;
import org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule;
import org.apache.cocoon.forms.validation.ValidationError;
import org.outerj.expression.Expression;
import org.outerj.expression.ExpressionContext;

/**
 * Cocoon Validation Rule for the Group-Site field to validate or not, that no
 * holiday schedules already exist for the selected group.
 * 
 * <p>
 * GroupSite widget is not supporting the advanced validation rules i.e., you
 * can't provide the validation details in the xml file,instead have to provide
 * that in a java file. If any new rules to be imposed on the GroupSite,
 * need to be done via WebForms.xml. This new rule should be derived from one of
 * the data type classes like AbstractValidationRule. AbstractValidationRule
 * has suporting to validate single entry and arrays.
 * </p>
 * 
 * 
 */
public class GroupSiteHolidayValidationRule extends AbstractValidationRule {
    private Context context;
    
    /**
     * Evaluated only for non-positive recipient values; its result is turned into text with
     * toString and parsed as a long group id.
     */
    private Expression recipientIdExpr;
    
    /**
     * Constructor, stores the context and the recipient expression.
     * 
     * @param context
     *            Spring context
     * @param recipientIdEx Recipient expression.
     */
    public GroupSiteHolidayValidationRule(Context context,
            Expression recipientIdEx) {
        this.context = context;
        this.recipientIdExpr = recipientIdEx;
    }
    
    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public ValidationError validate(Object recipientValue,
            ExpressionContext expreContext) {
        try {
            /* extract the required utils from the spring context */
            WebFormValidatorUtility validationService =
                    new WebFormValidatorUtility(this.context);
            ErrorMessageService errorMsgService =
                    validationService.getErrorMessageService();
            
            Locale locale =
                    new Locale((String) validationService.getSession()
                            .getAttribute("locale"));
            
            // Long.valueOf throws NumberFormatException on a null, empty or non-numeric value; the
            // catch below turns that into a validation error carrying the exception message.
            Long recipientId = Long.valueOf((String) recipientValue);
            
            // recipientId cannot be null after valueOf, so only its sign matters: "0" or "-1"
            // leads to the group lookup, while "42" passes straight through.
            if (recipientId != null && recipientId <= 0) {
                Object groupObj = recipientIdExpr.evaluate(expreContext);
                // A null expression result throws NullPointerException here, and the catch then
                // reports it with toString because its message is null.
                String groupIdStr = groupObj.toString();
                recipientId = Long.valueOf(groupIdStr);
                GroupService groupService = validationService.getGroupService();
                if (groupService.checkIfHolidaySchedulesExists(recipientId)) {
                    // A configured fail message takes priority over the localized group-holiday
                    // text.
                    return hasFailMessage() ? getFailMessage()
                            : new ValidationError(errorMsgService.getMessage(locale,
				        ErrorMessageType.GROUP_SITE_HOILDAY_EXISTS));
                }
            }
        } catch (Exception ex) {
            // Exceptions such as NullPointerException may carry no message, so toString is used to
            // keep the prefix test below from failing on null.
            String exMsg = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            // Errors for variables missing from the form context are dropped and the field passes.
            if (!exMsg.startsWith("Unknown variable")) {
                return new ValidationError(exMsg, false);
            }
        }
        return null;
    }
    
    /**
     * Method to identify on what kind of type this rule allows
     * 
     * {@inheritDoc}
     * @param c : Class which this dataType applies to.
     * @param arrayAllowed : whether the type is an array type.
     */
    @Override
    public boolean supportsType(Class c, boolean arrayAllowed) {
        // Accepts String and its supertypes only when no array is requested.
        if (c.isAssignableFrom(String.class) && !arrayAllowed) {
            return true;
        }
        return false;
    }
}
