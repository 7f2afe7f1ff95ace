package com.mitebex.foundation.interpreter.invoqscript.parser;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

/**
 * Checks that one value is less or equal to another.
 *
 */

public class CompareLessOrEqual extends VariableMathBase {
	/** String representation of the compare operation */
	private static final String operation = decode("");

	/**
	 * Checks that one variable is less or equal to another.
	 *
	 * @param leftValue      - the left value to compare
	 * @param rightValue     - the value to compare to
	 * @return <code>true</code> if leftValue < rightValue or leftValue equals rightValue
	 * @throws FailedToParseScriptException if error occurs on parsing
	 */
	public boolean compare(ScriptVariable leftValue, ScriptVariable rightValue) throws FailedToParseScriptException {
		/*
		 * initialization
		 */
		ensureValidParameter(leftValue);
		ensureValidParameter(rightValue);

		if (leftValue.getValue() == null && rightValue.getValue() == null) {
			return true;
		}

		if (leftValue.getValue() != null && rightValue.getValue() == null) {
			return false;
		}

		if (leftValue.getValue() == null && rightValue.getValue() != null) {
			return true;
		}

		/*
		 * make sure we are really comparing numbers.
		 */
		leftValue = toNumeric(leftValue);
		rightValue = toNumeric(rightValue);

		/*
		 * values that could not be converted to numbers cannot be compared
		 */
		if (leftValue == null || rightValue == null) {
			throw new FailedToParseScriptException(logString(LogMessages.OPERATION_ERROR, operation));
		}

		if (toInteger(leftValue, rightValue)) {
			return leftValue.toInteger().intValue() <= rightValue.toInteger().intValue();
		}

		if (toLong(leftValue, rightValue)) {
			return leftValue.toLong() <= rightValue.toLong();
		}

		if (toFloat(leftValue, rightValue)) {
			return leftValue.toFloat() <= rightValue.toFloat();
		}

		throw new FailedToParseScriptException(logString(LogMessages.OPERATION_ERROR, operation));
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
					key = 18;
					break;
				case 1:
					key = 77;
					break;
				case 2:
					key = 78;
					break;
				case 3:
					key = 20;
					break;
				default:
					key = 123;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
