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

/*
 * Parse tree visitor that evaluates the script nodes and prepares the
 * statement processors used during execution.
 */
public class ParserEvaluator extends DepthFirstAdapter {

	private boolean verbose = false;

	private InterpreterContext interpreterContext;

	private NodeVariable nodeVar;
	private static NodeCompare nodeComp;
	private static NodeOperate nodeOp;

	private Map<String, AbstractStatementProcessor> processors = new HashMap<String, AbstractStatementProcessor>();

	private String evalAction;
	private Map<String, Object> nodes = new HashMap<String, Object>();
	private ArrayList<Object> arguments;

	private ObjectOrientedAction ooAction = new ObjectOrientedAction();

	// Operations Stack
	private Stack<ScriptVariable> operands = new Stack<ScriptVariable>();

	// Decoded string table
	private static final String[] STRINGS;

	/*
	 * Initialize the ParserEvaluator. This to be called before running the
	 * parse..that is before calling the Parser.parse() function
	 */
	public void initialize(InterpreterContext interpreterContext)
			throws ScriptInterpreterException {

		setNodeVar(new NodeVariable());
		setInterpreterContext(interpreterContext);
		this.getNodeVar().setInterpreterContext(getInterpreterContext());

		// Make sure we have a valid script
		InvoqScriptImpl invoqScript = (InvoqScriptImpl) this
				.getInterpreterContext().getInvoqScript();
		if (invoqScript == null) {
			throw new ScriptInterpreterException(
					logString(LogMessages.SCRIPT_EMPTY_ERROR));
		}

		// Initialize Object Oriented Action with script
		this.getOoAction().setInvoqScript(invoqScript);

		this.resetEvalArguments();
		this.getNodes().clear();

		// Setup statement processors
		this.getProcessors().clear();
		this.getProcessors().put(STRINGS[30], new IfProcessor(this.getNodeVar()));
		this.getProcessors().put(STRINGS[26],
				new IfElseProcessor(this.getNodeVar()));
		this.getProcessors().put(STRINGS[35],
				new IfElseIfProcessor(this.getNodeVar()));
		this.getProcessors().put(STRINGS[21],
				new IfEndProcessor(this.getNodeVar()));
		this.getProcessors().put(STRINGS[36], new ForProcessor(this.getNodeVar()));
		this.getProcessors().put(STRINGS[25],
				new ForEndProcessor(this.getNodeVar()));
		this.getProcessors().put("", new AssignProcessor(this.getNodeVar()));
		this.getProcessors().put(STRINGS[23], new GoSubProcessor(this.getNodeVar()));
		this.getProcessors().put(STRINGS[22], new SleepProcessor(this.getNodeVar()));
		this.getProcessors()
				.put(STRINGS[18], new UntilProcessor(this.getNodeVar()));
		this.getProcessors().put(STRINGS[24], new WaitProcessor(this.getNodeVar()));
		this.getProcessors().put(STRINGS[42], new ExitProcessor(this.getNodeVar()));
		this.getProcessors()
				.put(STRINGS[34], new ReturnProcessor(this.getNodeVar()));
		this.getProcessors().put(STRINGS[43], new LabelProcessor(this.getNodeVar()));
		this.getProcessors().put(STRINGS[41],
				new BlankLineProcessor(this.getNodeVar()));
		this.getProcessors().put(STRINGS[5],
				new CommentProcessor(this.getNodeVar()));
		this.getProcessors().put(STRINGS[33], new PrintProcessor(this.getNodeVar()));
		this.getProcessors().put(STRINGS[40],
				new FormatProcessor(this.getNodeVar()));
		this.getProcessors().put(STRINGS[32],
				new WhileProcessor(this.getNodeVar()));
		this.getProcessors().put(STRINGS[29],
				new WhileEndProcessor(this.getNodeVar()));
		this.getProcessors().put(STRINGS[31],
				new ImportProcessor(this.getNodeVar()));
		this.getProcessors().put(STRINGS[38], new NewProcessor(this.getNodeVar(),
				this.getOoAction()));
		this.getProcessors().put(STRINGS[1], new CallProcessor(this.getNodeVar()));

		this.getProcessors().put(STRINGS[39],
				new OSubProcessor(this.getNodeVar(), this.getOoAction()));
		this.getProcessors().put(STRINGS[37],
				new OOFunProcessor(this.getNodeVar(), this.getOoAction()));
		this.getProcessors().put(STRINGS[28],
				new SOFunProcessor(this.getNodeVar(), this.getOoAction()));
		this.getProcessors().put(STRINGS[27],
				new SSubProcessor(this.getNodeVar(), this.getOoAction()));
		this.getProcessors().put(STRINGS[20],
				new SSFunProcessor(this.getNodeVar(), this.getOoAction()));
		this.getProcessors().put(STRINGS[19],
				new OSFunProcessor(this.getNodeVar(), this.getOoAction()));
	}

	/*
	 * This function will be used to return the a list of arguments resulting
	 * from the evaluation of a parameter list in the parser. This will be
	 * called from the statement object to obtain a list of arguments.
	 */
	public ArrayList<Object> consumeEvalArguments() {
		ArrayList results = arguments;

		this.resetEvalArguments();
		return results;
	}

	private void resetEvalArguments() {

		arguments = new ArrayList<Object>();
	}

	/*
	 * This function set Node to a value. The node values represent the values
	 * that each 'grammar node' evaluates to.
	 */
	@SuppressWarnings("unchecked")
	private void setNode(Node node, ScriptVariable value) {

		// Debug statement
		this.showDebug(STRINGS[45] + node.toString() + STRINGS[46]
				+ value.toPrintString() + STRINGS[47]);

		// Add result to node list
		this.getNodes().put(node.toString(), value.makeCopy());
	}

	/*
	 * This function set Node to a value. The node values represent the values
	 * that each 'grammar node' evaluates to.
	 */
	@SuppressWarnings("unchecked")
	private void setNode(Node node, ScriptObject value) {

		// Debug statement
		this.showDebug(STRINGS[45] + node.toString() + STRINGS[46]
				+ value.toString() + STRINGS[47]);

		// Add result to node list
		this.getNodes().put(node.toString(), value);
	}

	/*
	 * This function will obtain the ScriptVariable of a Node
	 */
	private ScriptVariable getNode(Node node) throws FailedToParseScriptException {
		return this.getNode(node.toString());
	}

