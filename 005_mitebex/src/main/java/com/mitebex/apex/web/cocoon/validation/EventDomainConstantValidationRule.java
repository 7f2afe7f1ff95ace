package com.mitebex.apex.web.cocoon.validation;

import com.mitebex.apex.services.view.EventDomainConstantService;

import org.apache.avalon.framework.context.Context;
import org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule;
import org.apache.cocoon.forms.validation.ValidationError;
import org.outerj.expression.Expression;
import org.outerj.expression.ExpressionContext;

/**
 * This Class is being used to validate that event domain constant names are unique within a domain.
 */
@SuppressWarnings("restriction")
public class EventDomainConstantValidationRule extends AbstractValidationRule {

	private Context context;

    /** the constant id expression */
    private Expression constantIdExpr;

    /** the domain id expression */
    private Expression domainIdExpr;

    /**
     * Constructor for the rule
     * 
     * @param context
     *            the context
     * @param constantIdExpr
     *            the constant id expression
     * @param domainIdExpr
     *            the domain id expression
     */
    public EventDomainConstantValidationRule(Context context, Expression constantIdExpr,
        Expression domainIdExpr) {
        this.context = context;
        this.constantIdExpr = constantIdExpr;
        this.domainIdExpr = domainIdExpr;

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
            // The name is passed upper-cased to both lookups.
            String name = ((String) value).toUpperCase();

			EventDomainConstantService eventDomainConstantService = validationService
                .getEventDomainConstantService();
            // Both ids go through toString before being parsed as longs.
            long domain = Long.valueOf(this.domainIdExpr.evaluate(expressionContext).toString());
            long contantsId = Long.parseLong(this.constantIdExpr.evaluate(expressionContext).toString());

            // An id of 0 never takes the first shortcut. In that case only the domain-wide check
            // decides.
            boolean isUpdateAnExisting = eventDomainConstantService.checkIfConstantExist(name,
                contantsId, domain);
            // A non-zero id with a match from the three-argument lookup passes without the
            // domain-wide check.
            if ((contantsId != 0) && (isUpdateAnExisting)) {
                return null;
            } else if (eventDomainConstantService.checkIfConstantExist(name, domain)) {
                return (this.hasFailMessage()) ? this.getFailMessage(): new ValidationError("admin.eventdomain.constant.nonunique");
            } else {
                return null;
            }
        } catch (Exception e) {
            // Every exception, including parse and cast failures, ends here. Only an "Unknown
            // variable" message counts as a pass.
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
