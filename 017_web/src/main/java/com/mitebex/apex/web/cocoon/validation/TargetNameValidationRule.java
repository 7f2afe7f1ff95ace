/*
 * A Cocoon form validation rule that fails when a target name is already used by a different
 * group, device, team or recipient in a company. validate resolves the company from an expression
 * or the session and reads the edited recipient's id and an optional group name from expressions.
 * For GROUP it asks the access service whether the name is in use; otherwise it looks up whoever
 * holds the name and passes only if nobody does or it is the recipient being edited. A request
 * attribute can switch the check off.
 */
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

/*******************************************************************************
 * Validates the uniqueness of the target name, whether for group or recipient.
 * If the name is not unique, a FUNCTION_FIELD_NAME validation error is returned.
 * The error message raised is based on the fail-message entered with the
 * validation rule declaration in the view XML (if no fail message is defined,
 * the error message type used is: FUNCTION_FIELD_NAME).
 ******************************************************************************/
public class TargetNameValidationRule extends AbstractValidationRule {
	
	private String targetType;	// "DEVICE", "TEAM", "GROUP"; any other value looks up a recipient
	private String label;
	
	private Context context;
	/**
	 * Evaluated on each call against the form's expression context; companyIdExpr and
	 * groupTargetNameExpr may be null, but recipientIdExpr is always evaluated for enabled checks.
	 */
	private Expression recipientIdExpr;
	private Expression companyIdExpr;
	private Expression groupTargetNameExpr;
	
	public TargetNameValidationRule(Context context,
			Expression recipientIdExpr, Expression companyIdExpr, 
			Expression groupTargetNameExpr) {
		this.context = context;
		this.recipientIdExpr = recipientIdExpr;
		this.companyIdExpr = companyIdExpr;
		this.groupTargetNameExpr = groupTargetNameExpr;
	}
	
	public void setTargetIdType(String targetType) {
		this.targetType = targetType;
	}
	
	/**
	 * @param label the name of the field being validated (for the Error Message)
	 */
	public void setLabel(String label) {
		this.label = label;
	}
	