	/*
	 * This function will obtain the ScriptObject contained in a Node
	 */
	private ScriptObject getNodeAsScriptObject(Node node) throws FailedToParseScriptException  {
		return this.getNodeAsScriptObject(node.toString());
	}

	/*
	 * This function will obtain the ScriptObject contained in a Node
	 */
	private ScriptObject getNodeAsScriptObject(String nodeName) throws FailedToParseScriptException  {

		// If argument doesn't exists then throw an interpreter exception
		if (this.getNodes().get(nodeName) == null) {

			// Debug statement
			this.showDebug(STRINGS[73]
					+ nodeName + STRINGS[47]);

			// Throw FailedToParseScriptException because this should not
			// happen.
			throw new FailedToParseScriptException(STRINGS[75]);
		}

		// Debug statement
		this.showDebug(STRINGS[74] + nodeName + STRINGS[72]
				+ this.getNodes().get(nodeName).toString() + STRINGS[47]);
		return (ScriptObject) this.getNodes().get(nodeName);
	}

	/*
	 * This function will obtain the Value contained in a Node
	 */
	@SuppressWarnings("unchecked")
	private ScriptVariable getNode(String nodeName) throws FailedToParseScriptException  {

		// If argument doesn't exists then throw an interpreter exception
		if (this.getNodes().get(nodeName) == null) {

			// Debug statement
			this.showDebug(STRINGS[73] + nodeName + STRINGS[47]);

			// Throw FailedToParseScriptException because this should not
			// happen.
			throw new FailedToParseScriptException(logString(LogMessages.INTERPRETER_INTERNAL_ERROR));
		}

		// Debug statement
		this.showDebug(STRINGS[74] + nodeName + STRINGS[72]
				+ ((ScriptVariable) this.getNodes().get(nodeName)).toString()
				+ STRINGS[47]);

		return (ScriptVariable) this.getNodes().get(nodeName);
	}

	/*
	 * A AIf if-block statement.
	 */
	@Override
	public void outAIfStatement(AIfStatement node) {

		// Debug statement
		this.showDebug(STRINGS[62] + node.getExpressionList() + "");

		this.setEvalAction(node.getIf().getText().toLowerCase());

		((IfProcessor) this.getProcessors().get(this.getEvalAction()))
				.setEvaluateResult(this.getNode(node.getExpressionList())
						.toBoolean());
	}

	/*
	 * A AElseif elseif-block statement.
	 */
	@Override
	public void outAElseifStatement(AElseifStatement node) {

		// Debug statement
		this.showDebug(STRINGS[61] + node.getExpressionList()
				+ "");

		this.setEvalAction(node.getElseif().getText().toLowerCase());

		((IfElseIfProcessor) this.getProcessors().get(this.getEvalAction()))
				.setEvaluateResult(this.getNode(node.getExpressionList())
						.toBoolean());
	}

	/*
	 * A AElse else-block statement.
	 */
	@Override
	public void outAElseStatement(AElseStatement node) {

		// Debug statement
		this.showDebug(STRINGS[99] + node.getElse() + "");

		this.setEvalAction(node.getElse().getText().toLowerCase());
	}

	/*
	 * A AEndif endif statement.
	 */
	@Override
	public void outAEndifStatement(AEndifStatement node) {

		// Debug statement
		this.showDebug(STRINGS[57] + node.getEndif() + "");

		this.setEvalAction(node.getEndif().getText().toLowerCase());
	}

	/*
	 * A AAssign assignment statement.
	 */
	@Override
	public void outAAssignStatement(AAssignStatement node) {

		// Debug statement
		this.showDebug(STRINGS[103] + node.getScriptVariable()
				+ STRINGS[102] + node.getExpressionList() + "");

		this.setEvalAction(node.getAssign().getText().toLowerCase());

		// Get the Node Value into a ScriptVariable object.
		ScriptVariable val = this.getNode(node.getExpressionList());

		// Return Statement Processor and set processor variables which will be
		// used during execution.
		AssignProcessor procAssign = (AssignProcessor) this.getProcessors()
				.get(this.getEvalAction());
		procAssign.setAssigneeName(node.getScriptVariable().getText().trim());
		procAssign.setEvalVariable(val.makeCopy());
	}

	/*
	 * A AGosub gosub statement.
	 */
	@Override
	public void outAGosubStatement(AGosubStatement node) {

		// Debug statement
		this.showDebug(STRINGS[65] + node.getGosub() + " "
				+ node.getIdentifier() + "");

		this.setEvalAction(node.getGosub().getText().toLowerCase());

		((GoSubProcessor) this.getProcessors().get(this.getEvalAction()))
				.setSubname(node.getIdentifier().getText().trim());
	}

	/*
	 * A ASleep sleep statement.
	 */
	@Override
	public void outASleepStatement(ASleepStatement node) {

		// Debug statement
		this.showDebug(STRINGS[17] + node.getExpressionList() + "");

		this.setEvalAction(node.getSleep().getText().toLowerCase());

		((SleepProcessor) this.getProcessors().get(this.getEvalAction()))
				.setSleepTime(this.getNode(node.getExpressionList()).getValue()
						.toString());
	}

	/*
	 * A AWait wait statement.
	 */
	@Override
	public void outAWaitStatement(AWaitStatement node) {

		// Debug statement
		this.showDebug(STRINGS[69] + node.getExpressionList() + "");

		this.setEvalAction(node.getWait().getText().toLowerCase());

		((WaitProcessor) this.getProcessors().get(this.getEvalAction()))
				.setWaitTime(this.getNode(node.getExpressionList()).getValue()
						.toString());
	}

	/*
	 * A AUntil until statement.
	 */
	@Override
	public void outAUntilStatement(AUntilStatement node) {

		// Debug statement
		this.showDebug(STRINGS[85] + node.getWaitvar()
				.getText()
				+ STRINGS[86] + node.getTimeoutvar().getText() + "");

		this.setEvalAction(node.getUntil().getText().toLowerCase());

		// Return Statement Processor and set processor variables which will be
		// used during execution.
		UntilProcessor procUntil = (UntilProcessor) this.getProcessors().get(
				this.getEvalAction());
		procUntil.setVariableName(node.getWaitvar().getText().trim());
		procUntil.setTimeout(node.getTimeoutvar().getText().trim());
	}

	/*
	 * A AExit exit statement.
	 */
	@Override
	public void outAExitStatement(AExitStatement node) {

		// Debug statement
		this.showDebug(STRINGS[87] + node.getExit() + "");

		this.setEvalAction(node.getExit().getText().toLowerCase());
	}

