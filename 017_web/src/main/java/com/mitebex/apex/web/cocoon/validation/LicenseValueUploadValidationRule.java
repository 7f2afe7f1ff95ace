/*
 * Checks an uploaded license file against the organization's configured quotas, as a Cocoon Forms
 * validation rule. validate reads the uploaded part and decodes it through the license service. It
 * compares the decoded licenses with quota totals only when the service says a multi-company check
 * is needed. A limited group or user license that falls below the configured total rejects the
 * upload. Service failures become plain-text validation errors, except messages starting with
 * "Unknown variable", which let the upload pass.
 */
package com.mitebex.apex.web.cocoon.validation;

import com.mitebex.apex.licensing.License;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.LicenseService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;
import com.mitebex.apex.web.view.OrgQuotasView;
import com.mitebex.apex.web.view.OrgQuotasViewImpl;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.avalon.framework.context.Context;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule;
import org.apache.cocoon.forms.formmodel.Upload;
import org.apache.cocoon.forms.formmodel.Widget;
import org.apache.cocoon.forms.validation.ValidationError;
import org.apache.cocoon.servlet.multipart.Part;
import org.outerj.expression.ExpressionContext;

public class LicenseValueUploadValidationRule extends AbstractValidationRule
{

	private Context context;
	
	public LicenseValueUploadValidationRule(Context context) 
	{
		this.context = context;
	}
	
	/**
	 * Returns null to accept. Otherwise it returns either the rule's configured fail message or a
	 * localized quota message.
	 */
	public ValidationError validate(Object value, ExpressionContext expressionContext)
	{
		
		try 
		{
			WebFormValidatorUtility validationService = new WebFormValidatorUtility(context);
			ErrorMessageService errorMsgService = validationService.getErrorMessageService();
			// The locale comes from the session attribute "locale", cast to String, and is rebuilt
			// on every validation.
			Locale locale = new Locale((String)validationService.getSession().getAttribute("locale"));
	
			LicenseService licenseService = validationService.getLicenseService();
			
			Upload upload  = (Upload)value;
			
			// An upload that already carries its own validation error is left alone, so that error
			// is not replaced here.
			if (!upload.isValid() && upload.getValidationError() != null) 
			{
				return null;
			} 
			
			// Uses the widget's value first, then the request entry under the widget id.
			Part part =  getPart(upload, validationService.getRequest());
			
			Map decodedLicenses = licenseService.decodeLicense(part.getInputStream());
			
			// When no multi-company check is required, the upload is accepted before any quota is
			// loaded.
			boolean needCheck = licenseService.requiresMultiCompanyCheck(decodedLicenses);
			if(!needCheck)  	return null;
			
			OrganizationService orgService = validationService.getOrganizationService();
			PersonService personService = validationService.getPersonService();
			GroupService groupService = validationService.getGroupService();
			
			OrgQuotasView orgQuota = new OrgQuotasViewImpl(orgService, personService, groupService);

			int maxGroup = orgQuota.getTotalGroups();
			int maxUser = orgQuota.getTotalUsers();
			
			if(decodedLicenses.isEmpty())  return null;
			
			// The loop stops at the first failing license, so map iteration order decides which
			// message appears when both checks fail.
			for(Iterator it=decodedLicenses.keySet().iterator(); it.hasNext();)
			{
				String key = (String)it.next();
				License license = (License)decodedLicenses.get(key);
				int licenseValue = license.getValue();
				
				
				// A total of -1 makes every limited group license fail. Otherwise it fails only
				// when smaller: a license of 10 against a total of 12 fails, while 12 against 12
				// passes.
				if(license.isOfComponent(LicensedComponent.NUMBER_OF_GROUPS) 
					&& !license.isUnlimited() 
					&& (maxGroup == -1 ? true :  licenseValue < maxGroup))
				{
					
					// A fail message configured on the rule takes precedence over the localized
					// one.
					return this.hasFailMessage() ? getFailMessage() :
						new ValidationError(errorMsgService.getMessage(locale, ErrorMessageType.LICENSE_GROUPS_LESS_THAN_CONFIGED_QUOTAS_GROUPS));
				}
				
				// Same test as for groups, applied to user licenses and the user total.
				if(license.isOfComponent(LicensedComponent.NUMBER_OF_USERS) 
						&& !license.isUnlimited() 
						&& (maxUser == -1 ? true : licenseValue < maxUser))
				{
						
					return this.hasFailMessage() ? getFailMessage() :
						new ValidationError(errorMsgService.getMessage(locale, ErrorMessageType.LICENSE_USERS_LESS_THAN_CONFIGED_QUOTAS_USERS));
				}
				
				
			}
			
		} 
		catch (Exception ex) 
		{ 
			// A message starting with "Unknown variable" accepts the value. Any other exception
			// message is returned with i18n off, so it is shown as literal text.
			if (!ex.getMessage().startsWith("Unknown variable"))
			{
				return new ValidationError(ex.getMessage(), false);
			} 
			else
			{
				return null;
			}
		}
		return null;
	}

	/**
	 * Accepts only non-array types to which String is assignable.
	 */
	public boolean supportsType(Class type, boolean array)
	{
		if (type.isAssignableFrom(String.class) && !array)
		{
			return true;
		}
		return false;
	}
	
	 /**
	  * Returns null when neither the widget value nor the request holds a Part.
	  */
	 private Part getPart(Widget widget, Request request) {
	        if (widget.getValue() != null) {
	            return (Part)widget.getValue();
	        }
	        Object obj = request.get(widget.getId());
	        if (obj != null && obj instanceof Part) {
	            return (Part)obj;
	        } else {
	            return null;
	        }
	 }

}
