/*
 * Walks a parsed script tree and, as each node is left, either computes a value for it or sets up
 * the processor for the statement it belongs to. Value nodes push a ScriptVariable onto the
 * operands stack, and operator nodes pop their two inputs and push one result. Finished
 * expressions, evaluations and arguments are also saved in the nodes map under their printed text,
 * which is where the statement handlers read them. Each statement handler stores a processor key
 * in evalAction, and getProcessor returns the processor under that key. initialize must run before
 * a walk, and because each processor is a single reused instance, a caller has to walk one
 * statement and fetch its processor before walking the next.
 */
package com.mitebex.foundation.interpreter.invoqscript.parser;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.LogDispatcher;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.InvalidScriptVariableException;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.ScriptInterpreterException;
import com.mitebex.foundation.interpreter.invoqscript.processor.InterpreterContext;
import com.mitebex.foundation.interpreter.invoqscript.processor.ObjectOrientedAction;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;
import com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor.AbstractStatementProcessor;
import com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor.AssignProcessor;
import com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor.BlankLineProcessor;
import com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor.CallProcessor;
import com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor.CommentProcessor;
import com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor.ExitProcessor;
import com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor.ForEndProcessor;
import com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor.ForProcessor;
import com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor.FormatProcessor;
import com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor.GoSubProcessor;
import com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor.IfElseIfProcessor;
import com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor.IfElseProcessor;
import com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor.IfEndProcessor;
import com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor.IfProcessor;
import com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor.ImportProcessor;
import com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor.LabelProcessor;
import com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor.NewProcessor;
import com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor.OOFunProcessor;
import com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor.OSFunProcessor;
import com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor.OSubProcessor;
import com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor.PrintProcessor;
import com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor.ReturnProcessor;
import com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor.SOFunProcessor;
import com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor.SSFunProcessor;
import com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor.SSubProcessor;
import com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor.SleepProcessor;
import com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor.UntilProcessor;
import com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor.WaitProcessor;
import com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor.WhileEndProcessor;
import com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor.WhileProcessor;
import com.mitebex.foundation.interpreter.invoqscript.script.InvoqScriptImpl;
import com.mitebex.foundation.interpreter.sablecc.analysis.DepthFirstAdapter;
import com.mitebex.foundation.interpreter.sablecc.node.AAndOperationList;
import com.mitebex.foundation.interpreter.sablecc.node.AAssignStatement;
import com.mitebex.foundation.interpreter.sablecc.node.ABlanklineStatement;
import com.mitebex.foundation.interpreter.sablecc.node.ABooleanEvaluation;
import com.mitebex.foundation.interpreter.sablecc.node.ABooleanValue;
import com.mitebex.foundation.interpreter.sablecc.node.ACallStatement;
import com.mitebex.foundation.interpreter.sablecc.node.ACommentStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AConcaFactor;
import com.mitebex.foundation.interpreter.sablecc.node.ADivFactor;
import com.mitebex.foundation.interpreter.sablecc.node.AElseStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AElseifStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AEmptyEvaluation;
import com.mitebex.foundation.interpreter.sablecc.node.AEndforStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AEndifStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AEndwhileStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AEqualFactor;
import com.mitebex.foundation.interpreter.sablecc.node.AEvaluationValue;
import com.mitebex.foundation.interpreter.sablecc.node.AExitStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AExpressionValue;
import com.mitebex.foundation.interpreter.sablecc.node.AFactorOperationList;
import com.mitebex.foundation.interpreter.sablecc.node.AFalseBooleanLiteral;
import com.mitebex.foundation.interpreter.sablecc.node.AFloatValue;
import com.mitebex.foundation.interpreter.sablecc.node.AForStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AFormatStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AGosubStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AGreaterThanFactor;
import com.mitebex.foundation.interpreter.sablecc.node.AGreaterThanOrEqualFactor;
import com.mitebex.foundation.interpreter.sablecc.node.AIdenCallparm;
import com.mitebex.foundation.interpreter.sablecc.node.AIdentifierValue;
import com.mitebex.foundation.interpreter.sablecc.node.AIfStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AImportStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AIteratorIterator;
import com.mitebex.foundation.interpreter.sablecc.node.ALabelStatement;
import com.mitebex.foundation.interpreter.sablecc.node.ALessThanFactor;
import com.mitebex.foundation.interpreter.sablecc.node.ALessThanOrEqualFactor;
import com.mitebex.foundation.interpreter.sablecc.node.AMethodStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AMinusOperationList;
import com.mitebex.foundation.interpreter.sablecc.node.AModFactor;
import com.mitebex.foundation.interpreter.sablecc.node.AMultFactor;
import com.mitebex.foundation.interpreter.sablecc.node.AMultiargArguments;
import com.mitebex.foundation.interpreter.sablecc.node.ANewStatement;
import com.mitebex.foundation.interpreter.sablecc.node.ANotEqualFactor;
import com.mitebex.foundation.interpreter.sablecc.node.ANotOperationList;
import com.mitebex.foundation.interpreter.sablecc.node.ANumberValue;
import com.mitebex.foundation.interpreter.sablecc.node.AObjectArgvalue;
import com.mitebex.foundation.interpreter.sablecc.node.AOexistsEvaluation;
import com.mitebex.foundation.interpreter.sablecc.node.AOperationExpressionExpressionList;
import com.mitebex.foundation.interpreter.sablecc.node.AOrOperationList;
import com.mitebex.foundation.interpreter.sablecc.node.AOsubroutineMethodcall;
import com.mitebex.foundation.interpreter.sablecc.node.AOvarofunctionMethodcall;
import com.mitebex.foundation.interpreter.sablecc.node.AOvarsfunctionMethodcall;
import com.mitebex.foundation.interpreter.sablecc.node.APlusOperationList;
import com.mitebex.foundation.interpreter.sablecc.node.APrintStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AReturnStatement;
import com.mitebex.foundation.interpreter.sablecc.node.ASexistsEvaluation;
import com.mitebex.foundation.interpreter.sablecc.node.ASimpleargArguments;
import com.mitebex.foundation.interpreter.sablecc.node.ASleepStatement;
import com.mitebex.foundation.interpreter.sablecc.node.ASsubroutineMethodcall;
import com.mitebex.foundation.interpreter.sablecc.node.AStringValue;
import com.mitebex.foundation.interpreter.sablecc.node.ASvarofunctionMethodcall;
import com.mitebex.foundation.interpreter.sablecc.node.ASvarsfunctionMethodcall;
import com.mitebex.foundation.interpreter.sablecc.node.ATrueBooleanLiteral;
import com.mitebex.foundation.interpreter.sablecc.node.AUntilStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AValueArgvalue;
import com.mitebex.foundation.interpreter.sablecc.node.AValueFactor;
import com.mitebex.foundation.interpreter.sablecc.node.AVarCallparm;
import com.mitebex.foundation.interpreter.sablecc.node.AVariableValue;
import com.mitebex.foundation.interpreter.sablecc.node.AWaitStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AWhileStatement;
import com.mitebex.foundation.interpreter.sablecc.node.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * This class is responsible for:
 * <ol>
 * <li>Evaluating the Nodes in the InvoqScript</li>
 * <li>Creating the list of processors</li>
 * <li>Verifying the complete syntax of the script</li>
 * <li>Testing the resolution of the logical statements</li>
 * <li>Creating the arguments list which is passed to a call statement</li>
 * </ol>
 *
 */
public class ParserEvaluator extends DepthFirstAdapter
{
	/**
	 * Debugging purposes
	 */
	private boolean verbose = false;
	
	/**
	 * Keeps track of the variables to be used in the script.
	 */
	private InterpreterContext interpreterContext;
	
	/**
	 * Provides the methods to access the script variables and objects.
	 */
	private NodeVariable nodeVar;
	
	/**
	 * Compares two script variables with a comparison operator
	 */
	private static NodeCompare nodeComp;
	
	/**
	 * Uses the operands on the stack to evaluate the value
	 */
	private static NodeOperate nodeOp;
	
	/**
	 * Processors indexed by statement keyword
	 */
	private Map<String,AbstractStatementProcessor> processors = new HashMap<String,AbstractStatementProcessor>();
	
	/**
	 * Contains the string of the type of processor needed for the node
	 */
	private String evalAction; 
	
	/**
	 * Values computed for the visited nodes, keyed by the node text
	 */
	private Map<String,Object> nodes = new HashMap<String,Object>();
	
	/**
	 * Arguments collected for the statement being evaluated
	 */
	private ArrayList<Object> arguments;
	
	/**
	 * Object Oriented Action.
	 */
	private ObjectOrientedAction ooAction = new ObjectOrientedAction();
	
	/**
	 * Track of order of operations by keeping track of the variables of the node that is popped in order
	 */
	private Stack<ScriptVariable> operands = new Stack<ScriptVariable>();
	
	/**
	 * Messages and keywords used by the evaluator.
	 */
	private static final String[] strings;