	/*
	 * A AReturn return statement.
	 */
	@Override
	public void outAReturnStatement(AReturnStatement node) {

		// Debug statement
		this.showDebug(STRINGS[115] + node.getValue() + "");

		this.setEvalAction(node.getReturn().getText().toLowerCase());

		// Add a return argument if an argument was specified.
		if (node.getValue() != null) {

			// Return Statement Processor and set processor variables which will
			// be used during execution.
			((ReturnProcessor) this.getProcessors().get(this.getEvalAction()))
					.setReturnVar(new ScriptVariable(
									STRINGS[34],
									this.getNode(node.getValue()).getValue()));

		}
	}

	/*
	 * A APrint print statement.
	 */
	@Override
	public void outAPrintStatement(APrintStatement node) {

		// Debug statement
		this.showDebug(STRINGS[71] + node.getExpressionList() + "");

		this.setEvalAction(node.getPrint().getText().toLowerCase());

		((PrintProcessor) this.getProcessors().get(this.getEvalAction()))
				.setPrintValue(this.getNode(node.getExpressionList()).makeCopy());
	}

	/*
	 * A AFormat statement.
	 */
	@Override
	public void outAFormatStatement(AFormatStatement node) {

		// Debug statement
		this.showDebug(STRINGS[92]
				+ node.getArguments().toString() + "");

		this.setEvalAction(node.getFormat().getText().toLowerCase());

		// Return Statement Processor and set processor variables which will be
		// used during execution.
		FormatProcessor procFormat = (FormatProcessor) this.getProcessors()
				.get(this.getEvalAction());
		procFormat.setAssigneeName(node.getScriptVariable().getText().trim());
		procFormat.setArguments(this.consumeEvalArguments());

	}

	/*
	 * A AFor declaration.
	 */
	@Override
	public void outAForStatement(AForStatement node) {

		// Debug statement
		this.showDebug(STRINGS[55] + node.getIterator().toString());

		this.setEvalAction(node.getFor().getText().toLowerCase());
	}

	/*
	 * A AEndfor end of for loop.
	 */
	@Override
	public void outAEndforStatement(AEndforStatement node) {

		// Debug statement
		this.showDebug(STRINGS[117] + node.toString());

		this.setEvalAction(node.getEndfor().getText().toLowerCase());
	}

	/*
	 * A AWhile while statement.
	 */
	@Override
	public void outAWhileStatement(AWhileStatement node) {

		// Debug statement
		this.showDebug(STRINGS[112] + node.getWhile() + "");

		this.setEvalAction(node.getWhile().getText().toLowerCase());

		((WhileProcessor) this.getProcessors().get(this.getEvalAction()))
				.setEvaluateResult(this.getNode(node.getExpressionList())
						.toBoolean());
	}

	/*
	 * A AEndwhile end of while loop.
	 */
	@Override
	public void outAEndwhileStatement(AEndwhileStatement node) {

		// Debug statement
		this.showDebug(STRINGS[111] + node.getEndwhile() + "");

		this.setEvalAction(node.getEndwhile().getText().toLowerCase());
	}

	/*
	 * A ACall call statement.
	 */
	@Override
	public void outACallStatement(ACallStatement node) {

		// Debug statement
		this.showDebug(STRINGS[66] + node.getCall() + " "
				+ node.getCallparm().toString());

		this.setEvalAction(node.getCall().getText().toLowerCase().trim());
	}

	/*
	 * A AImport import statement.
	 */
	@Override
	public void outAImportStatement(AImportStatement node) {

		// Debug statement
		this.showDebug(STRINGS[109] + node.getImport() + "");

		this.setEvalAction(node.getImport().getText().toLowerCase());
	}

	/*
	 * A New statement.
	 */
	@Override
	public void outANewStatement(ANewStatement node) {

		// Debug statement
		this.showDebug(STRINGS[80] + node.getObjectVariable() + STRINGS[79]
				+ node.getIdentifier().getText() + STRINGS[52] + node.getArguments()
				+ "");

		this.setEvalAction(node.getNew().getText().toLowerCase());

		// Return Statement Processor and set processor variables which will be
		// used during execution.
		NewProcessor procNew = (NewProcessor) this.getProcessors().get(
				this.getEvalAction());
		procNew.setClassName(node.getIdentifier().getText().trim());
		procNew.setArguments(this.consumeEvalArguments());
		procNew.setAssigneeName(node.getObjectVariable().getText().trim());
	}

	/*
	 * A AMethod method statement.
	 */
	@Override
	public void outAMethodStatement(AMethodStatement node) {

		// Debug statement
		this.showDebug(STRINGS[84]
				+ node.getMethodcall().toString() + "");

	}

	/*
	 * A ASsubroutine method call, handled by the SSubProcessor.
	 */
	@Override
	public void outASsubroutineMethodcall(ASsubroutineMethodcall node) {

		// Debug statement
		this.showDebug(STRINGS[53]
				+ node.getObject().getText() + STRINGS[51]
				+ node.getIdentifier().getText() + STRINGS[52] + node.getArguments()
				+ "");

		this.setEvalAction(STRINGS[27]);

		// Return Statement Processor and set processor variables which will be
		// used during execution.
		SSubProcessor procSSubMethod = (SSubProcessor) this.getProcessors()
				.get(this.getEvalAction());
		procSSubMethod.setMethodName(node.getIdentifier().getText().trim());
		procSSubMethod.setArguments(this.consumeEvalArguments());
		procSSubMethod.setVariableName(node.getObject().getText().trim());
	}

	/*
	 * A ASvarsfunction method call, handled by the SSFunProcessor.
	 */
	@Override
	public void outASvarsfunctionMethodcall(ASvarsfunctionMethodcall node) {

		// Debug statement
		this.showDebug(STRINGS[108]
				+ node.getAssignee().getText().trim() + STRINGS[83]
				+ node.getObject().getText() + STRINGS[51]
				+ node.getIdentifier().getText() + STRINGS[52] + node.getArguments()
				+ "");

		this.setEvalAction(STRINGS[20]);

		// Return Statement Processor and set processor variables which will be
		// used during execution.
		SSFunProcessor procSSFunMethod = (SSFunProcessor) this.getProcessors()
				.get(this.getEvalAction());
		procSSFunMethod.setMethodName(node.getIdentifier().getText().trim());
		procSSFunMethod.setArguments(this.consumeEvalArguments());
		procSSFunMethod.setVariableName(node.getObject().getText().trim());

		procSSFunMethod.setAssigneeName(node.getAssignee().getText().trim());
	}

