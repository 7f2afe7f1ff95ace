package com.mitebex.apex.web.cocoon.validation;

import com.mitebex.apex.services.view.OrganizationService;

import org.apache.avalon.framework.context.Context;
import org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule;
import org.apache.cocoon.forms.validation.ValidationError;
import org.outerj.expression.Expression;
import org.outerj.expression.ExpressionContext;
import org.outerj.expression.ExpressionException;

/**
 * This Class is being used to check that an LDAP server still in use by users is not deleted.
 */
@SuppressWarnings("restriction")
public class DeleteLDAPValidationRule extends AbstractValidationRule {

    private Context context;

    /** the company id expression */
    private Expression companyIdExpr;

    /** the LDAP server id expression */
    private Expression ldapServerIdExpr;
    
    /** the if expression */
    private Expression ifExpr;
        
    /**
     * Constructor for the rule
     * 
     * @param context
     *            the context
     * @param companyIdExpr
     *            the company Id expression
     * @param ldapServerIdExpr
     *            the LDAP server id expression
     * @param ifExpr
     *            the if expression
     */
    public DeleteLDAPValidationRule(Context context, Expression companyIdExpr,
        Expression ldapServerIdExpr, Expression ifExpr) {
        this.context = context;
        this.companyIdExpr = companyIdExpr;
        this.ldapServerIdExpr = ldapServerIdExpr;
        this.ifExpr = ifExpr;
    }

    /**
     * @return null if the LDAP server has no users, or a ValidationError otherwise
     * 
     * @see org.apache.cocoon.forms.validation.ValidationRule#validate(java.lang.Object,
     *      org.outerj.expression.ExpressionContext)
     */
    @Override
    public ValidationError validate(Object value, ExpressionContext expressionContext) {
        // Created outside the try, so a failure here reaches the caller.
        WebFormValidatorUtility validationService = new WebFormValidatorUtility(this.context);
        try {

            // When the condition is false, no ids are read and the service is not called.
            boolean ifExpreValue = (Boolean) this.ifExpr.evaluate(expressionContext);
            if (!ifExpreValue) {
                return null;
            }
            // Both ids go through toString and then Long.parseLong. A NumberFormatException is not
            // an ExpressionException, so it is not caught below.
            Long companyId = Long.parseLong(this.companyIdExpr.evaluate(expressionContext).toString());
            Long ldapId = Long.parseLong(this.ldapServerIdExpr.evaluate(expressionContext).toString());

            OrganizationService orgService = validationService.getOrganizationService();
            boolean hasLDAPUsers = orgService.hasLDAPUsers(companyId, ldapId);

            if (!hasLDAPUsers) {
                return null;
            }
            // The server still has users for this company, so the delete is refused.
            return (this.hasFailMessage()) ? this.getFailMessage() : new ValidationError("ldap.error.in.use");
        } catch (ExpressionException e) {
            if (!e.getMessage().startsWith("Unknown variable")) {
                return new ValidationError(e.getMessage(), false);
            } else {
                return null;
            }
        }
    }

    /**
     * @see org.apache.cocoon.forms.validation.ValidationRule#supportsType(java.lang.Class,
     *      boolean)
     */
    public boolean supportsType(Class clazz, boolean arrayType) {
        // Only Boolean widgets are accepted. The value itself is not read.
        if (clazz.isAssignableFrom(Boolean.class) && !arrayType) {
            return true;
        }
        return false;
    }

}
