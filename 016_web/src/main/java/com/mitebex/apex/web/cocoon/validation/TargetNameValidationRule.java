package com.mitebex.apex.web.cocoon.validation;

import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.view.AccessService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Locale;

import org.apache.avalon.framework.context.Context;
import org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule;
import org.apache.cocoon.forms.validation.ValidationError;
import org.hibernate.ObjectNotFoundException;
import org.outerj.expression.Expression;
import org.outerj.expression.ExpressionContext;

/**
 * This rule is a class level validation that will check that a target name is unique within a
 * company for the given recipient id.
 * 
 */
public class TargetNameValidationRule extends AbstractValidationRule {

    /**
     * Cocoon context
     */
    private Context context;

    /**
     * Expression that references the recipient id.
     */
    private Expression recipientIdExpr;

    /**
     * Expression that references the company id.
     */
    private Expression companyIdExpr;

    /**
     * Expression for the group name
     */
    private Expression groupTargetNameExpr;

    /**
     * targetType
     */
    private String targetType;

    /**
     * Label for the corresponding field
     */
    private String label;

    /**
     * Constructor.
     * @param context Cocoon context
     * @param recipientIdExpr Recipient ID expression
     * @param companyIdExpr Company ID expression
     * @param groupTargetNameExpr Group target name expression
     */
    public TargetNameValidationRule(Context context, Expression recipientIdExpr,
            Expression companyIdExpr, Expression groupTargetNameExpr) {

        this.context = context;
        this.recipientIdExpr = recipientIdExpr;
        this.companyIdExpr = companyIdExpr;
        this.groupTargetNameExpr = groupTargetNameExpr;
    }

    /**
     * Sets the targetIdType.
     * @param targetType Target type, such as GROUP, DEVICE or TEAM
     */
    public void setTargetIdType(String targetType) {
        this.targetType = targetType;
    }