	/*
	 * A AOvarsfunction method call, handled by the OSFunProcessor.
	 */
	@Override
	public void outAOvarsfunctionMethodcall(AOvarsfunctionMethodcall node) {

		// Debug statement
		this.showDebug(STRINGS[96]
				+ node.getAssignee().getText().trim() + STRINGS[83]
				+ node.getObject().getText() + STRINGS[51]
				+ node.getIdentifier().getText() + STRINGS[52] + node.getArguments()
				+ "");

		this.setEvalAction(STRINGS[19]);

		// Return Statement Processor and set processor variables which will be
		// used during execution.
		OSFunProcessor procOSFunMethod = (OSFunProcessor) this.getProcessors()
				.get(this.getEvalAction());
		procOSFunMethod.setMethodName(node.getIdentifier().getText().trim());
		procOSFunMethod.setArguments(this.consumeEvalArguments());
		procOSFunMethod.setVariableName(node.getObject().getText().trim());

		procOSFunMethod.setAssigneeName(node.getAssignee().getText().trim());
	}

	/*
	 * A AOsubroutine method call, handled by the OSubProcessor.
	 */
	@Override
	public void outAOsubroutineMethodcall(AOsubroutineMethodcall node) {

		// Debug statement
		this.showDebug(STRINGS[113]
				+ node.getObject().getText() + STRINGS[51]
				+ node.getIdentifier().getText() + STRINGS[52] + node.getArguments()
				+ "");

		this.setEvalAction(STRINGS[39]);

		// Return Statement Processor and set processor variables which will be
		// used during execution.
		OSubProcessor procOSubMethod = (OSubProcessor) this.getProcessors()
				.get(this.getEvalAction());
		procOSubMethod.setMethodName(node.getIdentifier().getText().trim());
		procOSubMethod.setArguments(this.consumeEvalArguments());
		procOSubMethod.setObjectName(node.getObject().getText().trim());
	}

	/*
	 * A AOvarofunction method call, handled by the OOFunProcessor.
	 */
	@Override
	public void outAOvarofunctionMethodcall(AOvarofunctionMethodcall node) {

		// Debug statement
		this.showDebug(STRINGS[82]
				+ node.getAssignee().getText().trim() + STRINGS[83]
				+ node.getObject().getText() + STRINGS[51]
				+ node.getIdentifier().getText() + STRINGS[52] + node.getArguments()
				+ "");

		this.setEvalAction(STRINGS[37]);

		// Return Statement Processor and set processor variables which will be
		// used during execution.
		OOFunProcessor procOOFunMethod = (OOFunProcessor) this.getProcessors()
				.get(this.getEvalAction());
		procOOFunMethod.setMethodName(node.getIdentifier().getText().trim());
		procOOFunMethod.setArguments(this.consumeEvalArguments());
		procOOFunMethod.setObjectName(node.getObject().getText().trim());

		procOOFunMethod.setAssigneeName(node.getAssignee().getText().trim());
	}

	/*
	 * A ASvarofunction method call, handled by the SOFunProcessor.
	 */
	@Override
	public void outASvarofunctionMethodcall(ASvarofunctionMethodcall node) {

		// Debug statement
		this.showDebug(STRINGS[96]
				+ node.getAssignee().getText().trim() + STRINGS[83]
				+ node.getObject().getText() + STRINGS[51]
				+ node.getIdentifier().getText() + STRINGS[52] + node.getArguments()
				+ "");

		this.setEvalAction(STRINGS[28]);

		// Return Statement Processor and set processor variables which will be
		// used during execution.
		SOFunProcessor procSOFunMethod = (SOFunProcessor) this.getProcessors()
				.get(this.getEvalAction());
		procSOFunMethod.setMethodName(node.getIdentifier().getText().trim());
		procSOFunMethod.setArguments(this.consumeEvalArguments());
		procSOFunMethod.setObjectName(node.getObject().getText().trim());

		procSOFunMethod.setAssigneeName(node.getAssignee().getText().trim());
	}

	/*
	 * A ALabel label statement.
	 */
	@Override
	public void outALabelStatement(ALabelStatement node) {

		// Debug statement
		this.showDebug(STRINGS[88] + node.getLabel() + "");

		this.setEvalAction(STRINGS[43]);

		// Return Statement Processor and set processor variables which will be
		// used during execution.
		((LabelProcessor) this.getProcessors().get(this.getEvalAction()))
				.setLabel(node.getLabel().getText().trim());
	}

	/*
	 * A ABlankline blank line.
	 */
	@Override
	public void outABlanklineStatement(ABlanklineStatement node) {

		// Debug statement
		this.showDebug(STRINGS[48]);

		this.setEvalAction(STRINGS[41]);
	}

	/*
	 * A AComment comment line.
	 */
	@Override
	public void outACommentStatement(ACommentStatement node) {

		// Debug statement
		this.showDebug(STRINGS[4] + node.getComment() + "");

		this.setEvalAction(STRINGS[5]);
	}

	/*
	 * A AIterator for iterator.
	 */
	@Override
	public void outAIteratorIterator(AIteratorIterator node) {

		// Debug statement
		this.showDebug(STRINGS[67] + node.getElem().getText()
				+ STRINGS[68] + node.getList().getText());

		// Return Statement Processor and set processor variables which will be
		// used during execution.
		ForProcessor procFor = (ForProcessor) this.getProcessors().get(STRINGS[36]);
		procFor.setListName(node.getList().getText().trim());
		procFor.setVariableName(node.getElem().getText().trim());
	}

	/*
	 * A AIdenCallparm call statement.
	 */
	@Override
	public void outAIdenCallparm(AIdenCallparm node) {

		// Debug statement
		this.showDebug(STRINGS[101] + node.getIdentifier().getText());

		// Return Statement Processor and set processor variables which will be
		// used during execution.
		CallProcessor procCall = (CallProcessor) this.getProcessors().get(
				STRINGS[1]);
		procCall.setScriptName(node.getIdentifier().getText());
		procCall.setScriptVarName("");
	}

	/*
	 * A AVarCallparm call statement.
	 */
	@Override
	public void outAVarCallparm(AVarCallparm node) {

		// Debug statement
		this.showDebug(STRINGS[0] + node.getScriptVariable().getText());

		// Return Statement Processor and set processor variables which will be
		// used during execution.
		CallProcessor procCall = (CallProcessor) this.getProcessors().get(
				STRINGS[1]);
		procCall.setScriptVarName(node.getScriptVariable().getText());
		procCall.setScriptName("");
	}

