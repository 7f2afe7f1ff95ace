package com.mitebex.apex.web.cocoon.validation;

import com.mitebex.apex.services.view.OrganizationService;

import org.apache.avalon.framework.context.Context;
import org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule;
import org.apache.cocoon.forms.validation.ValidationError;
import org.outerj.expression.Expression;
import org.outerj.expression.ExpressionContext;
import org.outerj.expression.ExpressionException;

/**
 *This class validates that the name given to an LDAP server is unique within the company.
 */
public class LDAPNameValidationRule extends AbstractValidationRule {

    private Context context;
    private Expression companyIdExpr;
    private Expression ldapServerIdExpr;

    /**
     * Creates the rule with the context and the company and ldap server id expressions
     * @param context
     * @param companyIdExpr
     * @param ldapServerIdExpr
     */
    public LDAPNameValidationRule(Context context, Expression companyIdExpr,Expression ldapServerIdExpr) {
		this.context = context;
		this.companyIdExpr = companyIdExpr;
		this.ldapServerIdExpr = ldapServerIdExpr;
	}

	/**
	 * Fails when the company already has an LDAP name matching this one. The server id is passed
	 * along with the company id and the name.
	 */
	@Override
    public ValidationError validate(Object value, ExpressionContext expressionContext) {
    	WebFormValidatorUtility validationService = new WebFormValidatorUtility(this.context);
    	String name = (String) value;

        try {
            // The ids are read through toString, so any expression result whose text is a whole
            // number works.
            Long companyId = Long.parseLong(this.companyIdExpr.evaluate(expressionContext).toString());
            Long ldapServerId = Long.parseLong(this.ldapServerIdExpr.evaluate(expressionContext).toString());

            OrganizationService organizationService = validationService.getOrganizationService();
            boolean duplicateName = organizationService.checkIfLDAPNameExists(companyId, name, ldapServerId);

            if (!duplicateName)
            	return null;
            else 
            	return hasFailMessage()?getFailMessage():new ValidationError("ldap.error.name.nonunique");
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
        return(clazz.isAssignableFrom(String.class) && !arrayType)? true:false;
    }
}