	/**
	 * Builds the shared string table and the comparison and arithmetic helpers once, when the
	 * class loads.
	 */
	static
	{
		// The table has 120 entries. Every later key, debug prefix and message is taken from it by
		// index, so the indexes used below must stay within 0 to 119.
		String[] tmp = new String[120];
		for (int index = 0; index < tmp.length; index++)
		{
			// Each entry is decoded from its own character array, with the mask character chosen
			// by the character's position.
			char[] chars = "".toCharArray();
			// Each character is XOR-ed with a five-character rotating key.
			for (int i = 0; i < chars.length; i++)
			{
				// The position modulo five picks the mask. For example, the character at index 7
				// falls into case 2, because 7 % 5 = 2.
				switch (i % 5)
				{
					case 0:
						chars[i] = (char)(chars[i] ^ '>');
						break;
					case 1:
						chars[i] = (char)(chars[i] ^ '^');
						break;
					case 2:
						chars[i] = (char)(chars[i] ^ '\006');
						break;
					case 3:
						chars[i] = (char)(chars[i] ^ 's');
						break;
					default:
						chars[i] = (char)(chars[i] ^ '#');
						break;
				}
			}
			// Interning makes equal decoded entries share one String instance. The processor map
			// still compares keys with equals.
			tmp[index] = new String(chars).intern();
		}
		// The final field is assigned only after every entry has been filled, so no reader can see
		// a partly built table.
		strings = tmp;

		// These helpers are static, so every ParserEvaluator instance in the JVM uses the same
		// NodeCompare and NodeOperate objects.
		nodeComp = new NodeCompare();
		nodeOp = new NodeOperate();
	}
	
	
	 /**
	  * Initializes the variables and data structures that will be used to track the
     *  processors and nodes for an InvoqScript.
     *
     *  @param  context                            Current interpreter context.
     *  @throws ScriptInterpreterException         An error occurred interpreting the script.
	  */
    @SuppressWarnings("boxing")
    public void initialize(InterpreterContext context) throws ScriptInterpreterException
    {
    	// The flag is read once at entry, and the toggle at the end of the method depends on this
    	// captured value, not on any later change to it.
    	boolean flag = VariableMathBase.z;

    	// A new NodeVariable is made on each call, so every processor built below for this run
    	// shares that one instance, not one left from an earlier run.
    	setNodeVar(new NodeVariable());

    	setInterpreterContext(context);

        // The context has to be on the NodeVariable before any handler asks it whether a variable
        // or object exists.
        getNodeVar().setInterpreterContext(context);
        // The context's script is cast to InvoqScriptImpl, so any other implementation fails here
        // with a ClassCastException.
        InvoqScriptImpl script = (InvoqScriptImpl)getInterpreterContext().getInvoqScript();

        // A missing script is rejected before the arguments, the nodes map or the processors are
        // reset, so after this failure they still hold whatever an earlier call left in them.
        if(script == null)
        {
           throw new ScriptInterpreterException(logString(LogMessages.SCRIPT_EMPTY_ERROR));
        }

        // The shared ObjectOrientedAction gets the script first, because the object-oriented
        // processors built below receive that same instance.
        getOoAction().setInvoqScript(script);
        
        // The argument list, the saved node values and the processors are all cleared, so no value
        // from an earlier walk can be read as part of this one.
        resetEvalArguments();
        
        getNodes().clear();
        
        getProcessors().clear();
        
        // Every processor is registered under a key from the string table. The statement handlers
        // look processors up by their keyword's lowercase text or by these same table indexes, so
        // the two must agree or a later lookup returns null and the cast in the handler fails.
        getProcessors().put(strings[17], new IfProcessor(getNodeVar()));
        getProcessors().put(strings[29], new IfElseProcessor(getNodeVar()));
        getProcessors().put(strings[27], new IfElseIfProcessor(getNodeVar()));
        getProcessors().put(strings[19], new IfEndProcessor(getNodeVar()));
        getProcessors().put(strings[22], new ForProcessor(getNodeVar()));
        getProcessors().put(strings[31], new ForEndProcessor(getNodeVar()));
        // The assignment processor is registered under a literal key, not a table entry.
        getProcessors().put("", new AssignProcessor(getNodeVar()));
        getProcessors().put(strings[24], new GoSubProcessor(getNodeVar()));
        getProcessors().put(strings[28], new SleepProcessor(getNodeVar()));
        getProcessors().put(strings[33], new UntilProcessor(getNodeVar()));
        getProcessors().put(strings[7], new WaitProcessor(getNodeVar()));
        getProcessors().put(strings[13], new ExitProcessor(getNodeVar()));
        getProcessors().put(strings[15], new ReturnProcessor(getNodeVar()));
        getProcessors().put(strings[30], new LabelProcessor(getNodeVar()));
        getProcessors().put(strings[32], new BlankLineProcessor(getNodeVar()));
        getProcessors().put(strings[12], new CommentProcessor(getNodeVar()));
        getProcessors().put(strings[26], new PrintProcessor(getNodeVar()));
        getProcessors().put(strings[9], new FormatProcessor(getNodeVar()));
        getProcessors().put(strings[6], new WhileProcessor(getNodeVar()));
        getProcessors().put(strings[10], new WhileEndProcessor(getNodeVar()));
        getProcessors().put(strings[18], new ImportProcessor(getNodeVar()));
        // The object-oriented processors also get the shared ObjectOrientedAction, along with the
        // shared NodeVariable that every processor gets.
        getProcessors().put(strings[11], new NewProcessor(getNodeVar(), getOoAction()));
        getProcessors().put(strings[20], new CallProcessor(getNodeVar()));
        getProcessors().put(strings[8], new OSubProcessor(getNodeVar(), getOoAction()));
        getProcessors().put(strings[14], new OOFunProcessor(getNodeVar(), getOoAction()));
        getProcessors().put(strings[25], new SOFunProcessor(getNodeVar(), getOoAction()));
        getProcessors().put(strings[21], new SSubProcessor(getNodeVar(), getOoAction()));
        getProcessors().put(strings[16], new SSFunProcessor(getNodeVar(), getOoAction()));
        getProcessors().put(strings[23], new OSFunProcessor(getNodeVar(), getOoAction()));

        // The toggle happens at most once per initialize call and depends only on the value
        // captured at entry.
        if(flag)
        {
            Node.z = !Node.z;
        }
    }
    
    
	 /**
     * Consumes the arguments to the evaluation.
     */
    public ArrayList<Object> consumeEvalArguments()
    {
        // The caller receives the list as it stands, and a fresh empty list takes its place. For
        // example, after two argument nodes have each added a value, this returns a list of size 2
        // and leaves an empty list for the next statement.
        ArrayList<Object> results = arguments;
        // Without this reset, the next statement's arguments would be appended after the ones just
        // handed to a processor.
        resetEvalArguments();
        
        return results;
    }


	 /**
    * Resets the list of arguments to the evaluation.
    */
   private void resetEvalArguments()
   {
       arguments = new ArrayList<Object>();
   }


    /**
     * Sets the value of an script variable node.
     * @param node Node to hold the script variable.
     * @param variable Copy of the script variable to store.
     */
	 private void setNode(Node node, ScriptVariable variable)
	 {
	     // The debug text is built from the node and the value before storing, and it is only
	     // logged when verbose is set.
	     showDebug(strings[2] + node.toString() + strings[1] + (variable.toPrintString()) + strings[3]);
	     // The key is the node's printed text, so two nodes that print the same text share one
	     // entry and the later write wins. A copy is stored, so later renaming or changes to the
	     // value on the stack do not alter what was saved.
	     nodes.put(node.toString(), variable.makeCopy());
	 }
	 
	 /**
      * Sets the value of an object node.
      * @param node Node to hold the object.
      * @param object Script object to store.
      */
 	 private void setNode(Node node, ScriptObject object)
 	 {
 		// Unlike the variable overload, this one does not copy the object before storing it.
 		showDebug(strings[2] + node.toString() + strings[1] + object.toString() + strings[3]);
 		// The object itself goes into the same map as the variables, under the same kind of text
 		// key.
 		nodes.put(node.toString(), object);
 	 }
 	 
 	 /**
      * Returns the ScriptVariable held in memory for a node.
      * @param node Node holding the script variable.
      * @return ScriptVariable associated to the given node.
      * @throws FailedToParseScriptException If the requested node is empty.
      */
 	 private ScriptVariable getNode(Node node) throws FailedToParseScriptException
     {
         // The lookup goes by the node's printed text, so it finds whatever was last stored under
         // that text.
         return getNode(node.toString());
     }
 	 
 	 /**
      * Returns the script object stored in memory for a node.
      * @param node Node holding the script object.
      * @return Script object associated to the given node.
 	  * @throws FailedToParseScriptException If no value is stored for the node.
      */
     private ScriptObject getNodeAsScriptObject(Node node) throws FailedToParseScriptException
     {
    	 // This delegates to the name-based lookup, using the node's printed text as the key.
    	 return getNodeAsScriptObject(node.toString());
     }
     
 	 /**
      * Returns the script object stored in memory for a node.
      * @param name Node holding the script object.
      * @return Script object associated to the given node.
 	  * @throws FailedToParseScriptException If no value is stored for the node.
      */
     private ScriptObject getNodeAsScriptObject(String name) throws FailedToParseScriptException
     {
    	// A missing entry stops the parse with an exception, so callers never get null from this
    	// method.
    	if(nodes.get(name) == null)
 		{
  	      	showDebug(strings[98] + name + strings[3]);
            throw new FailedToParseScriptException(strings[109]);
 	    }
    	
 		// The debug message reads the stored entry a second time, just to print it.
 		showDebug(strings[100] + name + strings[99]
 				+ nodes.get(name).toString() + strings[3]);
 		// The entry is cast to ScriptObject, so if a ScriptVariable was stored under the same
 		// text, this throws a ClassCastException.
 		return (ScriptObject)nodes.get(name);
     }
 	 
