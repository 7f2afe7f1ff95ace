package com.mitebex.foundation.interpreter.invoqscript.parser;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

/**
 * Dispatches a comparison to the comparator matching the given operator.
 *
 */

public class NodeCompare extends FoundationObject  {
	/**
	 * Supported compare operators
	 */
	private static final String [] operators = {decode(""), decode(""), decode(""), decode("")};

	/** Compares the equality of two values */
	private CompareEqual equal;
	/** Checks that one value is not equal to another */
	private CompareNotEqual notEqual;
	/** Checks that one value is less than another */
	private CompareLessThan lessThan;
	/** Checks that one value is less or equal to another */
	private CompareLessOrEqual lessOrEqual;
	/** Checks that one value is greater than another */
	private CompareGreater greater;
	/** Checks that one value is greater than or equal to another */
	private CompareGreaterOrEqual greaterOrEqual;

	/**
	 * Basic class constructor.
	 *
	 */
	public NodeCompare() {
		equal = new CompareEqual();
		notEqual = new CompareNotEqual();
		lessThan = new CompareLessThan();
		lessOrEqual = new CompareLessOrEqual();
		greater	= new CompareGreater();
		greaterOrEqual = new CompareGreaterOrEqual();
	}

	/**
	 * Used to call specific compare operation.<br>
	 * The operator selects the comparator that is applied to the left and right values.
	 *
	 * @param leftValue	- the reference value to check
	 * @param op		- the operator used to compare
	 * @param rightValue	- the value to compare to
	 * @return	<code>true</code> if the matched conditional was successfully met else <code>false</code>
	 * @throws FailedToParseScriptException if the left and right values could not be determined
	 */
	public boolean compare(ScriptVariable leftValue, String op, ScriptVariable rightValue) throws FailedToParseScriptException {
		/*
		 * initialization
		 */
		ensureValidParameter(leftValue);
		ensureValidParameter(rightValue);
		boolean result = false;

		if (op.equals(operators[2])) {
			return getEqual().compare(leftValue, rightValue);
		}

		if (op.equals(operators[0])) {
			return getNotEqual().compare(leftValue, rightValue);
		}

		if (op.equals("<")) {
			return getLessThan().compare(leftValue, rightValue);
		}

		if (op.equals(operators[1]))	{
			return getLessOrEqual().compare(leftValue, rightValue);
		}

		if (op.equals(">")) {
			return getGreater().compare(leftValue, rightValue);
		}

		if (op.equals(operators[3])) {
			result	= getGreaterOrEqual().compare(leftValue, rightValue);
		}
		return result;
	}

   	/**
   	 * Returns the comparator for equality.
   	 *
   	 * @return comparator to perform equality comparison
   	 */
	private CompareEqual getEqual() {
		return equal;
	}

   	/**
   	 * Returns the comparator for greater than.
   	 *
   	 * @return comparator to perform greater than comparison
   	 */
	private CompareGreater getGreater() {
		return greater;
	}

   	/**
   	 * Returns the comparator for greater or equal.
   	 *
   	 * @return comparator to perform greater or equal comparison
   	 */
	private CompareGreaterOrEqual getGreaterOrEqual() {
		return greaterOrEqual;
	}

   	/**
   	 * Returns the comparator for less or equal.
   	 *
   	 * @return comparator to perform less or equal comparison
   	 */
	private CompareLessOrEqual getLessOrEqual() {
		return lessOrEqual;
	}

   	/**
   	 * Returns the comparator for less than.
   	 *
   	 * @return comparator to perform less than comparison
   	 */
	private CompareLessThan getLessThan() {
		return lessThan;
	}

   	/**
   	 * Returns the comparator for inequality.
   	 *
   	 * @return comparator to perform inequality comparison
   	 */
	private CompareNotEqual getNotEqual() {
		return notEqual;
	}

	/**
	 * Decodes an obfuscated string literal.
	 *
	 * @param s	- the encoded text
	 * @return the decoded text
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 10;
					break;
				case 1:
					key = 120;
					break;
				case 2:
					key = 51;
					break;
				case 3:
					key = 79;
					break;
				default:
					key = 30;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
