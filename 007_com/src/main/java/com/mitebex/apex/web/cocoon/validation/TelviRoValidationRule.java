/*
 * A validation rule that never reports an error: validate ignores its value and context and
 * returns null.
 */
package com.mitebex.apex.web.cocoon.validation;

import org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule;
import org.apache.cocoon.forms.validation.ValidationError;
import org.outerj.expression.ExpressionContext;

// this rule does nothing, every value passes
public class TelviRoValidationRule extends AbstractValidationRule {

    @Override
    public ValidationError validate(Object value, ExpressionContext expressionContext) {

        // always valid
        return null;
    }

    /**
     * True only for non-strict checks where String is assignable to clazz, such as Object; strict
     * checks get false.
     */
    public boolean supportsType(Class clazz, boolean strict) {
        if (clazz.isAssignableFrom(String.class) && !strict) {
            return true;
        } else {
            return false;
        }
    }

}