 	 /**
      * Returns the ScriptVariable held in memory for a node.
      * @param name Node holding the script variable..
      * @return ScriptVariable associated to the given node.
      * @throws FailedToParseScriptException If the requested node is empty.
      */
     private ScriptVariable getNode(String name) throws FailedToParseScriptException
     {
         // A missing entry throws with the internal-error message, so callers never get null back.
         if(nodes.get(name) == null)
         {
        	 showDebug(strings[98] + name + strings[3]);
            throw new FailedToParseScriptException( logString(LogMessages.INTERPRETER_INTERNAL_ERROR) );
        }

	    // The debug message reads the entry again and casts it, so it fails the same way as the
	    // return below if the wrong type is stored.
	    showDebug(strings[100] + name + strings[99]
	        + ((ScriptVariable)nodes.get(name)).toString() + strings[3]);
        // The stored copy itself is returned, not a new copy, so a caller that renames it also
        // renames the saved entry.
        return (ScriptVariable)nodes.get(name);
    }
    
     
	 /**
     * {@inheritDoc}
     */
    @Override
    public void outAIfStatement(AIfStatement expression)
    {
        // The expression list has already been left by this point, so its value is already in the
        // nodes map.
        showDebug(strings[43] + expression.getExpressionList() + "");

        // The if token's text is lowercased to form the key, which is also what getProcessor will
        // use afterward.
        setEvalAction(expression.getIf().getText().toLowerCase());
        
        IfProcessor processor = (IfProcessor)getProcessors().get(getEvalAction());
        // This reads the value that outAOperationExpressionExpressionList saved under the
        // condition's text and turns it into a Boolean.
        Boolean result = getNode(expression.getExpressionList()).toBoolean();
        // The result stays on the shared IfProcessor until the next if statement overwrites it.
        processor.setEvaluateResult(result);
    }
    
    
/** 
      * {@inheritDoc}
      */ 
    @Override 
    public void outAElseifStatement(AElseifStatement expression)
    {
        showDebug(strings[0] + expression.getExpressionList() + "");

        // This is the same pattern as outAIfStatement, except that the key comes from the elseif
        // token.
        setEvalAction(expression.getElseif().getText().toLowerCase());
        
        IfElseIfProcessor processor = (IfElseIfProcessor)getProcessors().get(getEvalAction());
        // The condition has to have been saved under its own text by the expression-list handler,
        // or getNode throws.
        Boolean result = getNode(expression.getExpressionList()).toBoolean();
        processor.setEvaluateResult(result);
    }
    
    
 
      /**
      * {@inheritDoc}
      */
      @Override
      public void outAElseStatement(AElseStatement expression)
      {
          showDebug(strings[80] + expression.getElse() + "");

          // An else carries no data, so the only effect is to choose its processor.
          setEvalAction(expression.getElse().getText().toLowerCase());
      }
    
    
	 /**
	  * {@inheritDoc}
	  */
	 @Override
	 public void outAEndifStatement(AEndifStatement expression)
	 {
	     showDebug(strings[49] + expression.getEndif() + "");
	
	     // Only the processor key is recorded here, because an endif carries no data.
	     setEvalAction(expression.getEndif().getText().toLowerCase());
	 }
	
	 /**
	  * {@inheritDoc}
	  */
	 @Override
	 public void outAAssignStatement(AAssignStatement expression)
	 {
	     showDebug(strings[106] + expression.getScriptVariable() + strings[107]
	        + expression.getExpressionList() + "");
	     
	     // The key comes from the assign token, lowercased.
	     setEvalAction(expression.getAssign().getText().toLowerCase());
	     
	     // The value is read before the processor lookup, so a missing value throws before the
	     // processor is touched.
	     ScriptVariable node = getNode(expression.getExpressionList());
	     AssignProcessor processor = (AssignProcessor)getProcessors().get(getEvalAction());
	     
	     // The assignee is the variable token's text with its spaces trimmed.
	     processor.setAssigneeName(expression.getScriptVariable().getText().trim());
	     // The processor gets its own copy, so later walks that mutate saved entries cannot change
	     // the value it will assign.
	     processor.setEvalVariable(((ScriptVariable)node).makeCopy());
	 }
	
	 /**
	  * {@inheritDoc}
	  */
	 @Override
	 public void outAGosubStatement(AGosubStatement expression)
	 {
	     showDebug(strings[105] + expression.getGosub() + " " + expression.getIdentifier() + "");
	     
	     // The key comes from the gosub token, so getProcessor returns the GoSubProcessor.
	     setEvalAction(expression.getGosub().getText().toLowerCase());        
	     
	     GoSubProcessor processor = (GoSubProcessor)getProcessors().get(getEvalAction());
	     // Only the subroutine name is recorded, and the processor resolves it later.
	     processor.setSubname(expression.getIdentifier().getText().trim());
	 }
	
	 /**
	  * {@inheritDoc}
	  */
	 @Override
	 public void outASleepStatement(ASleepStatement expression)
	 {
	     showDebug(strings[35] + expression.getExpressionList() + "");
	
	     // The key comes from the sleep token.
	     setEvalAction(expression.getSleep().getText().toLowerCase());
	     
	     SleepProcessor processor = (SleepProcessor)getProcessors().get(getEvalAction());
	     
	     // The computed value is passed on as text, taken from its toString, and the processor
	     // interprets that text itself.
	     processor.setSleepTime(getNode(expression.getExpressionList()).getValue().toString() );
	 }
	
	 /**
	  * {@inheritDoc}
	  */
	 @Override
	 public void outAWaitStatement(AWaitStatement expression)
	 {
	     showDebug(strings[64] + expression.getExpressionList() + "");
	     
	     // This follows the same route as sleep: the saved expression value goes to the
	     // WaitProcessor as text.
	     setEvalAction(expression.getWait().getText().toLowerCase());
	     WaitProcessor processor = (WaitProcessor)getProcessors().get(getEvalAction());
	     // The value comes from the saved expression under the expression list's text.
	     processor.setWaitTime(getNode(expression.getExpressionList()).getValue().toString() );
	 }
	
	 /**
	  * {@inheritDoc}
	  */
	 @Override
	 public void outAUntilStatement(AUntilStatement expression)
	 {
	     showDebug(strings[57] + expression.getWaitvar().getText() + strings[58] 
	        + expression.getTimeoutvar().getText() + "");
	     
	     // The key comes from the until token.
	     setEvalAction(expression.getUntil().getText().toLowerCase());        
	     UntilProcessor processor = (UntilProcessor)getProcessors().get(getEvalAction());

	     // Both the variable and the timeout are passed as raw token text, not as evaluated
	     // values. Any resolution happens in UntilProcessor.
	     processor.setVariableName(expression.getWaitvar().getText().trim());
        processor.setTimeout(expression.getTimeoutvar().getText().trim());
	 }
	
	 /**
	  * {@inheritDoc}
	  */
	 @Override
	 public void outAExitStatement(AExitStatement expression)
	 {
	     showDebug(strings[103] + expression.getExit() + "");
	     
	     // Exit carries no data, so it only chooses its processor.
	     setEvalAction(expression.getExit().getText().toLowerCase() );
	 }
	
	 /**
	  * {@inheritDoc}
	  */
	 @Override
	 public void outAReturnStatement(AReturnStatement expression)
	 {
	     showDebug(strings[94] + expression.getValue() + "");
	     
	     // The key is set whether or not a value follows the return keyword.
	     setEvalAction(expression.getReturn().getText().toLowerCase() );
	     
	     // A bare return skips the setter, so the processor's return variable stays as it was.
	     if(expression.getValue() != null)
	     {
	     	ReturnProcessor processor = (ReturnProcessor)getProcessors().get(getEvalAction());
	        // The returned value is wrapped in a new ScriptVariable, named by a table entry, that
	        // holds the saved expression's value.
	        processor.setReturnVar(new ScriptVariable(strings[15],
	           getNode(expression.getValue()).getValue()));
	     }
	 }
	
	 /**
	  * {@inheritDoc}
	  */
	 @Override
	 public void outAPrintStatement(APrintStatement expression)
	 {
	     showDebug(strings[85] + expression.getExpressionList() + "");
	     
	     // The key comes from the print token.
	     setEvalAction(expression.getPrint().getText().toLowerCase() );
	     
	     PrintProcessor processor = (PrintProcessor)getProcessors().get(getEvalAction());
	     
	     // A copy is handed over, so the printed value cannot be changed by later walks.
	     processor.setPrintValue(getNode(expression.getExpressionList()).makeCopy());
	 }
	
	 /**
	  * {@inheritDoc}
	  */
	 @Override
	 public void outAFormatStatement(AFormatStatement expression)
	 {
	     showDebug(strings[108] + expression.getArguments().toString() + "");
	
	     // The key comes from the format token.
	     setEvalAction(expression.getFormat().getText().toLowerCase());        
	     
	     FormatProcessor processor = (FormatProcessor)getProcessors().get(getEvalAction());
	 
	     // The target variable name is trimmed, as for assignment.
	     processor.setAssigneeName(expression.getScriptVariable().getText().trim());
	     
	     // The argument handlers ran on the child nodes before this method, so the list already
	     // holds every argument of this statement, and consuming it clears the list for the next
	     // statement.
	     processor.setArguments(consumeEvalArguments() );
	 }
	
