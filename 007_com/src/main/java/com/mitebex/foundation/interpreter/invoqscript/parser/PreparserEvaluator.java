package com.mitebex.foundation.interpreter.invoqscript.parser;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.LogDispatcher;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;
import com.mitebex.foundation.interpreter.sablecc.analysis.DepthFirstAdapter;
import com.mitebex.foundation.interpreter.sablecc.node.AElseStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AElseifStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AEndforStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AEndifStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AEndwhileStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AForStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AGosubStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AIfStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AImportStatement;
import com.mitebex.foundation.interpreter.sablecc.node.ALabelStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AWhileStatement;
import com.mitebex.foundation.utility.StringUtility;

import java.util.List;

/**
*
* This class provides the implementation of the sablecc parser that will be used to 
* preparse the statements of a script and record the action of each statement. 
*
*/
public class PreparserEvaluator extends DepthFirstAdapter {

   private String evalAction;
   private ScriptVariable evalVariable;
   private List<String> importedClasses;

   /**
    * This method will check to see if the next statement is an if and set the 
    * action 
    * 
    * @param ifStatement the If statement to process
    */
   @Override
   public void outAIfStatement(AIfStatement ifStatement) {
       setEvalAction(ifStatement.getIf().toString().toLowerCase());
   }

   /**
    * This method will check to see if the next statement is an else if statement
    * 
    * @param eif the else if statement to process
    */
   @Override
   public void outAElseifStatement(AElseifStatement eif) {
       setEvalAction(eif.getElseif().toString().toLowerCase());
   }

   /**
    * This method will check to see if the next statement is an else statement
    * 
    * @param eif the else statement to process
    */
   @Override
   public void outAElseStatement(AElseStatement eif) {
       setEvalAction(eif.getElse().toString().toLowerCase());
   }
   /**
    * This method will check to see if the next statement is an endif and set the 
    * action 
    * 
    * @param eifStatement the endif statement to process
    */
   @Override
   public void outAEndifStatement(AEndifStatement eifStatement) {
       setEvalAction(eifStatement.getEndif().toString().toLowerCase());
   }
   /**
    * This method will check to see if the next statement is a gosub statement
    * 
    * @param gosubStatement the gosub statement to process
    */
   @Override
   public void outAGosubStatement(AGosubStatement gosubStatement) {
       setEvalAction(gosubStatement.getGosub().toString().toLowerCase());
   }
   /**
    * This method will check to see if the next statement is a For loop statement
    * 
    * @param forStatement the for statement to process
    */
   @Override
   public void outAForStatement(AForStatement forStatement) {
       setEvalAction(forStatement.getFor().toString().toLowerCase());
   }   
   /**
    * This method will check to see if the next statement is a the end of a 
    * for statement
    * 
    * @param endforStatement the endfor statement to check
    */
   @Override
   public void outAEndforStatement(AEndforStatement endforStatement) {
       setEvalAction(endforStatement.getEndfor().toString().toLowerCase());
   }
   /**
    * This method will check to see if the next statement is a While statement
    * 
    * @param whileStatement the while statement to process
    */
   @Override
   public void outAWhileStatement(AWhileStatement whileStatement) {
       setEvalAction(whileStatement.getWhile().getText().toLowerCase());
   }
   /**
    * This method will check to see if the next statement is a while end 
    * statement 
    * 
    * @param endwhile the while end statement to process.
    */
   @Override
   public void outAEndwhileStatement(AEndwhileStatement endwhile) {
       setEvalAction(endwhile.getEndwhile().getText().toLowerCase());
   }  
   /**
    * This method will check to see if the next statement is a Label 
    * statement 
    * 
    * @param label the label statement statement to process.
    */
   @Override
   public void outALabelStatement(ALabelStatement label) {
       setEvalAction(label.getLabel().toString().toLowerCase());
       setEvalAction(PreparserEvaluator.labelAction);
       String labelName = label.getLabel().toString().trim();
       labelName = labelName.substring(0,labelName.length() - 1);
       // Set the label in a script variable so that we can reference it
       ScriptVariable scVariable = new ScriptVariable(label.getLabel().toString().trim(),labelName);
       this.setEvalVariable(scVariable);
   }   
   /**
    * this method will take in the class name that was included in the imports 
    * statement and add it to the imported classes, if the class name is empty 
    * the parser returns an error 
    * 
    * @param impStatement the import statement
    */
   @Override
   public void outAImportStatement(AImportStatement impStatement) {
       // Here we will check to make sure that the class name is not empty
       if (impStatement.getIdentifier() != null && !StringUtility.isEmptyString(impStatement.getIdentifier().getText())) {
           // Put the class imported statement into the classes array
           this.getImportedClasses().add(impStatement.getIdentifier().getText().trim());
       } else {
           throw new FailedToParseScriptException(logString(LogMessages.STMENT_EMPTY_CLASS_NAME));
       }
   }
   //------------------------------------------------------------------------
   // Getter and Setter Methods that will be used to access the variabled 
   // that were generated through this parser
   //------------------------------------------------------------------------    
    public String getEvalAction() {
        return evalAction;
    }
    public void setEvalAction(String evalAction) {
        this.evalAction = evalAction;
    }
    public ScriptVariable getEvalVariable() {
        return evalVariable;
    }
    private void setEvalVariable(ScriptVariable evalVariable) {
        this.evalVariable = evalVariable;
    }
    //------------------------------------------------------------------------
    // Static Actions 
    //------------------------------------------------------------------------    
    /**
     * The action that is set when a label statement is evaluated.
     */
    private static final String labelAction = decode("");


    // Getter and setter methods 
    /**
     * @return the importedClasses
     */
    private List<String> getImportedClasses() {
        return importedClasses;
    }
    /**
     * @param importedClasses the importedClasses to set
     */
    public void setImportedClasses(List<String> importedClasses) {
        this.importedClasses = importedClasses;
    }

	private String logString(LogMessages message, Object... params) {
		return LogDispatcher.getInstance().logString(message, params);
	}

	/**
	 * Restores a masked action name by xor-ing each character 
	 * with a rotating key.
	 * 
	 * @param cipherText the masked text
	 * @return the restored action name
	 */
	private static String decode(String cipherText) {
		char[] chars = cipherText.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			    case 0:
			        key = 93;
			        break;
			    case 1:
			        key = 35;
			        break;
			    case 2:
			        key = 79;
			        break;
			    case 3:
			        key = 70;
			        break;
			    default:
			        key = 99;
			        break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
