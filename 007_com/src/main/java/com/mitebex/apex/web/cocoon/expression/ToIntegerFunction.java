/*
 * Expression function that parses its single string argument as a long and returns it as a
 * BigDecimal.
 */
package com.mitebex.apex.web.cocoon.expression;

import java.math.BigDecimal;

import org.outerj.expression.AbstractExpression;
import org.outerj.expression.Expression;
import org.outerj.expression.ExpressionContext;
import org.outerj.expression.ExpressionException;

/**
 * Expression Lanaguage function to convert a Java String to a BigDecimal
 * Integer type
 */
public class ToIntegerFunction extends AbstractExpression {

    /**
     * {@inheritDoc}
     * 
     * @return The BigDecimal value.
     */
    public Object evaluate(ExpressionContext context)
            throws ExpressionException {
        long intValue;
        // Long.valueOf accepts only whole decimal numbers in the long range. "42" parses, but
        // "4.2" or anything above 9223372036854775807 throws NumberFormatException, which is not
        // caught here.
        intValue = Long.valueOf((String) ((Expression) arguments.get(0)).evaluate(context)).longValue();
        // BigDecimal.valueOf(long) produces scale zero, so 42 becomes 42 rather than 42.0.
        return BigDecimal.valueOf(intValue);
    }

    /**
     * {@inheritDoc}
     */
    public void check() throws ExpressionException {
        if (this.arguments.size() != 1) {
            throw new ExpressionException(getDescription()
                    + " requires one argument.", getLine(), getColumn());
        }
    }

    /**
     * {@inheritDoc}
     */
    public Class getResultType() {
        // The declared type matches the BigDecimal built in evaluate.
        return BigDecimal.class;
    }

    public String getDescription() {
        return "ToInteger function";
    }

}