	/*
	 * A ABooleanEvaluation boolean literal.
	 */
	@Override
	public void outABooleanEvaluation(ABooleanEvaluation node) {

		// Debug statement
		this.showDebug(STRINGS[60] + node.getBoolean() + "");

		// Return node
		boolean val = false;
		if (node.getBoolean().toString().trim().equalsIgnoreCase(STRINGS[59])) {
			val = true;
		}
		this.setNode(node, new ScriptVariable(node.toString(), Boolean.valueOf(val)));
	}

	/*
	 * A ASexistsEvaluation sExists statement.
	 */
	@Override
	public void outASexistsEvaluation(ASexistsEvaluation node) {

		// Debug statement
		this.showDebug(STRINGS[54] + node.getScriptVariable()
				+ "");

		// Return node
		boolean val = this.isContextScriptVariable(node.getScriptVariable()
				.getText().trim());
		this.setNode(node, new ScriptVariable(node.toString(), Boolean.valueOf(val)));
	}

	/*
	 * A AOexistsEvaluation oExists statement.
	 */
	@Override
	public void outAOexistsEvaluation(AOexistsEvaluation node) {

		// Debug statement
		this.showDebug(STRINGS[78] + node.getObjectVariable()
				+ "");

		// Return node
		boolean val = this.isContextScriptObject(node.getObjectVariable()
				.getText().trim());
		this.setNode(node, new ScriptVariable(node.toString(), Boolean.valueOf(val)));
	}

	/*
	 * A AEmptyEvaluation isEmpty statement.
	 */
	@Override
	public void outAEmptyEvaluation(AEmptyEvaluation node) {

		// Debug statement
		this.showDebug(STRINGS[12] + node.getScriptVariable()
				+ "");

		// Return node
		ScriptVariable sv = null;
		if (this.isContextScriptVariable(node.getScriptVariable().getText()
				.trim())) {

			// Return node
			sv = this.getContextScriptVariable(node.getScriptVariable()
					.getText().trim());
		} else {

			// Return node
			sv = new ScriptVariable(node.toString(), Boolean.valueOf(true));
			this.setNode(node, sv);
			return;
		}

		// Return node
		ScriptVariable result = new ScriptVariable(node.toString());
		result.setValue(Boolean.valueOf(sv.isEmpty()));
		this.setNode(node, result);
	}

	/*
	 * A AOperationExpressionExpressionList operation expression.
	 */
	@Override
	public void outAOperationExpressionExpressionList(
			AOperationExpressionExpressionList node) {

		// Debug statement
		this.showDebug(STRINGS[90] + node.getOperationList() + "");

		// Return node
		ScriptVariable sv = this.getOperands().pop();
		sv.setName(node.toString().trim());
		this.setNode(node, sv);
	}

	/*
	 * A AFactorOperationList factor operation list.
	 */
	@Override
	public void outAFactorOperationList(AFactorOperationList node) {

		// Debug statement
		this.showDebug(STRINGS[110] + node.getFactor().toString()
				+ "");
	}

	/*
	 * A APlusOperationList plus operation.
	 */
	@Override
	public void outAPlusOperationList(APlusOperationList node) {

		// Debug statement
		this.showDebug(STRINGS[16] + node.getFactor().toString()
				+ STRINGS[15] + node.getOperationList().toString());

		// Return node
		ScriptVariable b = this.getOperands().pop();
		ScriptVariable a = this.getOperands().pop();
		ScriptVariable result = this.getNodeOp().operate(a, "", b);
		this.getOperands().push(result);
	}

	/*
	 * A AMinusOperationList minus operation.
	 */
	@Override
	public void outAMinusOperationList(AMinusOperationList node) {

		// Debug statement
		this.showDebug(STRINGS[94]
				+ node.getFactor().toString() + STRINGS[15]
				+ node.getOperationList().toString());

		// Return node
		ScriptVariable b = this.getOperands().pop();
		ScriptVariable a = this.getOperands().pop();
		ScriptVariable result = this.getNodeOp().operate(a, "", b);
		this.getOperands().push(result);
	}

	/*
	 * A ANotOperationList not operation.
	 */
	@Override
	public void outANotOperationList(ANotOperationList node) {

		// Debug statement
		this.showDebug(STRINGS[114] + node.getFactor().toString());

		// Return node
		ScriptVariable a = this.getOperands().pop();
		ScriptVariable result = new ScriptVariable(node.toString().trim(),
				Boolean.valueOf(!a.toBoolean()));
		this.getOperands().push(result);
	}

	/*
	 * A AAndOperationList and operation.
	 */
	@Override
	public void outAAndOperationList(AAndOperationList node) {

		// Debug statement
		this.showDebug(STRINGS[89] + node.getFactor().toString()
				+ STRINGS[15] + node.getOperationList().toString());

		// Return node
		ScriptVariable b = this.getOperands().pop();
		ScriptVariable a = this.getOperands().pop();
		ScriptVariable result = new ScriptVariable(node.toString().trim(),
				Boolean.valueOf(a.toBoolean() && b.toBoolean()));
		this.getOperands().push(result);
	}

	/*
	 * A AOrOperationList or operation.
	 */
	@Override
	public void outAOrOperationList(AOrOperationList node) {

		// Debug statement
		this.showDebug(STRINGS[97] + node.getFactor().toString()
				+ STRINGS[15] + node.getOperationList().toString());

		// Return node
		ScriptVariable b = this.getOperands().pop();
		ScriptVariable a = this.getOperands().pop();
		ScriptVariable result = new ScriptVariable(node.toString().trim(),
				Boolean.valueOf(a.toBoolean() || b.toBoolean()));
		this.getOperands().push(result);
	}

	/*
	 * A AValueFactor value factor.
	 */
	@Override
	public void outAValueFactor(AValueFactor node) {

		// Debug statement
		this.showDebug(STRINGS[2] + node.getValue().toString() + "");
	}