	 /**
	  * {@inheritDoc}
	  */
	 @Override
	 public void outAForStatement(AForStatement expression)
	 {
	     // The iterator child was left before this method runs, so outAIteratorIterator has
	     // already given the ForProcessor its list and element names.
	     showDebug(strings[48] + expression.getIterator().toString());
	    
	     // The for statement itself only needs to choose the processor.
	     setEvalAction(expression.getFor().getText().toLowerCase() );
	 }
	
	 /**
	  * {@inheritDoc}
	  */
	 @Override
	 public void outAEndforStatement(AEndforStatement expression)
	 {
	     showDebug(strings[104] + expression.toString());
	     
	     // Only the processor key is recorded here.
	     setEvalAction(expression.getEndfor().getText().toLowerCase() );
	 }
	
	 
/** 
	  * {@inheritDoc}
	  */ 
	 @Override
	 public void outAWhileStatement(AWhileStatement expression)
	 {
	     showDebug(strings[50] + expression.getWhile() + "");
	     
	     // The key comes from the while token.
	     setEvalAction(expression.getWhile().getText().toLowerCase() );
	        
	     WhileProcessor processor = (WhileProcessor)getProcessors().get(getEvalAction());
	     
	     // The condition saved by the expression-list handler is read and turned into a Boolean.
	     Boolean result = getNode(expression.getExpressionList()).toBoolean();
	     
	     // The shared WhileProcessor keeps this result until the next while statement overwrites
	     // it.
	     processor.setEvaluateResult(result);
	 }	
	
	 /**
	  * {@inheritDoc}
	  */
	 @Override
	 public void outAEndwhileStatement(AEndwhileStatement expression)
	 {
	     showDebug(strings[67] + expression.getEndwhile() + "");
	
	     // Only the processor key is recorded here.
	     setEvalAction(expression.getEndwhile().getText().toLowerCase() );
	 }
	
	 /**
	  * {@inheritDoc}
	  */
	 @Override
	 public void outACallStatement(ACallStatement expression)
	 {
	     showDebug(strings[71] + expression.getCall() + " " + expression.getCallparm().toString());
	     
	     // The call token is trimmed as well as lowercased, and outAIdenCallparm or
	     // outAVarCallparm has already set the CallProcessor's target.
	     setEvalAction(expression.getCall().getText().toLowerCase().trim() );
	 } 
	 
