/*
 * Rejects a string that contains any character outside printable ASCII, 32 to 126; an empty string
 * passes because the loop never runs.
 */
package com.mitebex.apex.web.cocoon.validation;

import org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule;
import org.apache.cocoon.forms.validation.ValidationError;
import org.outerj.expression.ExpressionContext;

public class ConstantValueValidationRule extends AbstractValidationRule {

	public ConstantValueValidationRule() {
		super();
	}

	public ValidationError validate(Object value, ExpressionContext expreContext) {
		String enteredValue = (String)value;
		int numOfChar = enteredValue.length();
		//only allow printable ASCII characters (range 32~126)
		for(int j = 0; j < numOfChar; j++) {
			char c = enteredValue.charAt(j);
			int asciiCode = c;
			// For example, a tab (9) or "é" (233) fails on the first such character.
			if(asciiCode < 32 || asciiCode > 126)
				return hasFailMessage() ? getFailMessage() : new ValidationError("admin.constant.invalidvalue");
		}		
		return null;								//Evaluation passed. No validation error returned
	}

	public boolean supportsType(Class type, boolean isList) {
		boolean result = false;
		if(type.isAssignableFrom(String.class) && !isList) {
			result = true;
		} 
		return result;
	}
}
