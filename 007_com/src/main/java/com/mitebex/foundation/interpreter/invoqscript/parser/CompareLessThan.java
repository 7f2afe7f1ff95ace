package com.mitebex.foundation.interpreter.invoqscript.parser;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

/**
 * Return A Value Indicating Whether The Equivalence Of Operand A To Operand B Is TRUE/FALSE Via <
 *
 */
public class CompareLessThan extends VariableMathBase {
	// Compare THe Set Of Parameters
	public boolean compare(ScriptVariable left, ScriptVariable right) throws FailedToParseScriptException {
		// Make Sure Variables Are Not NULL
		ensureValidParameter(left);
		ensureValidParameter(right);
		
		// If Both Values Are NULL, They Are Equal
		if ((left.getValue() == null) && (right.getValue() == null))
			return false;
		else if ((left.getValue() != null) && (right.getValue() == null))
			return false;
		else if ((left.getValue() == null) && (right.getValue() != null))
			return true;
		
		// Convert Both To Numeric Values For The Check
		ScriptVariable leftM = toNumeric(left);
		ScriptVariable rightM = toNumeric(right);
		
		// If They Were Converted To Numeric Values Sucessfully
		// Perform The Compare On Them
		if ((leftM != null) && (rightM != null)) {
			// If Both Values Can Be Treated As Integers Compare It That Way
			if (toInteger(leftM, rightM)) return leftM.toInteger() < rightM.toInteger();
			
			// If Both Values Can Be Treated As Long Compare It That Way
			if (toLong(leftM, rightM)) return leftM.toLong() < rightM.toLong();
			
			// If Both Values Can Be Treated As FLoats Compare It That Way
			if (toFloat(leftM, rightM)) return leftM.toFloat() < rightM.toFloat();
			
			// Raise Unable To Compare The Values
			throw new FailedToParseScriptException(logString(LogMessages.OPERATION_ERROR, new Object[]{"<"}));
		}
		
		throw new FailedToParseScriptException(logString(LogMessages.OPERATION_ERROR, new Object[]{"<"}));
	}
}
