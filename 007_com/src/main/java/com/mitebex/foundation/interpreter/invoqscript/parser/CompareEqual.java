package com.mitebex.foundation.interpreter.invoqscript.parser;

import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

/**
 * Comparable Equivalence Operator (a == b)
 */
public class CompareEqual extends VariableMathBase {
	/**
	 * Compare Two Parameters For Equivalence
	 */
	public boolean compare(ScriptVariable left, ScriptVariable right){
		// Make Sure Variables Are Not NULL
			ensureValidParameter(left);
			ensureValidParameter(right);
		
			// If Both Values Are NULL, They Are Equal
			if ((left.getValue() == null) && (right.getValue() == null))
				return true;
			else if ((left.getValue() != null) && (right.getValue() == null))
				return false;
			else if ((left.getValue() == null) && (right.getValue() != null))
				return false;
		
		// Special Case: Check THe String-Based Comparison
		if(left.getValue() instanceof String && right.getValue() instanceof String) 
			return left.getValue().toString().equalsIgnoreCase(right.getValue().toString());
		
		// Convert Both To Numeric Values For Equivalence Check
		ScriptVariable leftM = toNumeric(left);
		ScriptVariable rightM = toNumeric(right);
		
		// If They Were Converted To Numeric Values Sucessfully
		// Perform The Compare On Them
		if ((leftM != null) && (rightM != null)) {
			// If Both Values Can Be Treated As Integers Compare It That Way
			if (toInteger(leftM, rightM)) 
				return leftM.toInteger().intValue() == rightM.toInteger().intValue(); 
			
			// If Both Values Can Be Treated As Long Compare It That Way
			if (toLong(leftM, rightM))
				return leftM.toLong().longValue() == rightM.toLong().longValue();
			
			// If Both Values Can Be Treated As FLoats Compare It That Way
			if (toFloat(leftM, rightM))
				return leftM.toFloat().floatValue() == rightM.toFloat().floatValue();
			
			return (leftM.getValue().equals(rightM.getValue()));
		}
		
		// Return The Check Comparison
		// If They Could Not Be Converted In A Numeric Comparison
		return (left.getValue().equals(right.getValue()));
	}
}
