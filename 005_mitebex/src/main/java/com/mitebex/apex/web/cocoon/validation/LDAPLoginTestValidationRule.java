package com.mitebex.apex.web.cocoon.validation;

import com.mitebex.apex.model.location.OrgLDAPImpl;
import com.mitebex.apex.services.view.OrganizationService;

import org.apache.avalon.framework.context.Context;
import org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule;
import org.apache.cocoon.forms.validation.ValidationError;
import org.outerj.expression.Expression;
import org.outerj.expression.ExpressionContext;
import org.outerj.expression.ExpressionException;

/**
 * LDAP Login Test creates the validation class which is ties to the properties
 * of company, server, loginid and password.
 */
public class LDAPLoginTestValidationRule extends AbstractValidationRule {

    private Context context;
    private Expression companyIdExpr;
    private Expression loginIdExpr;
    private Expression ldapServerIdExpr;

    public LDAPLoginTestValidationRule(Context context, Expression companyIdExpr,Expression ldapServerIdExpr, Expression loginIdExpr) {
		this.context = context;
		this.companyIdExpr = companyIdExpr;
		this.ldapServerIdExpr = ldapServerIdExpr;
		this.loginIdExpr = loginIdExpr;
	}

	/**
	 * The field value is the password. The rule passes only when the company's LDAP server accepts
	 * the login id with this password.
	 */
	@Override
    public ValidationError validate(Object value, ExpressionContext expressionContext) {
    	WebFormValidatorUtility validationService = new WebFormValidatorUtility(this.context);
    	String password = (String) value;

        try {
            // The ids are read through toString, so any expression result whose text is a whole
            // number works.
            Long companyId = Long.parseLong(this.companyIdExpr.evaluate(expressionContext).toString());
            Long ldapServerId = Long.parseLong(this.ldapServerIdExpr.evaluate(expressionContext).toString());
            String loginId = this.loginIdExpr.evaluate(expressionContext).toString();

            OrganizationService organizationService = validationService.getOrganizationService();

            // The server is looked up within the company's organization. The organization name
            // taken from that server goes into the login check.
            OrgLDAPImpl ldapServer = (OrgLDAPImpl) organizationService.getOrgLDAP(organizationService.getOrganization(companyId), ldapServerId);

            boolean valid = ldapServer.validateLDAP(ldapServer.getOrganization().getName(), loginId, password);

            if (valid)
            	return null;
            else 
            	return hasFailMessage()?getFailMessage():new ValidationError("ldap.error.authentication.failed");
        }
        catch(ExpressionException e) {
        	// because multiple of these fields will trigger the validation rule more than once, and some of those times
        	// the other fields won't be set, so do nothing for "not valid" rule trigerring in this case
        	if (e.getMessage().startsWith("Unknown variable")) {
        		return null;
        	} else {
	            // Other expression failures show their raw text. The false flag marks that text as
	            // not an i18n key.
	            return new ValidationError(e.getMessage(), false); 
        	}
        }
    }


    /**
     * Accepts String or any supertype of it, but never an array type.
     */
    @SuppressWarnings("unchecked")
	public boolean supportsType(Class clazz, boolean arrayType) {
        return (clazz.isAssignableFrom(String.class) && !arrayType)? true:false;
    }
}
