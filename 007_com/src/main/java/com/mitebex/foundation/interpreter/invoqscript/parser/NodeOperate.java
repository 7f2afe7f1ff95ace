package com.mitebex.foundation.interpreter.invoqscript.parser;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

/**
 * This class is what will allow the interpreter to conduct arithmitic operations
 * by providing a utility who handles the operations of assigning 
 * for example a variable equals a variable +, / or * a variable 
 */
public class NodeOperate extends FoundationObject {

	private VariablesAdd add = new VariablesAdd();
	private VariablesSubtract sub = new VariablesSubtract();
	private VariablesMultiply mult = new VariablesMultiply();
	private VariablesDivide div = new VariablesDivide();
	private VariablesMod mod = new VariablesMod();
	private VariableConcatenate concate = new VariableConcatenate();
	/**
	 * This method handles taking an operator and a value and then returning a script variable 
	 * 
	 *  Actions performed based on the results of the textual string of the operation. The first is the + which
	 *  allows us to add script variables, the second is the - which allows us to 
	 *  subtract script variables, the third one is multiply, fourth is divide, fifth is mod or the % 
	 *  and the last is concatenation or the &
	 * @param one a script variable to operate on
	 * @param operate the operation to take place can be -,+,/,*,%,&
	 * @param two the second variable to place in the logic
	 * @return result an updated ScriptVariable 
	 * @throws FailedToParseScriptException 
	 */
	public ScriptVariable operate(ScriptVariable one, String operate, ScriptVariable two) 
	throws FailedToParseScriptException {
		// Checks to make sure the parameters are valid
		ensureValidParameter(one);
		ensureValidParameter(two);
		ScriptVariable result = new ScriptVariable(one.getName());
		if (operate.equals("+")) {
			result.setValue(this.getAdd().operate(one,two));			
		}
		if (operate.equals("-")) {
			result.setValue(this.getSub().operate(one,two));
		}
		if (operate.equals("*")) {
			result.setValue(this.getMult().operate(one,two));
		}
		if (operate.equals("/")) {
			result.setValue(this.getDiv().operate(one,two));
		}
		if (operate.equals("%")) {
			result.setValue(this.getMod().operate(one,two));
		}		
		if (operate.equals("&")) {
			result.setValue(this.getConcate().operate(one,two));
		}		
		return result;
	}

	// Getter methods below 
	/**
	 * @return the add
	 */
	private VariablesAdd getAdd() {
		return add;
	}

	/**
	 * @return the div
	 */
	private VariablesDivide getDiv() {
		return div;
	}

	/**
	 * @return the mod
	 */
	private VariablesMod getMod() {
		return mod;
	}

	/**
	 * @return the mult
	 */
	private VariablesMultiply getMult() {
		return mult;
	}

	/**
	 * @return the sub
	 */
	private VariablesSubtract getSub() {
		return sub;
	}

	/**
	 * @return the concate
	 */
	private VariableConcatenate getConcate() {
		return concate;
	}      
}