	 /**
     * {@inheritDoc}
     */
    @Override
    public void outAImportStatement(AImportStatement expression)
    {
        showDebug(strings[34] + expression.getImport() + "");
        
        // Import carries nothing more that this evaluator reads, so only the key is set.
        setEvalAction(expression.getImport().getText().toLowerCase() );
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void outANewStatement(ANewStatement expression)
    {
        showDebug(strings[114] + expression.getObjectVariable() + strings[113]
           + expression.getIdentifier().getText() + strings[51]
           + expression.getArguments() + "");
        
        // The key comes from the new token.
        setEvalAction(expression.getNew().getText().toLowerCase() );
        
        NewProcessor processor = (NewProcessor)getProcessors().get(getEvalAction());
        
        // The class name is the identifier text, trimmed.
        processor.setClassName(expression.getIdentifier().getText().trim());
        // The argument handlers ran on the child nodes before this method, so consuming the list
        // here hands the constructor arguments to the processor.
        processor.setArguments(consumeEvalArguments());
        // The created object will be stored under the object variable's trimmed name.
        processor.setAssigneeName(expression.getObjectVariable().getText().trim());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void outAMethodStatement(AMethodStatement expression)
    {
        // Nothing is set here. The method-call child already chose the processor key and filled in
        // its processor, so evalAction still points to that processor.
        showDebug(strings[40] + expression.getMethodcall().toString() + "");
    }
    
    
/** 
     * {@inheritDoc}
     */ 
    @Override
    public void outASsubroutineMethodcall(ASsubroutineMethodcall expression)
    {
        showDebug(strings[73] + expression.getObject().getText() + strings[54]
           + expression.getIdentifier().getText() + strings[51]
           + expression.getArguments() + "");

        // Method-call nodes take their key from a table index, not from a token. It is the same
        // index used when the processor was registered.
        setEvalAction(strings[21]);
        
        SSubProcessor processor = (SSubProcessor)getProcessors().get(getEvalAction());

        // The processor gets the method name, the consumed arguments and the variable the call is
        // made on.
        processor.setMethodName(expression.getIdentifier().getText().trim());
        // Consuming the arguments here empties the shared list, so the next statement starts with
        // no arguments.
        processor.setArguments(consumeEvalArguments());
        processor.setVariableName(expression.getObject().getText().trim());
    }
    
    
 
      /**
     * {@inheritDoc}
      */
    @Override
    public void outASvarsfunctionMethodcall(ASvarsfunctionMethodcall expression)
    {
        showDebug(strings[52] + expression.getAssignee().getText().trim() + strings[53]
           + expression.getObject().getText() + strings[54]
           + expression.getIdentifier().getText() + strings[51]
           + expression.getArguments() + "");

        // This is the same pattern as the subroutine form, plus the name of the variable that
        // receives the result.
        setEvalAction(strings[16]);
        
        SSFunProcessor processor = (SSFunProcessor)getProcessors().get(getEvalAction());

        processor.setMethodName(expression.getIdentifier().getText().trim());
        processor.setArguments(consumeEvalArguments());
        processor.setVariableName(expression.getObject().getText().trim());
        // The assignee's text is trimmed, as in the other assigning statements.
        processor.setAssigneeName(expression.getAssignee().getText().trim());
    }
    
    
  /** 
      * {@inheritDoc}
      */ 
    @Override
    public void outAOvarsfunctionMethodcall(AOvarsfunctionMethodcall expression)
    {
        showDebug(strings[86] + expression.getAssignee().getText().trim() + strings[53]
           + expression.getObject().getText() + strings[54]
           + expression.getIdentifier().getText() + strings[51]
           + expression.getArguments() + "");

        // The key is another table index, used for this form where the call is made on an object
        // and the result goes to a variable.
        setEvalAction(strings[23]);
        
        OSFunProcessor processor = (OSFunProcessor)getProcessors().get(getEvalAction());

        processor.setMethodName(expression.getIdentifier().getText().trim());
        // The arguments collected from the child nodes are consumed here.
        processor.setArguments(consumeEvalArguments());
        processor.setVariableName(expression.getObject().getText().trim());
        processor.setAssigneeName(expression.getAssignee().getText().trim());
    }
    
    
	 /**
     * {@inheritDoc}
     */
    @Override
    public void outAOsubroutineMethodcall(AOsubroutineMethodcall expression)
    {
        showDebug(strings[60] + expression.getObject().getText() + strings[54]
           + expression.getIdentifier().getText() + strings[51]
           + expression.getArguments() + "");

        // The subroutine call on an object records the object's name, not a variable's name.
        setEvalAction(strings[8]);
        
        OSubProcessor processor = (OSubProcessor)getProcessors().get(getEvalAction());

        processor.setMethodName(expression.getIdentifier().getText().trim());
        // The argument list is consumed and replaced with an empty one.
        processor.setArguments(consumeEvalArguments());
        processor.setObjectName(expression.getObject().getText().trim());
    }
    
    
	 /**
     * {@inheritDoc}
     */
    @Override
    public void outAOvarofunctionMethodcall(AOvarofunctionMethodcall expression)
    {
        showDebug(strings[62] + expression.getAssignee().getText().trim() + strings[53]
           + expression.getObject().getText() + strings[54]
           + expression.getIdentifier().getText() + strings[51]
           + expression.getArguments() + "");

        // The key is the table index for the function form where both the call target and the
        // result are objects.
        setEvalAction(strings[14]);
        
        OOFunProcessor processor = (OOFunProcessor)getProcessors().get(getEvalAction());

        processor.setMethodName(expression.getIdentifier().getText().trim());
        processor.setArguments(consumeEvalArguments());
        // Both the call target and the assignee are passed by their trimmed names.
        processor.setObjectName(expression.getObject().getText().trim());
        processor.setAssigneeName(expression.getAssignee().getText().trim());
    }
    
    
/** 
     * {@inheritDoc}
     */ 
    @Override
    public void outASvarofunctionMethodcall(ASvarofunctionMethodcall expression) {
    	// The flag is captured before the processor is set up, and the final toggle depends on
    	// this captured value together with Node.z.
    	boolean z = VariableMathBase.z;
        showDebug(strings[86] + expression.getAssignee().getText().trim() + strings[53]
           + expression.getObject().getText() + strings[54]
           + expression.getIdentifier().getText() + strings[51]
           + expression.getArguments() + "");

        // The key is the table index for the function form where the call is made on a variable
        // and the result goes to an object.
        setEvalAction(strings[25]);
        
        SOFunProcessor processor = (SOFunProcessor)getProcessors().get(getEvalAction());

        processor.setMethodName(expression.getIdentifier().getText().trim());
        // Consuming the arguments gives them to this processor and clears the list.
        processor.setArguments(consumeEvalArguments());
        processor.setObjectName(expression.getObject().getText().trim());
        processor.setAssigneeName(expression.getAssignee().getText().trim());
        if (Node.z)
        {
            VariableMathBase.z = !z;
        }
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void outALabelStatement(ALabelStatement expression)
    {
        showDebug(strings[72] + expression.getLabel() + "");

        // The label's key is a table index, and its processor gets the trimmed label text.
        setEvalAction(strings[30]);
        
        LabelProcessor processor = (LabelProcessor)getProcessors().get(getEvalAction());
        
        processor.setLabel(expression.getLabel().getText().trim());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void outABlanklineStatement(ABlanklineStatement expression)
    {
        showDebug(strings[93]);

        // A blank line only chooses its processor, so the caller still gets a processor for a line
        // that does nothing.
        setEvalAction(strings[32]);
    }
    
    
/** 
     * {@inheritDoc}
     */ 
    @Override
    public void outACommentStatement(ACommentStatement expression)
    {
        showDebug(strings[112] + expression.getComment() + "");
        
        // A comment line only chooses its processor.
        setEvalAction(strings[12]);
    }   

/** 
     * {@inheritDoc}
     */ 
    @Override
    public void outAIteratorIterator(AIteratorIterator expression)
    {
        showDebug(strings[68] + expression.getElem().getText() + strings[69]
           + expression.getList().getText());
        // The ForProcessor is fetched by its fixed key, not through evalAction, because the
        // enclosing for statement has not been left yet and has not set the key.
        ForProcessor processor = (ForProcessor)getProcessors().get(strings[22]);
        
        // Both the list name and the element name are stored as trimmed token text, and the
        // processor resolves them later.
        processor.setListName(expression.getList().getText().trim());
        processor.setVariableName(expression.getElem().getText().trim());
    }
    
    
/** 
     * {@inheritDoc}
     */ 
    @Override
    public void outAIdenCallparm(AIdenCallparm expression)
    {
        showDebug(strings[102] + expression.getIdentifier().getText());

        // The CallProcessor is fetched by its fixed key for the same reason: the call statement
        // sets evalAction only after this child has been handled.
        CallProcessor processor = (CallProcessor)getProcessors().get(strings[20]);

        // The script name is set and the variable name is cleared, so only one way of naming the
        // script is left set on the shared processor.
        processor.setScriptName(expression.getIdentifier().getText());
        processor.setScriptVarName("");
    }
    
    
/** 
     * {@inheritDoc}
     */ 
    @Override
    public void outAVarCallparm(AVarCallparm expression)
    {
        showDebug(strings[97] + expression.getScriptVariable().getText());
        
        CallProcessor processor = (CallProcessor)getProcessors().get(strings[20]);
        
        // This is the reverse of outAIdenCallparm: the variable name is set and the direct script
        // name is cleared.
        processor.setScriptVarName(expression.getScriptVariable().getText());
        processor.setScriptName("");
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void outABooleanEvaluation(ABooleanEvaluation expression)
    {
        showDebug(strings[36] + expression.getBoolean() + "");
        
        // The result is true only when the trimmed boolean text equals a table entry, ignoring
        // case. Any other text gives false.
        boolean value = expression.getBoolean().toString().trim()
           .equalsIgnoreCase(strings[37]);
        // Evaluations are saved in the nodes map but not pushed onto the stack.
        // outAEvaluationValue later reads them from the map and pushes them.
        setNode(expression, new ScriptVariable(expression.toString(), value));
    }
    
    
/** 
     * {@inheritDoc}
     */ 
    @Override
    public void outASexistsEvaluation(ASexistsEvaluation expression)
    {
        showDebug(strings[65] + expression.getScriptVariable() + "");

        // The value is true when NodeVariable reports a script variable with the trimmed name in
        // the current context.
        setNode(expression, new ScriptVariable(expression.toString(), isContextScriptVariable(expression.getScriptVariable().getText().trim())));
    }
    
    
/** 
     * {@inheritDoc}
     */ 
    @Override
    public void outAOexistsEvaluation(AOexistsEvaluation expression)
    {
        showDebug(strings[55] + expression.getObjectVariable() + "");
        
        // The value is true when an object variable with that name exists in the context.
        setNode(expression, new ScriptVariable(expression.toString(), isContextScriptObject(expression.getObjectVariable().getText().trim())));
    }
    
    
/** 
     * {@inheritDoc}
     */ 
    @Override
    public void outAEmptyEvaluation(AEmptyEvaluation expression)
    {
        showDebug(strings[45] + expression.getScriptVariable() + "");
        // The variable is checked first, so an undefined name is handled before the context lookup
        // below.
        ScriptVariable result = null;
        // An undefined variable counts as empty.
        if (!isContextScriptVariable(expression.getScriptVariable().getText().trim()))
        {
        	result = new ScriptVariable(expression.toString(), true);
        	// When the flag is false, the true result is saved and the method returns without
        	// looking the variable up.
        	if (!VariableMathBase.z) {
        		setNode(expression, result); return;
        	}
        }
        // For a defined variable, the answer comes from that variable's own isEmpty check.
        ScriptVariable contextVar = getContextScriptVariable(expression.getScriptVariable().getText().trim());

        result = new ScriptVariable(expression.toString());

        result.setValue(contextVar.isEmpty());
        
        // The result is saved under the evaluation's text, for outAEvaluationValue to pick up.
        setNode(expression, result);
    }

    
 /** 
      * {@inheritDoc}
      */ 
     @Override
     public void outAOperationExpressionExpressionList(AOperationExpressionExpressionList expression)
     {
         showDebug(strings[92] + expression.getOperationList() + "");
         
         // After the operation list has been left, exactly one value is left on top of the stack
         // for it. Popping it here brings the stack back to its depth before the expression. For
         // example, in 1 + 2 the two numbers are pushed, the plus pops both and pushes the sum,
         // and this pop removes the sum.
         ScriptVariable result = getOperands().pop();
         
         // The value is renamed to the expression's trimmed text before it is saved.
         result.setName(expression.toString().trim());
         
         // This saved entry is what statement handlers such as outAIfStatement and
         // outAAssignStatement read through getNode.
         setNode(expression, result);
     }
     

 /** 
      * {@inheritDoc}
      */ 
     @Override
     public void outAFactorOperationList(AFactorOperationList expression)
     {
         // A lone factor has already pushed its value, so the list passes it through unchanged.
         showDebug(strings[95] + expression.getFactor().toString() + "");
     }
     
    
 /** 
      * {@inheritDoc}
      */ 
     @Override
     public void outAPlusOperationList(APlusOperationList expression)
     {
         showDebug(strings[42] + expression.getFactor().toString() + strings[41]
            + expression.getOperationList().toString());
         
         // The right operand is popped first, because it was pushed last. The left operand comes
         // out second, and the order matters for subtraction and division.
         ScriptVariable var2 = getOperands().pop();
         ScriptVariable var1 = getOperands().pop();
         
         // NodeOperate combines the two operands, and pushing its result makes the stack one entry
         // shorter than before the two pops.
         ScriptVariable result = getNodeOp().operate(var1, "", 
            var2);

         // The result stays on the stack for the enclosing operation or for
         // outAOperationExpressionExpressionList.
         getOperands().push(result);
     }
     

 /** 
      * {@inheritDoc}
      */ 
     @Override
     public void outAMinusOperationList(AMinusOperationList expression)
     {
         showDebug(strings[70] + expression.getFactor().toString() + strings[41]
            + expression.getOperationList().toString());

         // As with plus, the right operand comes off the stack first.
         ScriptVariable var2 = getOperands().pop();
         ScriptVariable var1 = getOperands().pop();
         
         // The difference is left on the stack as one value in place of the two operands.
         ScriptVariable result = getNodeOp().operate(var1, "", 
            var2);

         getOperands().push(result);
     }

    
 /** 
      * {@inheritDoc}
      */ 
     @Override
     public void outANotOperationList(ANotOperationList expression)
     {
         showDebug(strings[82] + expression.getFactor().toString());

         // This is a single-operand operation, so only one entry is popped.
         ScriptVariable var = getOperands().pop();
         
         // The operand's Boolean is negated, and the result is named after this node's trimmed
         // text.
         ScriptVariable result = new ScriptVariable(expression.toString().trim(),
         	!var.toBoolean().booleanValue());

         getOperands().push(result);
     }
    
    
 /** 
      * {@inheritDoc}
      */ 
     @Override
     public void outAAndOperationList(AAndOperationList expression)
     {
         showDebug(strings[63] + expression.getFactor().toString() + strings[41]
            + expression.getOperationList().toString());

         // Both operand subtrees have already been walked, so the && below only skips the second
         // Boolean conversion, not the evaluation of the right-hand side.
         ScriptVariable var2 = getOperands().pop();
         ScriptVariable var1 = getOperands().pop();
         
         // The result is a new boolean ScriptVariable named after this node's text.
         ScriptVariable result = new ScriptVariable(expression.toString().trim(),
         	var1.toBoolean().booleanValue() && var2.toBoolean().booleanValue());

         getOperands().push(result);
     }
    
    
 /** 
      * {@inheritDoc}
      */ 
     @Override
     public void outAOrOperationList(AOrOperationList expression)
     {
         showDebug(strings[110] + expression.getFactor().toString() + strings[41]
            + expression.getOperationList().toString());

         // As with and, both sides have already been evaluated before the || is applied.
         ScriptVariable var2 = getOperands().pop();
         ScriptVariable var1 = getOperands().pop();
         
         // The result is a new boolean ScriptVariable that takes the place of the two popped
         // operands.
         ScriptVariable result = new ScriptVariable(expression.toString().trim(), 
         	var1.toBoolean().booleanValue() || var2.toBoolean().booleanValue());

         getOperands().push(result);
     }
     
     
     /** 
      * {@inheritDoc}
      */ 
     @Override
     public void outAValueFactor(AValueFactor expression)
     {
         // The value node below has already pushed its operand, so nothing is done here.
         showDebug(strings[90] + expression.getValue().toString() + "");
     }
     
     
 /** 
      * {@inheritDoc}
      */ 
     @Override
     public void outAEqualFactor(AEqualFactor expression)
     {
         showDebug(strings[77] + expression.getEqual().getText() + strings[4]
            + expression.getValue().toString() + "");
         
         // The right-hand value is popped first and the left-hand value second.
         ScriptVariable var2 = getOperands().pop();
         ScriptVariable var1 = getOperands().pop();
         
         // NodeCompare produces a plain boolean, and Boolean.toString turns it into the text true
         // or false before it is stored.
         boolean tmpNodeValue = getNodeComp().compare(var1, strings[76],
            var2);
         // For example, comparing 3 with 3 gives a ScriptVariable whose value is the string true,
         // not a Boolean object.
         ScriptVariable result = new ScriptVariable(expression.toString(), Boolean.toString(tmpNodeValue));

         // The result is pushed for enclosing operators and also saved under this node's text, so
         // both the stack and the map can reach it.
         getOperands().push(result);       
         
         setNode(expression, result);
     }

     /** 
      * {@inheritDoc}
      */ 
     @Override
     public void outANotEqualFactor(ANotEqualFactor expression)
     {
         showDebug(strings[47] + expression.getNotEqual().getText() + strings[4]
            + expression.getValue().toString() + "");

         // As with equality, the left operand is the second one popped.
         ScriptVariable var2 = getOperands().pop();
         ScriptVariable var1 = getOperands().pop();
         
         boolean tmpNodeValue = getNodeComp().compare(var1, strings[46],
            var2);
         // The comparison result is stored as text, the same way as for equality.
         ScriptVariable result = new ScriptVariable(expression.toString(), Boolean.toString(tmpNodeValue));

         getOperands().push(result);
         
         setNode(expression, result);
     }
     
     
 /** 
      * {@inheritDoc}
      */ 
     @Override
     public void outAGreaterThanFactor(AGreaterThanFactor expression)
     {
         showDebug(strings[5] + expression.getGreaterThan().getText() + strings[4]
            + expression.getValue().toString() + "");
         
         // The operands come off the stack right first, then left.
         ScriptVariable var2 = getOperands().pop();
         ScriptVariable var1 = getOperands().pop();
         
         boolean tmpNodeValue = getNodeComp().compare(var1, "", var2);
         // The boolean result is stored as text, pushed, and saved.
         ScriptVariable result = new ScriptVariable(expression.toString(), Boolean.toString(tmpNodeValue));

         getOperands().push(result);
         
         setNode(expression, result);
     }
     
     
 /** 
      * {@inheritDoc}
      */ 
     @Override
     public void outAGreaterThanOrEqualFactor(AGreaterThanOrEqualFactor expression)
     {
         showDebug(strings[39] + expression.getGreaterThanOrEqual().getText()
            + strings[4] + expression.getValue().toString() + "");
    
         // The right operand is popped first.
         ScriptVariable var2 = getOperands().pop();
         ScriptVariable var1 = getOperands().pop();
         
         boolean tmpNodeValue = getNodeComp().compare(var1, strings[38], var2);
         // The result follows the same text form as the other comparisons.
         ScriptVariable result = new ScriptVariable(expression.toString(), Boolean.toString(tmpNodeValue));

         getOperands().push(result);
         
         setNode(expression, result);
     }

    
 /** 
      * {@inheritDoc}
      */ 
     @Override
     public void outALessThanFactor(ALessThanFactor expression)
     {
         showDebug(strings[83] + expression.getLessThan().getText() + strings[4]
            + expression.getValue().toString() + "");
         
         // The right operand is popped first, then the left.
         ScriptVariable var2 = getOperands().pop();
         ScriptVariable var1 = getOperands().pop();
         
         boolean tmpNodeValue = getNodeComp().compare(var1, "", var2);
         // The boolean result is stored as text before it is pushed and saved.
         ScriptVariable result = new ScriptVariable(expression.toString(), Boolean.toString(tmpNodeValue));

         getOperands().push(result);
         
         setNode(expression, result);
     }
     
 /** 
      * {@inheritDoc}
      */ 
     @Override
     public void outALessThanOrEqualFactor(ALessThanOrEqualFactor expression)
     {
         showDebug(strings[83] + expression.getLessThanOrEqual().getText()
            + strings[4] + expression.getValue().toString() + "");
         
         // The operands are popped in the same right-then-left order.
         ScriptVariable var2 = getOperands().pop();
         ScriptVariable var1 = getOperands().pop();
         
         boolean tmpNodeValue = getNodeComp().compare(var1, strings[84], var2);
         // The result is pushed and also saved under this node's text.
         ScriptVariable result = new ScriptVariable(expression.toString(), Boolean.toString(tmpNodeValue));

         getOperands().push(result);
         
         setNode(expression, result);
     }

     
 /** 
      * {@inheritDoc}
      */ 
     @Override
     public void outADivFactor(ADivFactor expression)
     {
         showDebug(strings[66] + expression.getDiv().getText() + strings[4]
            + expression.getValue().toString() + "");

         // Unlike the comparisons, the arithmetic factors only push their result and do not save
         // it in the nodes map.
         ScriptVariable var2 = getOperands().pop();
         ScriptVariable var1 = getOperands().pop();
         
         // NodeOperate is given the left operand first, so the dividend is the value that was
         // pushed earlier.
         ScriptVariable result = getNodeOp().operate(var1, "",
            var2);

         getOperands().push(result);
     }
     
     
/** 
      * {@inheritDoc}
      */ 
     @Override
     public void outAMultFactor(AMultFactor expression)
     {
         showDebug(strings[116] + expression.getMult().getText() + strings[4]
            + expression.getValue().toString() + "");
    
         // The right operand comes off the stack first.
         ScriptVariable var2 = getOperands().pop();
         ScriptVariable var1 = getOperands().pop();
         
         // The product takes the place of both operands on the stack.
         ScriptVariable result = getNodeOp().operate(var1, "",
            var2);
         
         getOperands().push(result);
     }
     
 /** 
      * {@inheritDoc}
      */ 
     @Override
     public void outAModFactor(AModFactor expression)
     {
         showDebug(strings[44] + expression.getMod().getText() + strings[4]
            + expression.getValue().toString() + "");
         
         // The right operand is popped first, so the left operand is the one pushed earlier.
         ScriptVariable var2 = getOperands().pop();
         ScriptVariable var1 = getOperands().pop();
         
         // The result is only pushed, not saved in the map.
         ScriptVariable result = getNodeOp().operate(var1, "",
                  var2);
 
         getOperands().push(result );
     }
     
 /** 
      * {@inheritDoc}
      */ 
     @Override
     public void outAConcaFactor(AConcaFactor expression)
     {
         showDebug(strings[91] + expression.getConca().getText() + strings[4]
            + expression.getValue().toString() + "");
         
         // The right-hand piece is popped first, so NodeOperate receives the pieces in the order
         // they appear in the source.
         ScriptVariable var2 = getOperands().pop();
         ScriptVariable var1 = getOperands().pop() ;
         
         // The joined value is left on the stack for the enclosing operation.
         ScriptVariable result = getNodeOp().operate(var1, "",
                  var2 );
 
         getOperands().push(result );
     }

    /** 
      * {@inheritDoc}
      */ 
     @Override
     public void outASimpleargArguments(ASimpleargArguments expression)
     {
         showDebug(strings[111] + expression.getArgvalue() + "");
         // When the argument text starts with the literal prefix, the saved entry is treated as a
         // script object, and the object it wraps is added to the list.
         if (expression.getArgvalue() != null && expression.getArgvalue().toString().startsWith(""))
         {
         	// The lookup throws if nothing was saved under the argument text, so a missing object
         	// stops the parse.
         	ScriptObject obj = getNodeAsScriptObject(expression.getArgvalue());
         	if(obj!=null)
         	{
         		getArguments().add(obj.getObject());
         	}
         	
         	// When the flag is false, the method returns after the object path, so the same
         	// argument is not also added as a variable.
         	if(!VariableMathBase.z)
            {
                return;
            }          
         }
         if(expression.getArgvalue() != null)
         {
             // The saved variable itself is added, not a copy, so the processor that consumes the
             // list shares that instance with the nodes map.
             ScriptVariable userVar = getNode(expression.getArgvalue());
             if (userVar != null)
             {
             	getArguments().add(userVar);
             }
         }
     }
     
 /** 
      * {@inheritDoc}
      */ 
     @Override
     public void outAMultiargArguments(AMultiargArguments expression)
     {
         // The flag is captured once, and both branches below use this copy.
         boolean z = VariableMathBase.z;
         
         showDebug(strings[88] + expression.getArgvalue() 
            + strings[87] + expression.getArguments() + "");
         
         // The nested arguments node was left before this method runs, and its saved entry is
         // found under its printed text.
         String tmpStringValue = expression.getArguments().toString();

         // Under the object prefix, this node's own entry becomes a reference to the nested
         // arguments' saved object.
         if(tmpStringValue.startsWith(""))
         {
             setNode(expression, getNodeAsScriptObject(tmpStringValue));
             if (z) {
                 // When the captured flag is set, the variable entry replaces the object entry
                 // just stored.
                 ScriptVariable result = getNode(expression.getArguments());

                 // Renaming changes the saved entry that getNode returned, and setNode then stores
                 // a renamed copy under this node's text.
                 result.setName(expression.toString().trim());

                 setNode(expression, result);
             }
         }
         else
         {
             // In the variable path, the nested arguments' value is saved again under this node's
             // trimmed text.
             ScriptVariable result = getNode(expression.getArguments());
 
             result.setName(expression.toString().trim());
             
             setNode(expression, result);
         }
         
         // Because the nested arguments were handled first, the values they added are already in
         // the list, and this node's own argument is appended after them.
         if(expression.getArgvalue() != null && expression.getArgvalue().toString().startsWith(""))
         {
         	// This is the same object-or-variable choice as in outASimpleargArguments, applied to
         	// this node's own argument.
         	ScriptObject obj = getNodeAsScriptObject(expression.getArgvalue());
         	if(obj != null)
         	{
         		getArguments().add(obj.getObject());
         	}
         	
         	// When the captured flag is false, an object argument ends the method here, so it is
         	// added only once.
         	if(!z)
            {
                return;
            }          
         }

        if(expression.getArgvalue() != null)
         {
             // Variables are added as the saved instance, not as a copy.
             ScriptVariable userVar = getNode(expression.getArgvalue());
             if (userVar != null)
             {
             	getArguments().add(userVar);
             }
         }
     }
     
     
/** 
      * {@inheritDoc}
      */ 
     @Override
     public void outABooleanValue(ABooleanValue expression)
     {
         showDebug(strings[61] + expression.getBooleanLiteral() + "");
    
         // The literal node is converted to a Boolean through ScriptVariable.toBoolean, and a
         // second variable then holds that Boolean under the same name.
         Boolean boolObject = new ScriptVariable(expression.toString().trim(), 
         	expression.getBooleanLiteral() ).toBoolean();
         
         ScriptVariable result = new ScriptVariable(expression.toString().trim(), 
         	boolObject );
         
         // Only the map entry is written here.
         setNode(expression, result);
         
         // the true or false literal handler has already pushed the value
     }
     
     
/** 
      * {@inheritDoc}
      */ 
     @Override
     public void outANumberValue(ANumberValue expression)
     {
         showDebug(strings[59] + expression.getNumber() + "");
         // The raw number token text decides which numeric type is used.
         String val = expression.getNumber().getText();
         // When the text ends with a suffix character, the digits before it are parsed as a Long.
         // For example, a five-character token gives a four-digit Long.
         if (val.endsWith("") || val.endsWith(""))
        {
             ScriptVariable result = new ScriptVariable(expression.toString().trim(), new Long(Long.parseLong(val
                 .substring(0, val.length() - 1))));
             
             // The Long is pushed and also saved, like any other value node.
             getOperands().push(result);
             
             setNode(expression, result);
             // When the flag is false, the method returns so the same token is not parsed again as
             // an Integer.
             if (!VariableMathBase.z) 
             {
                 return;
             }
         }
         
         // Plain numbers are parsed as Integer, so text outside the int range, such as 3000000000,
         // throws a NumberFormatException.
         ScriptVariable result = new ScriptVariable(expression.toString().trim(), new Integer(Integer.parseInt(expression
               .getNumber().getText())));
         
         getOperands().push(result);
         
         setNode(expression, result);
     }

 /** 
      * {@inheritDoc}
      */ 
     @Override
     public void outAFloatValue(AFloatValue expression)
     {
         showDebug(strings[79] + expression.getFloat() + "");
         
        // Float text is parsed with Float.parseFloat, and malformed text throws a
        // NumberFormatException.
        ScriptVariable result = new ScriptVariable(expression.toString().trim(), 
              new Float(Float.parseFloat(expression.getFloat().getText()) ));
        
        setNode(expression, result);
        
        // Saving and pushing in either order gives the same result, because the map stores a copy.
        getOperands().push(result );
     }

    
        
/** 
      * {@inheritDoc}
      */ 
     @Override
     public void outAVariableValue(AVariableValue expression)
     {
         showDebug(strings[81] + expression.getScriptVariable() + "");
         ScriptVariable contextVar = null;
     	
         // The variable name is the token text with its spaces trimmed.
         String name = expression.getScriptVariable().getText().trim();
     	
         // A known variable is taken from the context, and an unknown name becomes a new
         // ScriptVariable that holds only the name.
         if (isContextScriptVariable(name))
         {
        	 contextVar = getContextScriptVariable(name);
         }
         else
         {
        	 contextVar = new ScriptVariable(name);
         }
        
        // The name is set on the resolved variable before it is saved and pushed.
        contextVar.setName(name);
        
        // The map gets a copy, while the stack gets the same instance that was resolved above.
        setNode(expression, contextVar);
        
        getOperands().push(contextVar);
     }
        
/** 
      * {@inheritDoc}
      */ 
     @Override
     public void outAIdentifierValue(AIdentifierValue expression)
     {
         showDebug(strings[115] + expression.getIdentifier() + "");
    
         // A bare identifier is treated as a value whose content is its own trimmed text.
         ScriptVariable result = new ScriptVariable(expression.toString().trim(), 
              expression.getIdentifier().getText().trim());
         
         setNode(expression, result);
         
         // The identifier value is pushed so that an enclosing operator can use it.
         getOperands().push(result );
     }
        
 /** 
      * {@inheritDoc}
      */ 
     @Override
     public void outAExpressionValue(AExpressionValue expression)
     {
         showDebug(strings[96] + expression.getExpressionList() + "");
         // The nested expression list popped its value off the stack, so this reads the saved
         // entry and pushes a fresh operand that the enclosing operation can pop.
         ScriptVariable result = new ScriptVariable(expression.toString().trim());
         // Only the value is copied. The new variable keeps this node's own name.
         result.setValue(getNode(expression.getExpressionList()).getValue());
         
         setNode(expression, result);
         
         getOperands().push(result);
     }
 
 /** 
      * {@inheritDoc}
      */ 
     @Override
     public void outAStringValue(AStringValue expression)
     {
         showDebug(strings[119] + expression.getString() + "");
         // The string token is trimmed before its delimiters are checked.
         String val = expression.getString().getText().trim();
         
         // When the text starts and ends with the delimiter, the first and last characters are
         // removed. For example, a 7-character token leaves 5 characters.
         if(val.startsWith("") && val.endsWith(""))
         {
             val = val.substring(1);
             val = val.substring(0, val.length() - 1);
         }
         
         // Escape sequences are replaced only after the delimiters have been removed.
         String str = replaceEscapeCharacters(val);
         
         // The third constructor argument marks the value as coming from a string literal.
         ScriptVariable result = new ScriptVariable(expression.toString().trim(), str, true);
         
         setNode(expression, result);
         
         // The string value is both saved and pushed, like the other value nodes.
         getOperands().push(result);
     }
 
 /** 
      * {@inheritDoc}
      */ 
     @Override
     public void outAEvaluationValue(AEvaluationValue expression)
     {
         showDebug(strings[89] + expression.getEvaluation() + "");
         // Evaluation nodes only save their result in the map, so this handler reads that result
         // and pushes it as an operand.
         ScriptVariable result = new ScriptVariable(expression.toString().trim());
         result.setValue(getNode(expression.getEvaluation()).getValue());
         
 
         // This node's own value is pushed but is not saved in the map.
         getOperands().push(result);
     }
     
 /** 
      * {@inheritDoc}
      */ 
     @Override
     public void outAValueArgvalue(AValueArgvalue expression)
     {
         // Nothing is saved here. The argument handlers look up the argument's printed text, which
         // reaches the entry saved by the value node below it.
         showDebug(strings[78]);
     }
     
 /** 
      * {@inheritDoc}
      */ 
     @Override
     public void outAObjectArgvalue(AObjectArgvalue expression)
     {
         showDebug(strings[117] + expression.getObjectVariable().getText().trim() + "");
    	
         // The object variable name is the token text with its spaces trimmed.
         String name = expression.getObjectVariable().getText().trim();
     	
         // An unknown object name stops the walk with an exception that names it.
         if (!getNodeVar().isObjectVariable(name))
         {
            throw new InvalidScriptVariableException(logString(LogMessages.SCRIPT_OBJECT_NOT_FOUND_ERROR, name) );
        }
        // The object itself is saved under this argument's text, where the argument handlers look
        // it up as a ScriptObject.
        setNode(expression, getNodeVar().getObjectVariable(name));
     }
     
     
/** 
      * {@inheritDoc}
      */ 
     @Override
     public void outATrueBooleanLiteral(ATrueBooleanLiteral expression)
     {
         showDebug(strings[101] + expression.getTrue() + strings[75]);
         
         // The true token is converted to a Boolean through ScriptVariable.toBoolean.
         Boolean boolObject = new ScriptVariable(expression.toString().trim(),
         	expression.getTrue()).toBoolean();
         
         ScriptVariable result = new ScriptVariable(expression.toString().trim(), 
         	boolObject );
         
         setNode(expression, result);
         
         // Pushing the literal here is what the comment in outABooleanValue relies on.
         getOperands().push(result);
     }
     
     
 /** 
      * {@inheritDoc}
      */ 
     @Override
     public void outAFalseBooleanLiteral(AFalseBooleanLiteral expression)
     {
         showDebug(strings[74] + expression.getFalse() + strings[75]);
         
         // The false token is converted the same way as the true token.
         Boolean boolObject = new ScriptVariable(expression.toString().trim(),
         	expression.getFalse()).toBoolean();
         
         ScriptVariable result = new ScriptVariable(expression.toString().trim(), 
         	boolObject );
         
         setNode(expression, result);
         
         // The literal is left on the stack for the enclosing operation.
         getOperands().push(result );
     }
     
     
     /**
      * Return the variable stored in memory with the given name.
      * @param name Name of the script variable to retrieve from memory.
      * @return The referenced script variable.
      */
     private ScriptVariable getContextScriptVariable(String name)
     {
		// The lookup is delegated to NodeVariable, which uses the context set in initialize.
		return getNodeVar().getScriptVariable(name);	
     }
     
     
     /**
      * Determines if a variable with the given name is in the current 
      * interpreter context.
      * @param name Name of the variable to find.
      * @return Whether the given variable is in context.
      */
     private boolean isContextScriptVariable(String name)
     {
     	// This check is asked of NodeVariable, so it only works after initialize has set the
     	// context.
     	return getNodeVar().isScriptVariable(name);
     }
     
     
     /**
      * Identifies whether the given name refers to an object in context.
      * @param name Name of the object being searched.
      * @return Whether the named object exists in the current interpreter
      * 		context.
      */
     private boolean isContextScriptObject(String name)
     {
    	 // Object names are checked separately from script variables, through NodeVariable.
    	 return getNodeVar().isObjectVariable(name);
     }
     
     /**
	 * Prints debug message if verbose mode is set.
	 *
	 * @param message  Message to display.
	 */
	private void showDebug(String message)
	{
		// The caller still builds the message text even when verbose is off, and only the logging
		// call is skipped.
		if (isVerbose())
		{
			// Each message is logged under the parsing-debug id, with a table prefix in front of
			// the text.
			logDebug(LogMessages.PARSING_DEBUG,
					strings[56] + message);
		}
	}
    
    
	/**
     * Logs a debug message for the given log message id, using the given values
     *  in the message variables.
     *
     * @param id       Id message to log.
     * @param values   Message variable values.
     */
    private void logDebug(LogMessages id, Object... values)
    {
        // Messages go through the LogDispatcher singleton.
        LogDispatcher.getInstance().logDebug(id, values);
    }
    
    /**
     * Returns the string representation of a log message id, using the given
     *  values in the message variables.
     *
     * @param id       Id message for which to get the string representation.
     * @param values   Message variable values.
     *
     * @return The string representation of a log message.
     */
    private String logString(LogMessages id, Object... values)
    {
        // The log text is built by LogDispatcher, and the exception constructors in this class use
        // it for their messages.
        return LogDispatcher.getInstance().logString(id, values);
    }
	
	
    /**
     * Gets the Abstract Statement Processor for this node
     * @return the processor of the current node
     */
	public AbstractStatementProcessor getProcessor()
	{
		// This returns the processor for the last statement handled. It must be called after a
		// statement has been walked, because evalAction stays unset until a statement handler
		// assigns it.
		return (AbstractStatementProcessor)getProcessors().get(getEvalAction());
	}


	/**
	* Returns the required processor of the current node.
	 *
	 * @return Current node processor, as a string.
	 */
	private String getEvalAction()
	{
	    // The key is trimmed, so stray whitespace in a token's text still matches the registered
	    // key.
	    return evalAction.trim();
	}
	
	
	/**
	 * @return the interpreterContext
	 */
	private InterpreterContext getInterpreterContext()
	{
	    return interpreterContext;
	}
	
	 /**
	  * @param interpreterContext the interpreterContext to set
	  */
	private void setInterpreterContext(InterpreterContext interpreterContext)
	{
		 this.interpreterContext = interpreterContext;
	}
	
	 /**
	  * @return the script object action
	  */
	 private ObjectOrientedAction getOoAction()
	 {
		 // The same ObjectOrientedAction instance is shared by every object-oriented processor.
		 return ooAction;
	 }


	/**
	 * @return the nodeVar
	 */
	private NodeVariable getNodeVar()
	{
	    // This returns the NodeVariable created by the latest initialize call.
	    return nodeVar;
	}


	/**
	* @param nodeVar the nodeVar to set
	*/
	private void setNodeVar(NodeVariable nodeVar)
	{
	    this.nodeVar = nodeVar;
	}


	/**
	* @return the nodeComp
	*/
	private static NodeCompare getNodeComp()
	{
	    // The static helper is shared by all instances.
	    return nodeComp;
	}
	
	
	/**
	* @return the nodeOp
	*/
	private static NodeOperate getNodeOp()
	{
	    // The static helper is shared by all instances.
	    return nodeOp;
	}



    /**
    * @return the processors
    */
    private Map<String,AbstractStatementProcessor> getProcessors()
    {
        // The map is the one whose processors are replaced on each initialize call.
        return processors;
    }

 /**
      * @param evalAction the evalAction to set
      */
     private void setEvalAction(String evalAction)
     {
         // Each statement handler overwrites this, so the key always belongs to the most recent
         // statement.
         this.evalAction = evalAction;
     }
     
     
     /**
 	 * @return the Map of the nodes
 	 */
 	private Map<String, Object> getNodes()
 	{
 	    // The map holds both ScriptVariable copies and ScriptObject references, which is why its
 	    // value type is Object.
 	    return nodes;
 	}
 	
    /**
     * Retrieves the current arguments list
     * @return the arguments list
     */
 	private ArrayList<Object> getArguments()
 	{
 	    // This returns the live list. Values added through it stay in it until
 	    // consumeEvalArguments swaps in a new one.
 	    return arguments;
 	}
 	
	/**
	 * Sets whether debug messages are shown
	 * @param setDebug as boolean value
	 */
	public void setVerbose(boolean setDebug)
	{
		// This only affects whether showDebug passes messages to the logger.
		this.verbose = setDebug;
	}
	
	    
    /**
     * Gets whether debug messages are shown.
     * @return verbose
     */
	private boolean isVerbose()
	{
		return verbose;
	}
    
    /**
	 * @return the operand stack
	 */
	private Stack<ScriptVariable> getOperands()
	{
		// The stack is shared across all nodes of a walk, so every operator expects its operands
		// to be on top.
		return operands;
	}
	
	 /**
     * Replaces the escape sequences in a script string with their actual 
     * intended value.
     * @param str Script string to replace escape sequences.
     * @return String with the replaced escape sequences.
     */
    private String replaceEscapeCharacters(String str) 
    {
   	 	boolean z = VariableMathBase.z;
		
   	 	// Characters are copied into the buffer one at a time, with escape sequences replaced
   	 	// along the way.
   	 	StringBuffer result = new StringBuffer();        
   	 	int i = 0;
   	 
   	 	// The index i advances once per pass, plus any extra advance taken by an escape.
   	 	while(i < str.length())
   	 	{
   	 		// Check if there is an escape character.
   	 		if (((str.charAt(i) == '\\') && (str.length() > i+1))) 
   	 			{
   	 			// Check for a specific escape sequence.
   	 			switch(str.charAt(i+1)) 
	   	 			{
   	 				case '"':  result.append(""); i++; break; 
   	 				case '\\': result.append(""); i++; break;
   	 				case 'b':  result.append(""); i++; break;
   	 				// Each recognised escape appends its replacement and moves i past the escape
   	 				// letter, so the increment at the end of the pass skips it.
   	 				case 'f':  result.append("\f"); i++; break;
   	 				case 'n':  result.append("\n"); i++; break;
   	 				case 'r':  result.append("\r"); i++; break;
   	 				case 't':  result.append("\t"); i++; break;
   	 
   	 				// A Unicode escape needs four more characters after the u, so the length must
   	 				// be greater than i+5.
   	 				case 'u': 
   	 					if(str.length() > i+5) 
   	 					{
   	 						// The four characters are parsed as hexadecimal and appended as a code
   	 						// point. For example, backslash u0041 at i = 0 reads 0041, which is
   	 						// 65, and appends A. Non-hex text throws a NumberFormatException.
   	 						result.append(Character.toChars(Integer.valueOf(str.substring(i+2, i+6), 16).intValue()));
   	 						// Moving i by five here, plus the increment at the end of the pass,
   	 						// consumes all six characters of the escape.
   	 						i += 5;
   	 					} else {
   	 						// A Unicode escape that runs past the end of the text stops the parse.
   	 						throw new FailedToParseScriptException(strings[118]);
   	 					}
   	 					break;
   	 
   	 				default: 
   	 					// An unknown escape keeps its backslash, and the next pass copies the
   	 					// following character. For example, backslash q stays as backslash q.
   	 					result.append(str.charAt(i));
   	 				}
   	 		}
   	 		else
   	 		{
   	 			// Otherwise just add it to the buffer.
   	 			result.append(str.charAt(i));
   	 		}
   	 		
   	 		i++;
   	 		if (z) {
   	 			break;
   	 		}
   	 	}
   	 
   	 	// A trailing lone backslash fails the length check and is copied through unchanged.
   	 	return result.toString();
    }


}
