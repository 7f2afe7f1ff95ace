/*
 * Checks an uploaded license file against the groups and users already configured. validate gets
 * the uploaded part through getPart and decodes it with the license service into a map of
 * licenses. When that map needs a multi-company check, it compares each limited group or user
 * license with the current totals from OrgQuotasViewImpl. The first license below its total
 * produces an error, and any exception becomes either no error or a plain-text error.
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

/*
 * LicenseValueUploadValidationRule is the class that validates if 
 * the file in the license file upload widget is valid or not.
 */
public class LicenseValueUploadValidationRule extends AbstractValidationRule {

	private Context context;

	public LicenseValueUploadValidationRule(Context context) {
		this.context = context;	
	}

	@Override
	public ValidationError validate(Object value, ExpressionContext expressionContext){
		try {
			WebFormValidatorUtility validationService = new WebFormValidatorUtility(this.context);
			ErrorMessageService errorMsgService = validationService.getErrorMessageService();
			Locale locale = new Locale((String)validationService.getSession().getAttribute("locale"));
			LicenseService licenseService = validationService.getLicenseService();			
			Upload uploadedLicenseValue = (Upload) value; 


			// If the upload widget already holds its own error, no second error is added.
			if (!uploadedLicenseValue.isValid()){
				ValidationError validationError = uploadedLicenseValue.getValidationError();
				if (validationError != null) {
					return null;	
				}
			}

			// getPart uses the widget value first and falls back to the request entry stored under
			// the widget id.
			Part licenseContent = getPart(uploadedLicenseValue, validationService.getRequest());
			Map licenses = licenseService.decodeLicense(licenseContent.getInputStream());	

			// Licenses that need no multi-company check are accepted without reading the totals.
			if (!licenseService.requiresMultiCompanyCheck(licenses))
				return null;
			OrganizationService organizationService = validationService.getOrganizationService();
			PersonService personService = validationService.getPersonService();
			GroupService groupService = validationService.getGroupService();
			OrgQuotasView orgQuotaViewService = new OrgQuotasViewImpl(organizationService,
					personService,groupService);
			// A total of -1 makes any limited license of that kind fail below.
			int totalGroups = orgQuotaViewService.getTotalGroups();
			int totalUsers = orgQuotaViewService.getTotalUsers();

			if(licenses.isEmpty()) return null;
			else {
				for (Iterator iter = licenses.keySet().iterator(); iter.hasNext();) {
					String key = (String) iter.next();
					License license = (License) licenses.get(key);
					int valueOfLicense = license.getValue();
					// With a group license of 50 and 60 groups configured, 50 < 60 gives the group
					// error; with 60 against 50 the loop moves on. Licenses are checked in the
					// map's key order, and checking stops at the first failure.
					if (license.isOfComponent(LicensedComponent.NUMBER_OF_GROUPS) && !license.isUnlimited() &&
							((totalGroups == -1 || valueOfLicense < totalGroups)))
						return hasFailMessage()?getFailMessage():new ValidationError(errorMsgService.getMessage(locale,ErrorMessageType.LICENSE_GROUPS_LESS_THAN_CONFIGED_QUOTAS_GROUPS));		
					else if (license.isOfComponent(LicensedComponent.NUMBER_OF_USERS) && !license.isUnlimited() && 
							((totalUsers == -1 || valueOfLicense < totalUsers)))
						return hasFailMessage()?getFailMessage():new ValidationError(errorMsgService.getMessage(locale,ErrorMessageType.LICENSE_USERS_LESS_THAN_CONFIGED_QUOTAS_USERS));
				}   	
			}
		} catch (Exception e) {
			// Exceptions whose message begins with "Unknown variable" are ignored. Other messages
			// become an error shown as given, because the false flag marks the text as not an i18n
			// key.
			if (e.getMessage().startsWith("Unknown variable")) {
				return null;
			} else {
				return new ValidationError(e.getMessage(), false); 
			}
		}
		return null;
	}	

	@SuppressWarnings("unchecked")
	public boolean supportsType(Class clazz, boolean arrayType) {
		return (clazz.isAssignableFrom(String.class) && !arrayType)? true:false;
	}

	/**
	 * Returns null when there is neither a widget value nor a Part in the request.
	 */
	private Part getPart(Widget widget, Request request) {
		if (widget.getValue() != null) {
			return (Part) widget.getValue();
		} else {
			Object value = request.get(widget.getId());
			if (value != null && value instanceof Part) {
				return (Part) value;
			}
		}
		return null;
	}

}
