/*
 * Checks that a company constant's name is unique within its organization. validate upper-cases
 * the entered name and evaluates the two expressions to get the organization id and the constant
 * id. It loads the Organization, then asks CompanyConstantService whether this constant already
 * has the name and whether any constant in the organization uses it. Exceptions become validation
 * errors carrying their message, except "Unknown variable" ones, which let the value pass.
 */
package com.mitebex.apex.web.cocoon.validation;

import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.view.CompanyConstantService;
import com.mitebex.apex.services.view.OrganizationService;

import org.apache.avalon.framework.context.Context;
import org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule;
import org.apache.cocoon.forms.validation.ValidationError;
import org.outerj.expression.Expression;
import org.outerj.expression.ExpressionContext;

public class CompanyConstantValidationRule extends AbstractValidationRule {

	private Context context;
	/**
	 * Evaluated on each call against the form's expression context; the result's toString must
	 * parse as a long.
	 */
	private Expression constantIdExpr;
	private Expression orgIdExpr;

	public CompanyConstantValidationRule(Context context, Expression constantIdExpr, Expression orgIdExpr) {
		super();
		this.context = context;
		this.constantIdExpr = constantIdExpr;
		this.orgIdExpr = orgIdExpr;
	}

	public ValidationError validate(Object value, ExpressionContext expreContext) {
		try {
			WebFormValidatorUtility validationService = new WebFormValidatorUtility(context);
			// The services only ever see the upper-cased name, so "abc" and "ABC" are checked
			// identically.
			String enteredName = ((String)value).toUpperCase();
			OrganizationService orgService = validationService.getOrganizationService();
			CompanyConstantService companyConstantService = validationService.getCompanyConstantService();
			// A non-numeric result throws NumberFormatException, which the catch below returns as
			// an error with its message.
			long orgId = Long.valueOf(orgIdExpr.evaluate(expreContext).toString());
			long constantId = Long.parseLong(constantIdExpr.evaluate(expreContext).toString());
			Organization org = orgService.getOrganization(orgId);
			// With constantId 0 (a new constant) this result is ignored. Example: constant 7
			// keeping its own name passes through the first branch, while a new constant passes
			// only if no constant has the name.
			boolean isUpdateAnExisting = companyConstantService.checkIfConstantExist(enteredName, constantId, org);
			// passes when an existing constant keeps its own name,
			// or when no constant with this name exists in the organization
			if( (constantId != 0L && isUpdateAnExisting)
					|| (!companyConstantService.checkIfConstantExist(enteredName, org)) ) {
				return null;
			} else {
				// A fail message configured on the rule takes priority over the default uniqueness
				// key.
				return this.hasFailMessage() ? getFailMessage() : new ValidationError("admin.company.constant.nonunique");
			}
		} catch (Exception e) {
			// expressions referring to variables that are not present in this form are skipped
			if(!e.getMessage().startsWith("Unknown variable"))
				return new ValidationError(e.getMessage(), false);
			else 
				return null;
		}
	}

	public boolean supportsType(Class type, boolean isList) {
		boolean result = false;
		if(type.isAssignableFrom(String.class) && !isList) {
			result = true;
		} 
		return result;
	}
}