	/*
	 * A AEqualFactor equal. (=)
	 */
	@Override
	public void outAEqualFactor(AEqualFactor node) {

		// Debug statement
		this.showDebug(STRINGS[118] + node.getEqual().getText() + STRINGS[6]
				+ node.getValue().toString() + "");

		// Return node
		ScriptVariable b = this.getOperands().pop();
		ScriptVariable a = this.getOperands().pop();
		boolean val = this.getNodeComp().compare(a, STRINGS[119], b);
		ScriptVariable result = new ScriptVariable(node.toString(),
				Boolean.toString(val));
		this.getOperands().push(result);
		this.setNode(node, result);
	}

	/*
	 * A ANotEqualFactor not equal. (!=)
	 */
	@Override
	public void outANotEqualFactor(ANotEqualFactor node) {

		// Debug statement
		this.showDebug(STRINGS[13] + node.getNotEqual().getText()
				+ STRINGS[6] + node.getValue().toString() + "");

		// Return node
		ScriptVariable b = this.getOperands().pop();
		ScriptVariable a = this.getOperands().pop();
		boolean val = this.getNodeComp().compare(a, STRINGS[14], b);
		ScriptVariable result = new ScriptVariable(node.toString(),
				Boolean.toString(val));
		this.getOperands().push(result);
		this.setNode(node, result);
	}

	/*
	 * A AGreaterThanFactor greater than. (>)
	 */
	@Override
	public void outAGreaterThanFactor(AGreaterThanFactor node) {

		// Debug statement
		this.showDebug(STRINGS[11]
				+ node.getGreaterThan().getText() + STRINGS[6]
				+ node.getValue().toString() + "");

		// Return node
		ScriptVariable b = this.getOperands().pop();
		ScriptVariable a = this.getOperands().pop();
		boolean val = this.getNodeComp().compare(a, "", b);
		ScriptVariable result = new ScriptVariable(node.toString(),
				Boolean.toString(val));
		this.getOperands().push(result);
		this.setNode(node, result);
	}

	/*
	 * A AGreaterThanOrEqualFactor greater than or equal. (>=)
	 */
	@Override
	public void outAGreaterThanOrEqualFactor(AGreaterThanOrEqualFactor node) {

		// Debug statement
		this.showDebug(STRINGS[77]
				+ node.getGreaterThanOrEqual().getText() + STRINGS[6]
				+ node.getValue().toString() + "");

		// Return node
		ScriptVariable b = this.getOperands().pop();
		ScriptVariable a = this.getOperands().pop();
		boolean val = this.getNodeComp().compare(a, STRINGS[76], b);
		ScriptVariable result = new ScriptVariable(node.toString(),
				Boolean.toString(val));
		this.getOperands().push(result);
		this.setNode(node, result);
	}

	/*
	 * A ALessThanFactor less than. (<)
	 */
	@Override
	public void outALessThanFactor(ALessThanFactor node) {

		// Debug statement
		this.showDebug(STRINGS[64]
				+ node.getLessThan().getText() + STRINGS[6]
				+ node.getValue().toString() + "");

		// Return node
		ScriptVariable b = this.getOperands().pop();
		ScriptVariable a = this.getOperands().pop();
		boolean val = this.getNodeComp().compare(a, "", b);
		ScriptVariable result = new ScriptVariable(node.toString(),
				Boolean.toString(val));
		this.getOperands().push(result);
		this.setNode(node, result);
	}

	/*
	 * A ALessThanOrEqualFactor less than or equal. (<=)
	 */

	@Override
	public void outALessThanOrEqualFactor(ALessThanOrEqualFactor node) {

		// Debug statement
		this.showDebug(STRINGS[64]
				+ node.getLessThanOrEqual().getText() + STRINGS[6]
				+ node.getValue().toString() + "");

		// Return node
		ScriptVariable b = this.getOperands().pop();
		ScriptVariable a = this.getOperands().pop();
		boolean val = this.getNodeComp().compare(a, STRINGS[81], b);
		ScriptVariable result = new ScriptVariable(node.toString(),
				Boolean.toString(val));
		this.getOperands().push(result);
		this.setNode(node, result);
	}

	/*
	 * A ADivFactor division (/)
	 */

	@Override
	public void outADivFactor(ADivFactor node) {

		// Debug statement
		this.showDebug(STRINGS[116] + node.getDiv().getText() + STRINGS[6]
				+ node.getValue().toString() + "");

		// Return node
		ScriptVariable b = this.getOperands().pop();
		ScriptVariable a = this.getOperands().pop();
		ScriptVariable result = this.getNodeOp().operate(a, "", b);
		this.getOperands().push(result);
	}

	/*
	 * A AMultFactor multiplication. (*)
	 */
	@Override
	public void outAMultFactor(AMultFactor node) {

		// Debug statement
		this.showDebug(STRINGS[104] + node.getMult().getText() + STRINGS[6]
				+ node.getValue().toString() + "");

		// Return node
		ScriptVariable b = this.getOperands().pop();
		ScriptVariable a = this.getOperands().pop();
		ScriptVariable result = this.getNodeOp().operate(a, "", b);
		this.getOperands().push(result);
	}

	/*
	 * A AModFactor modulus (%)
	 */
	@Override
	public void outAModFactor(AModFactor node) {

		// Debug statement
		this.showDebug(STRINGS[7] + node.getMod().getText() + STRINGS[6]
				+ node.getValue().toString() + "");

		// Return node
		ScriptVariable b = this.getOperands().pop();
		ScriptVariable a = this.getOperands().pop();
		ScriptVariable result = this.getNodeOp().operate(a, "", b);
		this.getOperands().push(result);
	}

	/*
	 * A AConcaFactor concatenation (.)
	 */
	@Override
	public void outAConcaFactor(AConcaFactor node) {

		// Debug statement
		this.showDebug(STRINGS[70] + node.getConca().getText() + STRINGS[6]
				+ node.getValue().toString() + "");

		// Return node
		ScriptVariable b = this.getOperands().pop();
		ScriptVariable a = this.getOperands().pop();
		ScriptVariable result = this.getNodeOp().operate(a, "", b);
		this.getOperands().push(result);
	}

	/*
	 * A ASimpleargArguments single argument.
	 */
	@Override
	public void outASimpleargArguments(ASimpleargArguments node) {

		// Debug statement
		this.showDebug(STRINGS[91] + node.getArgvalue() + "");

		ScriptVariable value = null;
		// If this is an object, add the wrapped object directly and skip the
		// ScriptVariable lookup.
		if (node.getArgvalue() != null && node.getArgvalue().toString().startsWith("")) {
			ScriptObject object = this.getNodeAsScriptObject(node.getArgvalue());

			if (object == null)
				return;

			this.getArguments().add(object.getObject());
			return;
		}

		if (node.getArgvalue() != null) {
			value = this.getNode(node.getArgvalue());
			if (value == null)
				return;
			this.getArguments().add(value);
		}
	}

