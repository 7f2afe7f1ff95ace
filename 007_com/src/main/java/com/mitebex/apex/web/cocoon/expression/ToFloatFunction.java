/*
 * Expression function that parses its single string argument as a float and returns the value
 * boxed as a Float.
 */
package com.mitebex.apex.web.cocoon.expression;

import org.outerj.expression.AbstractExpression;
import org.outerj.expression.Expression;
import org.outerj.expression.ExpressionContext;
import org.outerj.expression.ExpressionException;

/**
 * Expression Lanaguage function to convert a Java String to a Float
 */
public class ToFloatFunction extends AbstractExpression {

    /**
     * {@inheritDoc}
     * 
     * @return The float value.
     */
    public Object evaluate(ExpressionContext context)
            throws ExpressionException {
        float intValue;
        // Float.valueOf accepts text such as "3.5" or "2e3". A null value throws
        // NullPointerException and unparsable text throws NumberFormatException, and neither is
        // caught here.
        intValue = Float.valueOf((String) ((Expression) arguments.get(0)).evaluate(context))
                .floatValue();
        // The float is autoboxed to Float, which matches getResultType.
        return intValue;
    }

    /**
     * {@inheritDoc}
     */
    public void check() throws ExpressionException {
        // Argument types are not checked, only that there is exactly one argument.
        if (this.arguments.size() != 1) {
            throw new ExpressionException(getDescription()
                    + " requires one argument.", getLine(), getColumn());
        }
    }

    /**
     * {@inheritDoc}
     */
    public Class getResultType() {
        return Float.class;
    }

    public String getDescription() {
        return "ToFloat function";
    }
}