    /**
     * Sets the label.
     * @param label Label
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * @see org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule
     */
    public ValidationError validate(Object value, ExpressionContext expressionContext) {
        ValidationError validationError = null;
        try {
            WebFormValidatorUtility validationService = new WebFormValidatorUtility(context);
            ErrorMessageService errorMsgService = validationService.getErrorMessageService();
            // The message locale comes from the session attribute "locale" as a String.
            Locale locale = new Locale((String) validationService.getSession().getAttribute("locale"));

            String targetName = (String) value;
            // An empty company id falls back to the company held by the validator utility.
            String companyId = "";
            Organization company = null;
            OrganizationService orgService = validationService.getOrganizationService();

            // retrieve the company id
            if (companyIdExpr != null) {
                companyId = companyIdExpr.evaluate(expressionContext).toString();
            }

            // Validation is skipped with no error when the request attribute "validateTargetName"
            // is Boolean false. The company id expression has already been evaluated before this
            // check.
            if (!doValidation(validationService)) {
                return validationError;
            }

            // retrieve company if we are in a company context
            if (!StringUtility.isEmptyString(companyId)) {
                company = orgService.getOrganization(Long.valueOf(companyId));
            } else {
                company = validationService.getCompany();
            }

            // With no company found, throwIfNull throws ObjectNotFoundException carrying the
            // session "companyId", and the outer catch turns it into a literal error message.
            if (company == null) {
                companyId = (String) validationService.getSession().getAttribute("companyId");
                ObjectNotFoundException.throwIfNull(company, Long.valueOf(companyId), Organization.class
                        .toString());
            }
            
            AccessService accessService = validationService.getAccessService();
            // Unlike the other expressions, recipientIdExpr is required and is not null-checked.
            String recipientIdString = recipientIdExpr.evaluate(expressionContext).toString();

            // group target name, used to build team target names
            String groupTargetName = "";
            if (this.groupTargetNameExpr != null) {
                groupTargetName = groupTargetNameExpr.evaluate(expressionContext).toString();
            }

            // On groups we do not need to validate against the recipient ids
            if (this.targetType.equals("GROUP")) {
                // Group names are checked by the access service with the recipient id as a raw
                // string, before any numeric parse. The result is returned without the recipient
                // comparison below.
                if (accessService.isGroupTargetNameInUse(
                        company, 
                        targetName, 
                        recipientIdString)) {
                    
                    validationError = hasFailMessage() ? getFailMessage() : 
                        new ValidationError(errorMsgService.getMessage(
                                locale, 
                                ErrorMessageType.FUNCTION_FIELD_NAME, label));
                    
                } else {
                    validationError = null;
                }
                return validationError;
            }

            // A non-numeric recipient id throws NumberFormatException, which the outer catch
            // reports as an error.
            Long recipientId = Long.parseLong(recipientIdString);
            Recipient recipIdRecipient = null;
            // With an id of 0 there is no recipient to match, so any recipient already holding the
            // name counts as a conflict.
            if (recipientId.longValue() == 0) {
                // null recipient, should not be an issue
                recipIdRecipient = null;
            } else {
                // look up the recipient with the given id
                recipIdRecipient = accessService.getRecipient(recipientId);
            }

            Recipient targetNameRecipient = null;
            try {
                // DEVICE and TEAM use their own lookups, and any other type, including an empty
                // string, uses the generic recipient lookup.
                if (this.targetType.equals("DEVICE")) {
                    targetNameRecipient = accessService
                            .getRecipientDeviceByTargetName(company, targetName);
                } else if (this.targetType.equals("TEAM")) {
                    // team target names are prefixed with the group target name
                    String targetNameString = getTargetTeamName(
                            groupTargetName, 
                            targetName);
                    
                    // Team names are looked up in their combined "group|team" form built by
                    // getTargetTeamName.
                    targetNameRecipient = accessService
                            .getGroupTeamRecipientByTargetName(company, targetNameString);

                } else {
                    targetNameRecipient = accessService
                            .getRecipientByTargetName(company, targetName);
                }

            } catch (TelviRoInvalidDataException apide) {
                // an invalid target name must be changed before continuing
                validationError = hasFailMessage() ? getFailMessage() :
                    new ValidationError(errorMsgService.getMessage(
                            locale, ErrorMessageType.FUNCTION_FIELD_NAME, label));
                // An invalid name fails here without reaching the recipient comparison below.
                return validationError;

            } catch (TelviRoNotFoundException e) {
                // no recipient uses this target name
                validationError = null;
                return validationError;
            }

            // An empty targetType is accepted whatever the lookup found.
            if (StringUtility.isEmptyString(this.targetType)) {
                validationError = null;
            } else if (targetNameRecipient == null) {
                // cant find the targetName, must be available
                validationError = null;
            } else if (recipIdRecipient != null && recipIdRecipient.equals(targetNameRecipient)) {
                // they are the same recipient so this is ok
                validationError = null;
            } else {

                // The name is held by a different recipient, or by any recipient when the edited
                // one has id 0.
                validationError = hasFailMessage() ? getFailMessage() :
                    new ValidationError(errorMsgService.getMessage(
                            locale, ErrorMessageType.FUNCTION_FIELD_NAME, label));
            }

        } catch (Exception e) {
            // A message starting with "Unknown variable" leaves the name valid, and any other
            // message becomes literal, non-i18n error text.
            if (!e.getMessage().startsWith("Unknown variable")) {
                validationError = new ValidationError(e.getMessage(), false);
            }

        }
        return validationError;
    }

    /**
     * Gets the combined version of a target team name
     * @param groupName Group name
     * @param teamName Team name
     * @return Target team name
     */
    private String getTargetTeamName(String groupName, String teamName) {
        if (!StringUtility.isEmptyString(groupName)) {
            // Group "Ops" and team "Night" give "Ops|Night", and an empty group name leaves the
            // team name unchanged.
            return new StringBuilder(groupName).append("|").append(teamName).toString();
        }

        return teamName;
    }

    /**
     * Checks whether validation should be done or not.
     * @return This will return true if a validate target flag is not specified, else it will return
     * based on the flag set on the request.
     */
    public boolean doValidation(WebFormValidatorUtility validationService) {

        // The attribute must be a Boolean or absent, since any other type throws
        // ClassCastException, which reaches the catch in validate.
        Boolean doValidate = (Boolean) validationService.getRequest().getAttribute("validateTargetName");
        if (doValidate == null) {
            // if not set then we will do validation as default behaviour.
        } else if (doValidate == false) {
            return false;
        }
        return true;
    }

    /**
     * Implement the supportsType method to require the type be a String
     * @see org.apache.cocoon.forms.validation.ValidationRule#supportsType(java.lang.Class, boolean)
     */
    public boolean supportsType(Class clazz, boolean arrayType) {
        // This accepts String and its supertypes, but never arrays.
        if (clazz.isAssignableFrom(String.class) && !arrayType) {
            return true;
        } else {
            return false;
        }
    }
}