	/*
	 * A AMultiargArguments mutliple argument.
	 */
	@Override
	public void outAMultiargArguments(AMultiargArguments node) {

		// Debug statement
		this.showDebug(STRINGS[107] + node.getArgvalue() + STRINGS[106]
				+ node.getArguments() + "");

		ScriptVariable value = null;
		
		String s = node.getArguments().toString();
		if(s.startsWith("")){
			setNode(node, this.getNodeAsScriptObject(node.getArguments()));
		} else {
			value = this.getNode(node.getArguments());
			value.setName(node.toString().trim());
			this.setNode(node, value);
		}

		// If this is an object, add the wrapped object directly and skip the
		// ScriptVariable lookup.
		if (node.getArgvalue() != null && node.getArgvalue().toString().startsWith("")) {
			ScriptObject object = this.getNodeAsScriptObject(node.getArgvalue());

			if (object == null)
				return;

			this.getArguments().add(object.getObject());
			return;
		}

		if (node.getArgvalue() != null) {
			value = this.getNode(node.getArgvalue());
			if (value == null)
				return;
			this.getArguments().add(value);
		}
	}

	/*
	 * A ABooleanValue boolean literal.
	 */
	@Override
	public void outABooleanValue(ABooleanValue node) {

		// Debug statement
		this.showDebug(STRINGS[50] + node.getBooleanLiteral() + "");

		ScriptVariable sv = new ScriptVariable(node.toString().trim(), node
				.getBooleanLiteral());
		sv = new ScriptVariable(node.toString().trim(), sv.toBoolean());
		this.setNode(node, sv);
		// the true or false literal handler has already pushed the value
	}

	/*
	 * A ANumberValue integer literal.
	 */
	@Override
	public void outANumberValue(ANumberValue node) {

		// Debug statement
		this.showDebug(STRINGS[95] + node.getNumber() + "");

		String value = node.getNumber().getText();
		String token = "";
		if (value.endsWith(token) || value.endsWith(token)) {
			token = value.substring(0, value.length() - 1);
			ScriptVariable sv = new ScriptVariable(node.toString().trim(),
					new Long(Long.parseLong(token)));

			this.getOperands().push(sv);
			this.setNode(node, sv);
			return;
		}
		ScriptVariable sv = new ScriptVariable(node.toString().trim(),
				new Integer(Integer.parseInt(node.getNumber().getText())));

		this.getOperands().push(sv);
		this.setNode(node, sv);
	}

	/*
	 * A AFloatValue float literal.
	 */
	@Override
	public void outAFloatValue(AFloatValue node) {

		// Debug statement
		this.showDebug(STRINGS[8] + node.getFloat() + "");

		ScriptVariable sv = new ScriptVariable(node.toString().trim(),
				new Float(Float.parseFloat(node.getFloat().getText())));

		this.setNode(node, sv);
		this.getOperands().push(sv);
	}

	/*
	 * A AVariableValue variable name literal.
	 */
	@Override
	public void outAVariableValue(AVariableValue node) {

		// Debug statement
		this.showDebug(STRINGS[105] + node.getScriptVariable() + "");

		// Look up the variable in the context, or create an empty one
		String variableName = node.getScriptVariable().getText().trim();
		ScriptVariable var = null;
		if (this.isContextScriptVariable(variableName)) {
			var = this.getContextScriptVariable(variableName);
		} else {
			var = new ScriptVariable(variableName);
		}
		var.setName(variableName);

		// Set the value to the content of the script variable
		this.setNode(node, var);
		this.getOperands().push(var);
	}

	/*
	 * A AIdentifierValue identifier literal.
	 */
	@Override
	public void outAIdentifierValue(AIdentifierValue node) {

		// Debug statement
		this.showDebug(STRINGS[56] + node.getIdentifier() + "");

		ScriptVariable sv = new ScriptVariable(node.toString().trim(), node
				.getIdentifier().getText().trim());

		this.setNode(node, sv);
		this.getOperands().push(sv);
	}

	/*
	 * A AExpressionValue expression literal.
	 */
	@Override
	public void outAExpressionValue(AExpressionValue node) {

		// Debug statement
		this.showDebug(STRINGS[58] + node.getExpressionList() + "");

		ScriptVariable newValue = new ScriptVariable(node.toString().trim());

		newValue.setValue(this.getNode(node.getExpressionList()).getValue());

		this.setNode(node, newValue);
		this.getOperands().push(newValue);
	}

	/*
	 * A AStringValue string literal.
	 */
	@Override
	public void outAStringValue(AStringValue node) {

		// Debug statement
		this.showDebug(STRINGS[100] + node.getString() + "");

		String newValue = node.getString().getText().trim();

		// If the string is enclosed, strip the first and last character
		if (newValue.startsWith("") && newValue.endsWith("")) {
			newValue = newValue.substring(1, newValue.length() - 1);
		}

		// Replace escape characters before pushing the value onto the stack.
		String value = this.replaceEscapeCharacters(newValue);

		ScriptVariable sv = new ScriptVariable(node.toString().trim(), value, true);

		this.setNode(node, sv);
		this.getOperands().push(sv);
	}

	/*
	 * A AEvaluationValue function literal.
	 */
	@Override
	public void outAEvaluationValue(AEvaluationValue node) {

		// Debug statement
		this.showDebug(STRINGS[98] + node.getEvaluation() + "");

		ScriptVariable newValue = new ScriptVariable(node.toString().trim());
		newValue.setValue(this.getNode(node.getEvaluation()).getValue());

		this.getOperands().push(newValue);
	}

	/*
	 * A AValueArgvalue value argument.
	 */
	@Override
	public void outAValueArgvalue(AValueArgvalue node) {

		// Debug statement
		this.showDebug(STRINGS[3]);
	}

	/*
	 * A AObjectArgvalue object reference.
	 */
	@Override
	public void outAObjectArgvalue(AObjectArgvalue node) {

		// Debug statement
		this.showDebug(STRINGS[93]
				+ node.getObjectVariable().getText().trim() + "");

		String objName = node.getObjectVariable().getText().trim();

		// Indicate error if the object is non-existent
		if (!this.getNodeVar().isObjectVariable(objName)) {

			// Throw exception if the object was not found
			throw new InvalidScriptVariableException(logString(LogMessages.SCRIPT_OBJECT_NOT_FOUND_ERROR, objName));
		}

		this.setNode(node, this.getNodeVar().getObjectVariable(objName));
	}