	public ValidationError validate(Object value, ExpressionContext expressionContext) {
		try {
			WebFormValidatorUtility validationService = new WebFormValidatorUtility(this.context);
			ErrorMessageService errorMsgService = validationService.getErrorMessageService();
			Locale locale = new Locale((String)validationService.getSession().getAttribute(
					"locale"));
	
			String targetName = (String) value;

			// An empty id means no company expression, so the company is taken from
			// validationService.getCompany() below.
			String companyIdString = "";
			Organization company = null;
			OrganizationService orgService = validationService.getOrganizationService();
			if(companyIdExpr != null) {
				companyIdString = companyIdExpr.evaluate(expressionContext).toString();
			}
			
			// The switch is checked after the company expression is evaluated but before any
			// lookup, so a disabled check still evaluates that expression.
			if((! doValidation(validationService))) {
				return null;
			}
			
			if(StringUtility.isEmptyString(companyIdString)) {
				company = validationService.getCompany();
			}
			else {
				company = orgService.getOrganization(Long.valueOf(companyIdString));
			}
	
			if(company == null) {
				// Reached only when no company was resolved; the session's companyId is passed to
				// the not-found check.
				String companyId = (String) validationService.getSession().getAttribute(
						"companyId");
				ObjectNotFoundException.throwIfNull(company, Long.valueOf(companyId), 
						Organization.class.toString());
			}
			
			AccessService accessService = validationService.getAccessService();
			
			String recipientIDStr = recipientIdExpr.evaluate(expressionContext).toString();
			String groupName = "";
			if(groupTargetNameExpr != null) {
				groupName = groupTargetNameExpr.evaluate(expressionContext).toString();
			}
			
			// Groups skip the recipient lookup; the raw id string goes to the service so it can
			// tell the edited group from another one.
			if(targetType.equals("GROUP")) {
				if(! accessService.isGroupTargetNameInUse(company, targetName, recipientIDStr)) {
					return null;
				}
				else {
					return this.hasFailMessage() ? this.getFailMessage() : 
						new ValidationError(errorMsgService.getMessage(locale, 
								ErrorMessageType.FUNCTION_FIELD_NAME, this.label));					
				}
			}
			
			// A non-numeric id throws here and ends in the outer catch as an error. Id 0 means
			// nothing is being edited, so any existing holder of the name fails.
			Long recipientID = Long.parseLong(recipientIDStr);
	
			Recipient currentRecipient = null;
			if(recipientID != 0L) {
				currentRecipient = accessService.getRecipient(recipientID);
			}
	
			Recipient recipient = null;
	
			try {
				if(targetType.equals("DEVICE")) {
					recipient = accessService.getRecipientDeviceByTargetName(company, 
							targetName);
				}
				else if(targetType.equals("TEAM")) {
					// With group "Ops" and team "Night" the lookup name is "Ops|Night"; with no
					// group it is just "Night".
					String teamName = this.getTargetTeamName(groupName, targetName);
					recipient = accessService.getGroupTeamRecipientByTargetName(company, 
							teamName);
				}
				else {
					recipient = accessService.getRecipientByTargetName(company, 
							targetName);
				}
			}
			catch(TelviRoInvalidDataException ide) {
				// Invalid data from the lookup is reported the same way as a duplicate name.
				return this.hasFailMessage() ? this.getFailMessage() : 
					new ValidationError(errorMsgService.getMessage(locale, 
							ErrorMessageType.FUNCTION_FIELD_NAME, this.label));
			}
			catch(TelviRoNotFoundException apne) {
				return null;	// recipient target name not found; allow the update
			}
	
			if(!(StringUtility.isEmptyString(targetType))) {
				/*
				 * To reach here, this recipient or device name presently exists in this company
				 */
				if(recipient != null) {
					// The name belongs to the recipient being edited, i.e. its name is unchanged.
					if((currentRecipient != null) && (currentRecipient.equals(recipient))) {
						/*
						 * this is the current name of the existing recipient or device
						 */
						return null;
					}
					else {
						return this.hasFailMessage() ? this.getFailMessage() : 
							new ValidationError(errorMsgService.getMessage(locale, 
									ErrorMessageType.FUNCTION_FIELD_NAME, this.label));
					}
				}
			}
	
			return null;
		}
		catch(Exception exc) {
			// Expression failures whose message starts with "Unknown variable" skip validation;
			// any other exception returns its message as a non-i18n error (second argument false).
			if(! exc.getMessage().startsWith("Unknown variable")) {
				return new ValidationError(exc.getMessage(), false);
			}
			else {
				return null;
			}
		}

	}
	
	/**
	 * Builds the composite team name used for TEAM lookups: group, "|", team.
	 */
	private String getTargetTeamName(String groupName, String teamName) {
		StringBuilder teamCompositeName;
		if(! StringUtility.isEmptyString(groupName)) {
			teamCompositeName = new StringBuilder(groupName);
			teamCompositeName.append("|");
			teamCompositeName.append(teamName);
			return teamCompositeName.toString();
		}
		else {
			return teamName;
		}
	}
	
	public boolean doValidation(WebFormValidatorUtility validationService) {
		// Only an explicit Boolean false in the request attribute disables the check; a missing
		// attribute means validate.
		Boolean validateTargetName = (Boolean)validationService.getRequest().getAttribute(
				"validateTargetName");
		if(validateTargetName != null && (! validateTargetName)) {
			return false;
		}
		else {
			return true;
		}
	}
	
	/**
	 * This rule supports non-array String values.
	 * 
	 * @param clazz
	 * @param arrayType
	 * @return boolean
	 */
	public boolean supportsType(Class clazz, boolean arrayType) {
		// True for String and its supertypes such as Object, as long as the value is not an array.
		if (clazz.isAssignableFrom(String.class) && !arrayType) {
			return true;
		} else {
			return false;
		}
	}
}
