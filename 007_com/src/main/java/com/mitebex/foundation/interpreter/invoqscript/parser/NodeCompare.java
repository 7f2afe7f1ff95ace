package com.mitebex.foundation.interpreter.invoqscript.parser;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

/**
 * 
 * This class provides the methods that will allow the invoqscript interpreter 
 * to do some very core compare logic. The ones included provide logic to be able 
 * to check to see if one variable is greater, less than, equal etc in comparison to 
 * another variable 
 *
 */
public class NodeCompare extends FoundationObject {

	private CompareEqual 			equal = new CompareEqual();
	private CompareNotEqual 		notEqual = new CompareNotEqual();
	private CompareLessThan 		lessThan = new CompareLessThan();
	private CompareLessOrEqual 		lessOrEqual = new CompareLessOrEqual();
	private CompareGreater 			greater = new CompareGreater();
	private CompareGreaterOrEqual 	greaterOrEqual = new CompareGreaterOrEqual();

	private static final String[] symbols;
	static {
		String[] decoded = new String[4];
		decoded[0] = decode("");
		decoded[1] = decode("_+");
		decoded[2] = decode("");
		decoded[3] = decode("");
		symbols = decoded;
	}

	/**
	 * Restores a masked comparison symbol by xor-ing each character 
	 * with a rotating key.
	 * 
	 * @param cipherText the masked text
	 * @return the restored symbol
	 */
	private static String decode(String cipherText) {
		char[] chars = cipherText.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			    case 0:
			        key = 98;
			        break;
			    case 1:
			        key = 22;
			        break;
			    case 2:
			        key = 3;
			        break;
			    case 3:
			        key = 107;
			        break;
			    default:
			        key = 19;
			        break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * this method will take in 2 script variables and compare them 
	 * using the given comparison symbol
	 * 
	 * @param one one script variable to compare
	 * @param comparison the comparison symbol
	 * @param two a second script variable to compare
	 * @return the results of the comparison for example true if they are equal false otherwise
	 * @throws FailedToParseScriptException 
	 */
	public boolean compare(ScriptVariable one, String comparison, ScriptVariable two) throws FailedToParseScriptException {
		  // Need to check that the incoming parameters are valid
		  ensureValidParameter(one);
		  boolean result = false; 
		  ensureValidParameter(two);
		  if (comparison.equals(symbols[1])) {    	  
			  result = this.getEqual().compare(one, two);
		  }
		  if (comparison.equals(symbols[3])) {
			  result = this.getNotEqual().compare(one, two);
		  }
		  if (comparison.equals("<")) {
			  result = this.getLessThan().compare(one, two);
		  }
		  if (comparison.equals(symbols[0])) {
			  result = this.getLessOrEqual().compare(one, two);
		  }
		  if (comparison.equals(">")) {
			  result = this.getGreater().compare(one, two);
		  }
		  if (comparison.equals(symbols[2])) {
			  result =  this.getGreaterOrEqual().compare(one, two);
		  }
		  return result;		  
	}
	
	// Getter Methods are below 
	/**
	 * @return the equal
	 */
	private CompareEqual getEqual() {
		return equal;
	}
	/**
	 * @return the greater
	 */
	private CompareGreater getGreater() {
		return greater;
	}
	/**
	 * @return the greaterOrEqual
	 */
	private CompareGreaterOrEqual getGreaterOrEqual() {
		return greaterOrEqual;
	}
	/**
	 * @return the lessOrEqual
	 */
	private CompareLessOrEqual getLessOrEqual() {
		return lessOrEqual;
	}
	/**
	 * @return the lessThan
	 */
	private CompareLessThan getLessThan() {
		return lessThan;
	}
	/**
	 * @return the notEqual
	 */
	private CompareNotEqual getNotEqual() {
		return notEqual;
	} 

}
