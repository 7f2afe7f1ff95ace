/*
 * Checks that an LDAP host and its port are given together on a form. The widget type, set after
 * construction, picks which paired request parameter to read, and the validated value itself is
 * never inspected. Each call builds a WebFormValidatorUtility from the stored context to reach the
 * current request.
 */
package com.mitebex.apex.web.cocoon.validation;

import com.mitebex.foundation.utility.StringUtility;

import org.apache.avalon.framework.context.Context;
import org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule;
import org.apache.cocoon.forms.util.I18nMessage;
import org.apache.cocoon.forms.validation.ValidationError;
import org.outerj.expression.ExpressionContext;

public class LDAPValidationRule extends AbstractValidationRule {

    /**
     * Expected to be PRIMARY_HOST, PRIMARY_PORT, SECONDARY_HOST or SECONDARY_PORT; an empty or
     * unmatched value makes validate return null.
     */
    private String widgetType;
    private Context context;

    public LDAPValidationRule(Context context) {
		this.context = context;
	}

    /**
     * Chooses which counterpart request parameter validate reads.
     */
    public void setWidgetType(String widgetType) {
        this.widgetType = widgetType;
    }
    
	@Override
	public ValidationError validate(Object value, ExpressionContext expressionContext) {
    	WebFormValidatorUtility validationService = new WebFormValidatorUtility(this.context);
		
		I18nMessage hostErrorMsg = null;
		I18nMessage portErrorMsg = null;
		String widgetValue = null;
		if(!StringUtility.isEmptyString(widgetType)){
		    // A host widget is checked by reading its port parameter: with PRIMARY_HOST and an
		    // empty primaryPort, the error is the host-required message with the argument
		    // "Primary".
		    if(widgetType.equals("PRIMARY_HOST")){
	            widgetValue = validationService.getRequest().getParameter("primaryPort");
	            if(StringUtility.isEmptyString(widgetValue)){
	                hostErrorMsg = new I18nMessage("ldap.error.host.required", new String[]{"Primary"});
	                // In every branch, a configured fail message takes the place of the built-in
	                // one.
	                return hasFailMessage()?getFailMessage():new ValidationError(hostErrorMsg);
	            }
	                
	        } else if(widgetType.equals("PRIMARY_PORT")){
	            // The port widget mirrors the host case, reading primaryHost and raising the
	            // port-required message.
	            widgetValue = validationService.getRequest().getParameter("primaryHost");
	            if(StringUtility.isEmptyString(widgetValue)){
	                portErrorMsg = new I18nMessage("ldap.error.port.required", new String[]{"Primary"});
	                return hasFailMessage()?getFailMessage():new ValidationError(portErrorMsg);
	            }
	        } else if(widgetType.equals("SECONDARY_HOST")){
	            // The secondary widgets repeat the same pairing with the secondary parameters and
	            // the "Secondary" argument.
	            widgetValue = validationService.getRequest().getParameter("secondaryPort");
	            if(StringUtility.isEmptyString(widgetValue)){
	                hostErrorMsg = new I18nMessage("ldap.error.host.required", new String[]{"Secondary"});
	                return hasFailMessage()?getFailMessage():new ValidationError(hostErrorMsg);
	            }
	        } else if(widgetType.equals("SECONDARY_PORT")){
	            widgetValue = validationService.getRequest().getParameter("secondaryHost");
	            if(StringUtility.isEmptyString(widgetValue)){
	                portErrorMsg = new I18nMessage("ldap.error.port.required", new String[]{"Secondary" });
	                return hasFailMessage()?getFailMessage():new ValidationError(portErrorMsg);
	            }
	        }
	    }
	    // Reached when the counterpart parameter has a value or when no branch matches the widget
	    // type.
	    return null;
	}

    @SuppressWarnings("unchecked")
	public boolean supportsType(Class clazz, boolean arrayType) {
        return(clazz.isAssignableFrom(String.class) && !arrayType)? true:false;
    }
}
