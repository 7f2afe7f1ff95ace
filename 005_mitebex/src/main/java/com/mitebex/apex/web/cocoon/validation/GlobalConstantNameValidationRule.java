/*
 * Rejects a form value that names a global constant already in use, unless the service reports
 * that name together with the current constant id. It uppercases the value, reads the id from the
 * constant id expression and queries the global constants service, first with name and id, then
 * with the name alone. Failures become non-translated errors, except those whose message starts
 * with "Unknown variable", which pass.
 */
package com.mitebex.apex.web.cocoon.validation;

import com.mitebex.apex.services.view.GlobalConstantsService;

import org.apache.avalon.framework.context.Context;
import org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule;
import org.apache.cocoon.forms.validation.ValidationError;
import org.outerj.expression.Expression;
import org.outerj.expression.ExpressionContext;

/**
 * This Class is being used to validate that global constant names are unique.
 */
@SuppressWarnings("restriction")
public class GlobalConstantNameValidationRule extends AbstractValidationRule {

	private Context context;

    /** the constant id expression */
    private Expression constantIdExpr;

    /**
     * Constructor for the rule
     * 
     * @param context
     *            the context
     * @param constantIdExpr
     *            the constant id expression
     */
    public GlobalConstantNameValidationRule(Context context, Expression constantIdExpr) {
        this.context = context;
        this.constantIdExpr = constantIdExpr;
    }

    /**
     * @return null if the constant name is unique, or a ValidationError otherwise
     * 
     * @see org.apache.cocoon.forms.validation.ValidationRule#validate(java.lang.Object,
     *      org.outerj.expression.ExpressionContext)
     */
    @Override
    public ValidationError validate(Object value, ExpressionContext expressionContext) {
        try {
            WebFormValidatorUtility validationService = new WebFormValidatorUtility(this.context);
            // A value that is not a String throws ClassCastException, which the catch below turns
            // into an error; uppercasing makes "pi" and "PI" the same name for both lookups.
            String name = ((String) value).toUpperCase();
            GlobalConstantsService globalConstantService = validationService
                .getGlobalConstantService();
            // Text that is not a whole number throws NumberFormatException and is reported through
            // the catch below.
            long contantsId = Long.parseLong(this.constantIdExpr.evaluate(expressionContext).toString());
            boolean isUpdateAnExisting = globalConstantService.checkIfConstantNameExists(name,
                contantsId);
            // An id of 0 never takes this shortcut, so such a value always faces the name-only
            // check; for example, id 7 with a true first lookup passes at once.
            if ((contantsId != 0) && (isUpdateAnExisting)) {
                return null;
            } else if (globalConstantService.checkIfConstantNameExists(name)) {
                return (this.hasFailMessage()) ? this.getFailMessage(): new ValidationError("admin.global.constant.nonunique");
            } else {
                return null;
            }
        } catch (Exception e) {
            // Catches every exception, so service and parsing failures also end here.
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
        // Only single String values are accepted.
        if (clazz.isAssignableFrom(String.class) && !arrayType) {
            return true;
        }
        return false;
    }

}
