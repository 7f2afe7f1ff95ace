package com.mitebex.apex.web.cocoon.expression;

import com.mitebex.foundation.utility.StringUtility;

import org.outerj.expression.AbstractExpression;
import org.outerj.expression.Expression;
import org.outerj.expression.ExpressionContext;
import org.outerj.expression.ExpressionException;

/*
 * Expression Language function that determines if a string is either empty or
 * null.
 */
@LogProcessingExceptions
public class IsEmptyStringFunction extends AbstractExpression {

	public IsEmptyStringFunction() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.outerj.expression.Expression#evaluate(org.outerj.expression.ExpressionContext)
	 */
	@Override
	public Boolean evaluate(ExpressionContext context)
			throws ExpressionException {

		String inputString = null;

		// Any exception while evaluating the argument, including a cast failure on a non-String
		// result, leaves inputString null and is not rethrown.
		try {
			inputString = (String) ((Expression) arguments.get(0)).evaluate(context);
		} catch (Exception e) {
			// logged by the exception logging aspect; the value stays null
		}

		// An argument that failed to evaluate is therefore treated the same as a null value.
		return StringUtility.isEmptyString(inputString);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.outerj.expression.Expression#check()
	 */
	@Override
	public void check() throws ExpressionException {
		// evaluate reads only argument 0, so exactly one argument is required.
		if (this.arguments.size() != 1) {
			throw new ExpressionException(getDescription()
					+ " requires one argument.", getLine(), getColumn());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.outerj.expression.Expression#getResultType()
	 */
	@Override
	public Class getResultType() {
		return Boolean.class;
	}

	public String getDescription() {
		return "IsEmptyString function";
	}
}
