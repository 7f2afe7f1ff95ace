/*
 * Expression function that reports whether a string contains a match for a regular expression. The
 * first argument is the pattern and the second is the text to search.
 */
package com.mitebex.apex.web.cocoon.expression;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.outerj.expression.AbstractComparisonExpression;
import org.outerj.expression.Expression;
import org.outerj.expression.ExpressionContext;
import org.outerj.expression.ExpressionException;

/*
 * Expression Language function that determines if a string matches a regex
 */
@LogProcessingExceptions
public class RegularExpressionFunction extends AbstractComparisonExpression {

	public RegularExpressionFunction() {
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
		String regex = null;
		
		// If the regex argument throws, neither value gets assigned. If only the input argument
		// throws, the regex is set but the input stays null. A non-string result also throws here,
		// through the cast, and is caught the same way.
		try {
			regex = (String) ((Expression) arguments.get(0)).evaluate(context);
			inputString = (String) ((Expression) arguments.get(1)).evaluate(context);
		} catch (Exception e) {
			// logged by the exception logging aspect
		}
		// A null from either a failed evaluation or an argument whose value is null gives false
		// rather than an error.
		if (regex == null || inputString == null) {
			return Boolean.FALSE;
		}
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(inputString);
		// find() succeeds on a match anywhere in the input, so pattern "b" on "abc" gives true;
		// use ^ and $ to require the whole string.
		return m.find();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.outerj.expression.Expression#check()
	 */
	@Override
	public void check() throws ExpressionException {
	    // Only the argument count is checked here, not the argument types.
	    if (this.arguments.size() != 2) {
                throw new ExpressionException(getDescription()
                        + " requires two arguments.", getLine(), getColumn());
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
		return "Matches function";
	}
}