	/*
	 * A ATrue true literal.
	 */
	@Override
	public void outATrueBooleanLiteral(ATrueBooleanLiteral node) {

		// Debug statement
		this.showDebug(STRINGS[10] + node.getTrue() + STRINGS[9]);

		ScriptVariable sv = new ScriptVariable(node.toString().trim(), node
				.getTrue());
		sv = new ScriptVariable(node.toString().trim(), sv.toBoolean());

		this.setNode(node, sv);
		this.getOperands().push(sv);
	}

	/*
	 * A AFalse false literal.
	 */
	@Override
	public void outAFalseBooleanLiteral(AFalseBooleanLiteral node) {

		// Debug statement
		this.showDebug(STRINGS[63] + node.getFalse() + STRINGS[9]);

		ScriptVariable sv = new ScriptVariable(node.toString().trim(), node.getFalse());
		sv = new ScriptVariable(node.toString().trim(), sv.toBoolean());

		this.setNode(node, sv);
		this.getOperands().push(sv);
	}

	/*
	 * Gets the context script variable.
	 *
	 * @param name the name
	 *
	 * @return the context script variable
	 */
	private ScriptVariable getContextScriptVariable(String name) {

		return this.getNodeVar().getScriptVariable(name);
	}

	/*
	 * Checks if is context script variable.
	 *
	 * @param name the name
	 *
	 * @return true, if is context script variable
	 */
	private boolean isContextScriptVariable(String name) {

		return this.getNodeVar().isScriptVariable(name);
	}

	/*
	 * Checks if is context script object.
	 *
	 * @param name the name
	 *
	 * @return true, if is context script object
	 */
	private boolean isContextScriptObject(String name) {

		return this.getNodeVar().isObjectVariable(name);
	}

	/*
	 * Function to show debug statements.
	 *
	 * @param info the info
	 */
	private void showDebug(String info) {

		if (this.isVerbose()) {

			this.logDebug(LogMessages.PARSING_DEBUG, STRINGS[44] + info);
		}
	}

	/*
	 * Forwards a debug message to the log dispatcher.
	 */
	private void logDebug(LogMessages messageId, Object...messageArgs) {

		LogDispatcher.getInstance().logDebug(messageId, messageArgs);
	}

	private String logString(LogMessages messageId, Object...messageArgs) {
		return LogDispatcher.getInstance().logString(messageId, messageArgs);
	}

	public AbstractStatementProcessor getProcessor() {

		return this.getProcessors().get(this.getEvalAction());
	}

	private String getEvalAction() {
		return evalAction.trim();
	}

	private InterpreterContext getInterpreterContext() {
		return interpreterContext;
	}

	private void setInterpreterContext(InterpreterContext interpreterContext) {
		this.interpreterContext = interpreterContext;
	}

	private ObjectOrientedAction getOoAction() {
		return ooAction;
	}
	private NodeVariable getNodeVar() {
		return nodeVar;
	}

	private void setNodeVar(NodeVariable nodeVar) {
		this.nodeVar = nodeVar;
	}

	private static NodeCompare getNodeComp() {
		return nodeComp;
	}

	private static NodeOperate getNodeOp() {
		return nodeOp;
	}

	private Map<String, AbstractStatementProcessor> getProcessors() {
		return processors;
	}

	private void setEvalAction(String evalAction) {
		this.evalAction = evalAction;
	}

	private Map<String, Object> getNodes() {
		return nodes;
	}

	private ArrayList<Object> getArguments() {
		return arguments;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	private boolean isVerbose() {
		return verbose;
	}

	private Stack<ScriptVariable> getOperands() {
		return operands;
	}

	/*
	 * This function will replace escape characters in a 'normal'
	 * (non-unicode) String literal.
	 */
	private String replaceEscapeCharacters(String thisString) throws FailedToParseScriptException {

		// Create the buffer result
		StringBuffer bufferWithReplacements = new StringBuffer();

		// Loop through the string and perform the replacement
		for (int i = 0;	i < thisString.length(); ) {

			// Check for a character that could *potentially* be an escape character
			// and perform the escape conversion as necessary
			if (thisString.charAt(i) == '\\' && thisString.length() > i+1) {

				// Is it an escape character?
				switch (thisString.charAt(i+1)) {

					// Horizontal tab
					case 't':
						bufferWithReplacements.append("\t");
						i += 2;
						continue;

					// Carriage return
					case 'r':
						bufferWithReplacements.append("\r");
						i += 2;
						continue;

					// Newline
					case 'n':
						bufferWithReplacements.append("\n");
						i += 2;
						continue;

					// Form feed
					case 'f':
						bufferWithReplacements.append("\f");
						i += 2;
						continue;

					// Backspace
					case 'b':
						bufferWithReplacements.append("");
						i += 2;
						continue;

					// Backslash
					case '\\':
						bufferWithReplacements.append("");
						i += 2;
						continue;

					 // Escaped quote?
					case '"':
						bufferWithReplacements.append("");
						i += 2;
						continue;

					// Is the *actual* hopefully utf-16 character explicitly specified?
					case 'u':
						if (thisString.length() > i+5) {
							int codePoint = Integer.valueOf(thisString.substring(i + 2, i + 6), 16);
							bufferWithReplacements.append(Character.toChars(codePoint));
							i += 6;
							continue;
						} else {
							throw new FailedToParseScriptException(STRINGS[49]);
						}

					// Default case: the character is just a plain old backslash.
					// No mapping required.
					default:
						bufferWithReplacements.append(thisString.charAt(i++));
						continue;

				}
			} else {
				// No escape character. Handle the normally.
				bufferWithReplacements.append(thisString.charAt(i++));
				continue;
			}
		}

		// Return the buffer in String form.
		return bufferWithReplacements.toString();
	}

	static {
		String[] encoded = new String[] {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "" };
		STRINGS = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			STRINGS[i] = decode(encoded[i]);
		}
		nodeComp = new NodeCompare();
		nodeOp = new NodeOperate();
	}

	/*
	 * Decodes an entry of the string table by XOR with a repeating
	 * five-value key.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 54;
					break;
				case 1:
					key = 51;
					break;
				case 2:
					key = 98;
					break;
				case 3:
					key = 32;
					break;
				default:
					key = 3;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
