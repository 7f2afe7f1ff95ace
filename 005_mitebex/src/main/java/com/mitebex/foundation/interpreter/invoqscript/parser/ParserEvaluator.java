/*
 * Turns the parse tree of one script statement into a configured statement processor, walking it
 * with SableCC's depth-first visitor, whose out handlers run after all of a node's children. Value
 * and operator handlers share an operand stack: literals and variables push values, operators pop
 * their operands and push a result, and the expression-list handler pops the final value and
 * records it in a map keyed by node text. Statement handlers read those recorded values, choose
 * the key of the processor that runs the statement, and fill that processor's fields. Argument
 * handlers collect call arguments into a list that the statement handler takes and replaces.
 * initialize must run before any walk, and getProcessor then returns the processor chosen by the
 * last statement handler.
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
 * Walks the parse tree of a script statement, evaluates its expressions
 * and configures the statement processor that runs the statement.
 */
public class ParserEvaluator extends DepthFirstAdapter {
    /**
     * Set by initialize, which hands its script to ooAction and passes the context on to nodeVar.
     */
    private InterpreterContext interpreterContext;
    /**
     * Replaced on each initialize and given to every processor registered there, as well as to the
     * variable lookups in this class, so all of them read and write the same bindings.
     */
    private NodeVariable nodeVar;
    /**
     * Static and built once in the static block, so every instance of this class uses the same
     * comparator.
     */
    private static NodeCompare nodeComp;
    /**
     * Static like the comparator above, so all instances share this one operator helper.
     */
    private static NodeOperate nodeOp;
    /**
     * One processor per statement kind, reused for every statement. Each statement handler
     * overwrites the fields the previous statement set on its processor, so a processor must be
     * used before the next statement is walked.
     */
    private Map<String, AbstractStatementProcessor> processors = new HashMap<String, AbstractStatementProcessor>();
    /**
     * Key into processors chosen by the most recent statement handler. It stays null until one
     * runs, and getProcessor needs it set.
     */
    private String evalAction;
    /**
     * Values of evaluated subtrees keyed by node.toString(). It holds both ScriptVariable and
     * ScriptObject entries, which the two getter kinds cast back. Two nodes with the same text
     * share one key, so the later entry replaces the earlier one.
     */
    private Map<String, Object> nodes = new HashMap<String, Object>();
    /**
     * Collects argument values until a statement handler consumes them. The list is replaced, not
     * cleared, so a list already handed to a processor is not changed by later statements.
     */
    private ArrayList<Object> arguments;
    /**
     * Shared by every object-oriented processor registered in initialize; it receives the script
     * there.
     */
    private ObjectOrientedAction ooAction = new ObjectOrientedAction();
    /**
     * Operand stack for expressions: value handlers push, and operator handlers pop their operands
     * and push their result, so each finished expression leaves its result on top.
     */
    private Stack<ScriptVariable> operands = new Stack<ScriptVariable>();
    /**
     * Off by default; setVerbose turns on the logging in showDebug.
     */
    private boolean verbose = false;
    /**
     * Filled once in the static block. Entries serve as processor keys, as debug message prefixes
     * and as exception messages.
     */
    private static final String[] STRINGS;

    static {
        // Encoded text table, decoded once on class load.
        String[] encoded = {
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
            "", "", "", "", "", "", "", "", "", ""
        };
        // Each entry is decoded on its own, so the key position starts again at zero for every
        // string.
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
        // Created here rather than per instance because both fields are static.
        nodeComp = new NodeCompare();
        nodeOp = new NodeOperate();
    }

    /**
     * Decodes an entry of the text table by XOR-ing each character with a repeating key.
     *
     * @param encoded The encoded text.
     * @return The decoded, interned text.
     */
    private static String decode(String encoded) {
        // Each character is XOR-ed with the key for its position from keyAt, and the key cycles
        // every five characters, so the character at index 5 uses the same key as the one at index
        // 0.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ keyAt(i));
        }
        // Interning makes the decoded text the canonical String instance, so equal entries end up
        // as one shared object.
        return new String(chars).intern();
    }

    private static int keyAt(int index) {
        // index % 5 picks one of five fixed keys. For example index 7 gives 7 % 5 = 2 and key 101,
        // and index 9 gives 4, which falls to the default and key 104. Indexes are never negative
        // because decode counts up from zero.
        switch (index % 5) {
            case 0:
                return 120;
            case 1:
                return 91;
            case 2:
                return 101;
            case 3:
                return 31;
            default:
                return 104;
        }
    }

    /**
     * Initialize the parserEvaluator with the context.
     * 
     * @param context The interpreter context holding the script.
     * @throws ScriptInterpreterException if the context holds no script.
     */
    public void initialize(InterpreterContext context) throws ScriptInterpreterException {
        // The new NodeVariable must exist before the processors below are built, because each
        // processor receives it at construction. Calling initialize again therefore replaces both
        // the variable bindings and every processor.
        setNodeVar(new NodeVariable());
        setInterpreterContext(context);
        // nodeVar gets the same context, so variable lookups through it see this context's
        // variables.
        getNodeVar().setInterpreterContext(context);

        // update the ooAction with the scripts.
        InvoqScriptImpl script = (InvoqScriptImpl) getInterpreterContext().getInvoqScript();
        // A context without a script is rejected before ooAction or any processor is set up.
        // Otherwise the script is cast to InvoqScriptImpl, which the context's script must be.
        if (script == null) {
            throw new ScriptInterpreterException(logString(LogMessages.SCRIPT_EMPTY_ERROR, new Object[0]));
        }
        getOoAction().setInvoqScript(script);

        // Each initialization starts with a new argument list and empty node and processor maps,
        // so nothing from an earlier script stays behind.
        resetEvalArguments();
        getNodes().clear();
        getProcessors().clear();

        // Register script statements
        //conditional statements
        getProcessors().put(STRINGS[105], new IfProcessor(getNodeVar()));
        // Each processor gets the shared nodeVar. The key it is stored under must match what its
        // out handler later passes to setEvalAction, which is the lowercased keyword text for
        // keyword statements and the same STRINGS entry for the rest. On a mismatch
        // getProcessors().get returns null and the handler's setter call fails.
        getProcessors().put(STRINGS[106], new IfElseProcessor(getNodeVar()));
        getProcessors().put(STRINGS[104], new IfElseIfProcessor(getNodeVar()));
        getProcessors().put(STRINGS[107], new IfEndProcessor(getNodeVar()));

        // iterative statements
        getProcessors().put(STRINGS[41], new ForProcessor(getNodeVar()));
        // STRINGS[41], the for key registered just above, is also used directly by
        // outAIteratorIterator, which configures that same ForProcessor instance.
        getProcessors().put(STRINGS[103], new ForEndProcessor(getNodeVar()));
        getProcessors().put(STRINGS[102], new WhileProcessor(getNodeVar()));
        getProcessors().put(STRINGS[113], new WhileEndProcessor(getNodeVar()));

        // assignment statements
        getProcessors().put("", new AssignProcessor(getNodeVar()));

        //internal flow statements
        getProcessors().put(STRINGS[15], new CallProcessor(getNodeVar()));
        // The CallProcessor registered just above under STRINGS[15] is also fetched directly by
        // the two callparm handlers, which set its script name fields.
        getProcessors().put(STRINGS[101], new GoSubProcessor(getNodeVar()));
        getProcessors().put(STRINGS[116], new SleepProcessor(getNodeVar()));
        getProcessors().put(STRINGS[115], new UntilProcessor(getNodeVar()));
        getProcessors().put(STRINGS[108], new WaitProcessor(getNodeVar()));
        getProcessors().put(STRINGS[112], new ExitProcessor(getNodeVar()));
        // STRINGS[44] is both the return key and the name outAReturnStatement gives the returned
        // variable.
        getProcessors().put(STRINGS[44], new ReturnProcessor(getNodeVar()));
        // Label, blank-line and comment processors, like the object-oriented ones below, are
        // chosen by fixed STRINGS keys rather than by the statement's token text.
        getProcessors().put(STRINGS[6], new LabelProcessor(getNodeVar()));

        // blank and comment statements
        getProcessors().put(STRINGS[94], new BlankLineProcessor(getNodeVar()));
        getProcessors().put(STRINGS[97], new CommentProcessor(getNodeVar()));

        //user communication
        getProcessors().put(STRINGS[110], new PrintProcessor(getNodeVar()));
        getProcessors().put(STRINGS[109], new FormatProcessor(getNodeVar()));

        //import statement
        getProcessors().put(STRINGS[111], new ImportProcessor(getNodeVar()));
        //create object statement
        getProcessors().put(STRINGS[114], new NewProcessor(getNodeVar(), getOoAction()));
        
        // call external method
        // SSub: Static Subroutine
        getProcessors().put(STRINGS[71], new SSubProcessor(getNodeVar(), getOoAction()));
        // OSub: Object Subroutine
        getProcessors().put(STRINGS[80], new OSubProcessor(getNodeVar(), getOoAction()));
        // OSF: Object Scalar Function
        getProcessors().put(STRINGS[13], new OSFunProcessor(getNodeVar(), getOoAction()));
        // SSF: Static Scalar Function
        getProcessors().put(STRINGS[88], new SSFunProcessor(getNodeVar(), getOoAction()));
        // OF: Object Function
        getProcessors().put(STRINGS[0], new OOFunProcessor(getNodeVar(), getOoAction()));
        // SF: Static Object Function
        getProcessors().put(STRINGS[36], new SOFunProcessor(getNodeVar(), getOoAction()));
    }

    /**
     * Get the evaluation arguments to be passed to the new statement processor.
     * @return args The arguments for the new statement processor.
     */
    public ArrayList<Object> consumeEvalArguments() {
        // Hands over the collected list and starts a new one, so the processor keeps this
        // statement's arguments and the next statement starts with none. A second call right after
        // the first returns an empty list.
        ArrayList<Object> args = getArguments();
        resetEvalArguments();
        return args;
    }

    /**
     * Resets the arguments for the new statement processor.
     */
    private void resetEvalArguments() {
        // A new list rather than clear(), so lists already given to processors keep their
        // contents.
        arguments = new ArrayList<Object>();
    }

    /*
     * NODE UTILITY METHODS
     */

    /**
     * Set node with the given name and node data.
     * 
     * @param node The node to be used as name (key)
     * @param var The ScriptVariable to set as node data
     */
    private void setNode(Node node, ScriptVariable var) {
        // The debug message is built even when verbose is off; showDebug skips only the logging.
        showDebug(new StringBuilder(STRINGS[32]).append(node.toString()).append(STRINGS[30])
                .append(var.toPrintString()).append(STRINGS[31]).toString());
        // Stores the result of var.makeCopy() instead of var, under the node's text, which is the
        // key every getter later uses.
        getNodes().put(node.toString(), var.makeCopy());
    }

    /**
     * Set node with the given name and object.
     *
     * @param node The node to be used as name (key)
     * @param obj The object to set as node data
     */
    private void setNode(Node node, ScriptObject obj) {
        showDebug(new StringBuilder(STRINGS[32]).append(node.toString()).append(STRINGS[30])
                .append(obj.toString()).append(STRINGS[31]).toString());
        // Objects are stored as given, with no copy call. Both kinds share one key space, so a
        // reader must use the getter matching what was stored, or the cast fails with
        // ClassCastException.
        getNodes().put(node.toString(), obj);
    }

    /**
     * Get node using the node name (key)
     *
     * @param node The node name (key)
     * @return var The node data
     * @throws FailedToParseScriptException if no data is stored for the node.
     */
    private ScriptVariable getNode(Node node) throws FailedToParseScriptException {
        // Looks up by the node's text, the same key setNode used for it.
        return getNode(node.toString());
    }

    /**
     * Get node using the node name (key)
     *
     * @param node The node name (key)
     * @return obj The node data
     * @throws FailedToParseScriptException if no data is stored for the node.
     */
    private ScriptObject getNodeAsScriptObject(Node node) throws FailedToParseScriptException {
        // Object entries use the same text key as variable entries.
        return getNodeAsScriptObject(node.toString());
    }

    /**
     * Get node using the name (key)
     * @param name The node name (key)
     * @return obj The node data
     * @throws FailedToParseScriptException if no data is stored under the name.
     */
    private ScriptObject getNodeAsScriptObject(String name) throws FailedToParseScriptException {
        // A missing entry means no handler stored a value under that text. The lookup then throws
        // FailedToParseScriptException with a STRINGS message rather than returning null, so
        // callers never get null from here.
        if (getNodes().get(name) == null) {
            showDebug(new StringBuilder(STRINGS[54]).append(name).append(STRINGS[31]).toString());
            throw new FailedToParseScriptException(STRINGS[85]);
        } else {
            showDebug(new StringBuilder(STRINGS[53]).append(name).append(STRINGS[55])
                    .append(getNodes().get(name).toString()).append(STRINGS[31]).toString());
            // The cast fails with ClassCastException if the entry under this name was stored as a
            // ScriptVariable.
            return (ScriptObject) getNodes().get(name);
        }
    }

    /**
     * Get node using the node name (key).
     *
     * @param name The node name (key)
     * @return var The node data
     * @throws FailedToParseScriptException if no data is stored under the name.
     */
    private ScriptVariable getNode(String name) throws FailedToParseScriptException {
        // Same check as the object lookup, but the exception carries the formatted internal-error
        // log message.
        if (getNodes().get(name) == null) {
            showDebug(new StringBuilder(STRINGS[54]).append(name).append(STRINGS[31]).toString());
            throw new FailedToParseScriptException(logString(
                    LogMessages.INTERPRETER_INTERNAL_ERROR, new Object[0]));
        } else {
            showDebug(new StringBuilder(STRINGS[53]).append(name).append(STRINGS[55])
                    .append(getNodes().get(name).toString()).append(STRINGS[31]).toString());
            // The cast fails with ClassCastException if a ScriptObject was stored under this name.
            return (ScriptVariable) getNodes().get(name);
        }
    }

    /*
     * STATEMENT PARSING METHODS
     */

    @Override
    public void outAIfStatement(AIfStatement node) {
        // Out handlers run after their children, so the condition's expression list is already
        // evaluated and recorded. Its value is turned into a boolean with toBoolean and set on the
        // IfProcessor.
        showDebug(new StringBuilder(STRINGS[82])
                .append(node.getExpressionList()).append("").toString());
        // The key is the keyword's text in lower case, so the lowercase form must equal the key
        // registered in initialize for the cast below to find the IfProcessor.
        setEvalAction(node.getIf().getText().toLowerCase());
        ((IfProcessor) getProcessors().get(getEvalAction()))
                .setEvaluateResult(getNode(node.getExpressionList()).toBoolean());
    }

    @Override
    public void outAElseifStatement(AElseifStatement node) {
        showDebug(new StringBuilder(STRINGS[25])
                .append(node.getExpressionList()).append("").toString());
        // Follows the if statement's pattern: the already recorded condition is converted with
        // toBoolean and set on the else-if processor.
        setEvalAction(node.getElseif().getText().toLowerCase());
        ((IfElseIfProcessor) getProcessors().get(getEvalAction()))
                .setEvaluateResult(getNode(node.getExpressionList()).toBoolean());
    }

    @Override
    public void outAElseStatement(AElseStatement node) {
        showDebug(new StringBuilder(STRINGS[5]).append(node.getElse()).append("").toString());
        // Else only chooses its processor; there is no condition to evaluate.
        setEvalAction(node.getElse().getText().toLowerCase());
    }

    @Override
    public void outAEndifStatement(AEndifStatement node) {
        showDebug(new StringBuilder(STRINGS[21]).append(node.getEndif()).append("").toString());
        // Endif only chooses its processor and passes it no data.
        setEvalAction(node.getEndif().getText().toLowerCase());
    }

    @Override
    public void outAAssignStatement(AAssignStatement node) {
        showDebug(new StringBuilder(STRINGS[35]).append(node.getScriptVariable())
                .append(STRINGS[34]).append(node.getExpressionList()).append("").toString());
        setEvalAction(node.getAssign().getText().toLowerCase());

        // The expression was evaluated by the child handlers and recorded under the expression
        // list's text; getNode throws if no value was recorded.
        ScriptVariable var = getNode(node.getExpressionList());
        AssignProcessor processor = (AssignProcessor) getProcessors().get(getEvalAction());
        // The assignee is the variable token with surrounding whitespace removed.
        processor.setAssigneeName(node.getScriptVariable().getText().trim());
        // The processor receives var.makeCopy() rather than the map entry itself.
        processor.setEvalVariable(((ScriptVariable) var).makeCopy());
    }

    @Override
    public void outAGosubStatement(AGosubStatement node) {
        showDebug(new StringBuilder(STRINGS[100]).append(node.getGosub())
                .append(" ").append(node.getIdentifier()).append("").toString());
        // Only the target name is stored, trimmed. Finding the target is left to GoSubProcessor.
        setEvalAction(node.getGosub().getText().toLowerCase());
        GoSubProcessor processor = (GoSubProcessor) getProcessors().get(getEvalAction());
        processor.setSubname(node.getIdentifier().getText().trim());
    }
    
    @Override
    public void outASleepStatement(ASleepStatement node) {
        showDebug(new StringBuilder(STRINGS[65])
                .append(node.getExpressionList()).append("").toString());
        setEvalAction(node.getSleep().getText().toLowerCase());
        SleepProcessor processor = (SleepProcessor) getProcessors().get(getEvalAction());
        // The processor receives the evaluated value as text via toString; a null value makes this
        // line throw NullPointerException.
        processor.setSleepTime(getNode(node.getExpressionList()).getValue().toString());
    }

    @Override
    public void outAWaitStatement(AWaitStatement node) {
        showDebug(new StringBuilder(STRINGS[27])
                .append(node.getExpressionList()).append("").toString());
        setEvalAction(node.getWait().getText().toLowerCase());
        WaitProcessor processor = (WaitProcessor) getProcessors().get(getEvalAction());
        // As with sleep, the wait time goes to the processor as the text form of the evaluated
        // expression.
        processor.setWaitTime(getNode(node.getExpressionList()).getValue().toString());
    }
    
    @Override
    public void outAUntilStatement(AUntilStatement node) {
        showDebug(new StringBuilder(STRINGS[73])
                .append(node.getWaitvar().getText()).append(STRINGS[74])
                .append(node.getTimeoutvar().getText()).append("").toString());
        setEvalAction(node.getUntil().getText().toLowerCase());
        UntilProcessor processor = (UntilProcessor) getProcessors().get(getEvalAction());
        // Unlike sleep and wait, both operands go to the processor as raw trimmed token text, not
        // as evaluated values, so the processor has to resolve them itself.
        processor.setVariableName(node.getWaitvar().getText().trim());
        processor.setTimeout(node.getTimeoutvar().getText().trim());
    }

    @Override
    public void outAExitStatement(AExitStatement node) {
        showDebug(new StringBuilder(STRINGS[22]).append(node.getExit()).append("").toString());
        // Exit only chooses its processor and passes no data.
        setEvalAction(node.getExit().getText().toLowerCase());
    }

    @Override
    public void outAReturnStatement(AReturnStatement node) {
        showDebug(new StringBuilder(STRINGS[43]).append(node.getValue()).append("").toString());
        setEvalAction(node.getReturn().getText().toLowerCase());
        // With no value, this handler does not touch the processor's return variable.
        ScriptVariable var = null;
        if (node.getValue() != null) {
            var = getNode(node.getValue());
            ReturnProcessor processor = (ReturnProcessor) getProcessors().get(getEvalAction());
            // The value is wrapped in a new variable named with STRINGS[44], the same entry used
            // as the return key.
            processor.setReturnVar(new ScriptVariable(STRINGS[44], var.getValue()));
        }
    }

    @Override
    public void outAPrintStatement(APrintStatement node) {
        showDebug(new StringBuilder(STRINGS[96])
                .append(node.getExpressionList()).append("").toString());
        setEvalAction(node.getPrint().getText().toLowerCase());
        // The recorded expression value reaches the print processor through makeCopy, not as the
        // map entry itself.
        ScriptVariable var = getNode(node.getExpressionList());
        ((PrintProcessor) getProcessors().get(getEvalAction())).setPrintValue(var.makeCopy());
    }

    @Override
    public void outAFormatStatement(AFormatStatement node) {
        showDebug(new StringBuilder(STRINGS[67])
                .append(node.getArguments().toString()).append("").toString());
        setEvalAction(node.getFormat().getText().toLowerCase());
        // The argument list built by the argument handlers beneath this statement is consumed
        // here, which leaves an empty list for the next statement.
        FormatProcessor processor = (FormatProcessor) getProcessors().get(getEvalAction());
        processor.setAssigneeName(node.getScriptVariable().getText().trim());
        processor.setArguments(consumeEvalArguments());
    }

    @Override
    public void outAForStatement(AForStatement node) {
        showDebug(new StringBuilder(STRINGS[45])
                .append(node.getIterator().toString()).toString());
        // The iterator child has already set the list and element names on ForProcessor through
        // outAIteratorIterator, so this handler only chooses that processor.
        setEvalAction(node.getFor().getText().toLowerCase());
    }

    @Override
    public void outAEndforStatement(AEndforStatement node) {
        showDebug(new StringBuilder(STRINGS[79])
                .append(node.toString()).toString());
        // Endfor only chooses its processor.
        setEvalAction(node.getEndfor().getText().toLowerCase());
    }

    @Override
    public void outAWhileStatement(AWhileStatement node) {
        showDebug(new StringBuilder(STRINGS[18]).append(node.getWhile()).append("").toString());
        // The condition is evaluated each time the while line is walked, so the result reflects
        // variable values at the moment this statement is parsed.
        setEvalAction(node.getWhile().getText().toLowerCase());
        ((WhileProcessor) getProcessors().get(getEvalAction()))
                .setEvaluateResult(getNode(node.getExpressionList()).toBoolean());
    }

    @Override
    public void outAEndwhileStatement(AEndwhileStatement node) {
        showDebug(new StringBuilder(STRINGS[61]).append(node.getEndwhile()).append("").toString());
        // Endwhile only chooses its processor; the matching while processor holds the condition.
        setEvalAction(node.getEndwhile().getText().toLowerCase());
    }

    @Override
    public void outACallStatement(ACallStatement node) {
        showDebug(new StringBuilder(STRINGS[69])
                .append(node.getCall()).append(" ")
                .append(node.getCallparm().toString()).toString());
        // This key is also trimmed. The callparm child has already put the script name or variable
        // name on CallProcessor.
        setEvalAction(node.getCall().getText().toLowerCase().trim());
    }

    @Override
    public void outAImportStatement(AImportStatement node) {
        showDebug(new StringBuilder(STRINGS[29]).append(node.getImport()).append("").toString());
        // Import only chooses its processor; this handler passes it nothing.
        setEvalAction(node.getImport().getText().toLowerCase());
    }

    @Override
    public void outANewStatement(ANewStatement node) {
        showDebug(new StringBuilder(STRINGS[38])
                .append(node.getObjectVariable()).append(STRINGS[37])
                .append(node.getIdentifier().getText()).append(STRINGS[3])
                .append(node.getArguments()).append("").toString());
        setEvalAction(node.getNew().getText().toLowerCase());
        // The constructor arguments collected beneath this statement go to NewProcessor, together
        // with the class identifier and the object variable that receives the new object.
        NewProcessor processor = (NewProcessor) getProcessors().get(getEvalAction());
        processor.setClassName(node.getIdentifier().getText().trim());
        processor.setArguments(consumeEvalArguments());
        processor.setAssigneeName(node.getObjectVariable().getText().trim());
    }

    @Override
    public void outAMethodStatement(AMethodStatement node) {
        // Only logs. The method-call child has already set evalAction and configured its
        // processor, so getProcessor returns that processor after this statement.
        showDebug(new StringBuilder(STRINGS[60])
                .append(node.getMethodcall().toString()).append("").toString());
    }

    @Override
    public void outASsubroutineMethodcall(ASsubroutineMethodcall node) {
        showDebug(new StringBuilder(STRINGS[70]).append(node.getObject().getText()).
                append(STRINGS[4]).append(node.getIdentifier().getText()).append(STRINGS[3]).
                append(node.getArguments()).append("").toString());
        // Method-call handlers use fixed keys, because the parse-node type (static or object,
        // subroutine or function) decides the processor rather than any keyword text.
        setEvalAction(STRINGS[71]);
        SSubProcessor processor = (SSubProcessor) getProcessors().get(getEvalAction());
        // The static forms pass the object token to setVariableName, while the object forms use
        // setObjectName.
        processor.setMethodName(node.getIdentifier().getText().trim());
        processor.setArguments(consumeEvalArguments());
        processor.setVariableName(node.getObject().getText().trim());
    }
    
    @Override
    public void outASvarsfunctionMethodcall(ASvarsfunctionMethodcall node) {
        showDebug(new StringBuilder(STRINGS[89]).append(node.getAssignee().getText().trim()).append(STRINGS[2]).
                append(node.getObject().getText()).append(STRINGS[4]).append(node.getIdentifier().getText()).
                append(STRINGS[3]).append(node.getArguments()).append("").toString());
        setEvalAction(STRINGS[88]);
        // Function forms also record the assignee that receives the call's result, on top of the
        // subroutine fields.
        SSFunProcessor processor = (SSFunProcessor) getProcessors().get(getEvalAction());
        processor.setMethodName(node.getIdentifier().getText().trim());
        processor.setArguments(consumeEvalArguments());
        processor.setVariableName(node.getObject().getText().trim());
        processor.setAssigneeName(node.getAssignee().getText().trim());
    }
    
    @Override
    public void outAOvarsfunctionMethodcall(AOvarsfunctionMethodcall node) {
        showDebug(new StringBuilder(STRINGS[12]).append(node.getAssignee().getText().trim()).append(STRINGS[2]).
                append(node.getObject().getText()).append(STRINGS[4]).append(node.getIdentifier().getText()).
                append(STRINGS[3]).append(node.getArguments()).append("").toString());
        setEvalAction(STRINGS[13]);
        // Same fields as the static scalar function, set on the object scalar function processor.
        OSFunProcessor processor = (OSFunProcessor) getProcessors().get(getEvalAction());
        processor.setMethodName(node.getIdentifier().getText().trim());
        processor.setArguments(consumeEvalArguments());
        processor.setVariableName(node.getObject().getText().trim());
        processor.setAssigneeName(node.getAssignee().getText().trim());
    }
    
    @Override
    public void outAOsubroutineMethodcall(AOsubroutineMethodcall node) {
        showDebug(new StringBuilder(STRINGS[81]).append(node.getObject().getText()).
                append(STRINGS[4]).append(node.getIdentifier().getText()).append(STRINGS[3]).
                append(node.getArguments()).append("").toString());
        setEvalAction(STRINGS[80]);
        // Object subroutine: method name, consumed arguments and object name, with no assignee.
        OSubProcessor processor = (OSubProcessor) getProcessors().get(getEvalAction());
        processor.setMethodName(node.getIdentifier().getText().trim());
        processor.setArguments(consumeEvalArguments());
        processor.setObjectName(node.getObject().getText().trim());
    }
    
    @Override
    public void outAOvarofunctionMethodcall(AOvarofunctionMethodcall node) {
        showDebug(new StringBuilder(STRINGS[1]).append(node.getAssignee().getText().trim()).append(STRINGS[2]).
                append(node.getObject().getText()).append(STRINGS[4]).append(node.getIdentifier().getText()).
                append(STRINGS[3]).append(node.getArguments()).append("").toString());
        setEvalAction(STRINGS[0]);
        // Object function with an assignee; the arguments collected beneath this call are consumed
        // here.
        OOFunProcessor processor = (OOFunProcessor) getProcessors().get(getEvalAction());
        processor.setMethodName(node.getIdentifier().getText().trim());
        processor.setArguments(consumeEvalArguments());
        processor.setObjectName(node.getObject().getText().trim());
        processor.setAssigneeName(node.getAssignee().getText().trim());
    }
    
    @Override
    public void outASvarofunctionMethodcall(ASvarofunctionMethodcall node) {
        showDebug(new StringBuilder(STRINGS[12]).append(node.getAssignee().getText().trim()).append(STRINGS[2]).
                append(node.getObject().getText()).append(STRINGS[4]).append(node.getIdentifier().getText()).
                append(STRINGS[3]).append(node.getArguments()).append("").toString());
        setEvalAction(STRINGS[36]);
        // Same setters as the object function above, but on the processor registered under
        // STRINGS[36].
        SOFunProcessor processor = (SOFunProcessor) getProcessors().get(getEvalAction());
        processor.setMethodName(node.getIdentifier().getText().trim());
        processor.setArguments(consumeEvalArguments());
        processor.setObjectName(node.getObject().getText().trim());
        processor.setAssigneeName(node.getAssignee().getText().trim());
    }
    
    @Override
    public void outALabelStatement(ALabelStatement node) {
        showDebug(new StringBuilder(STRINGS[7]).append(node.getLabel()).append("").toString());
        // The label text is stored trimmed so surrounding whitespace in the script does not become
        // part of the label.
        setEvalAction(STRINGS[6]);
        LabelProcessor processor = (LabelProcessor) getProcessors().get(getEvalAction());
        processor.setLabel(node.getLabel().getText().trim());

    }

    @Override
    public void outABlanklineStatement(ABlanklineStatement node) {
        showDebug(STRINGS[93]);
        // Blank lines choose their processor but pass it no data.
        setEvalAction(STRINGS[94]);
    }

    @Override
    public void outACommentStatement(ACommentStatement node) {
        showDebug(new StringBuilder(STRINGS[98]).append(node.getComment()).append("").toString());
        // Comment lines also choose their processor without passing data, so the comment text is
        // only logged.
        setEvalAction(STRINGS[97]);
    }

    /*
     * STATEMENT ARGUMENT PARSING METHODS
     */

    public void outAIteratorIterator(AIteratorIterator node) {
        // Runs before outAForStatement because the iterator is a child of the for statement. It
        // therefore fetches ForProcessor by its registered key, since evalAction is not yet set
        // for this statement.
        showDebug(new StringBuilder(STRINGS[39]).append(node.getElem().getText())
                .append(STRINGS[40]).append(node.getList().getText()).toString());
        ForProcessor processor = (ForProcessor) getProcessors().get(STRINGS[41]);
        processor.setListName(node.getList().getText().trim());
        processor.setVariableName(node.getElem().getText().trim());
    }

    @Override
    public void outAIdenCallparm(AIdenCallparm node) {
        showDebug(new StringBuilder(STRINGS[14])
                .append(node.getIdentifier().getText()).toString());
        // The two callparm forms are alternatives. Each sets one name and overwrites the other
        // with a fixed value, so a name left on the shared processor by an earlier call statement
        // does not carry over.
        CallProcessor processor = (CallProcessor) getProcessors().get(STRINGS[15]);
        processor.setScriptName(node.getIdentifier().getText());
        processor.setScriptVarName("");
    }

    @Override
    public void outAVarCallparm(AVarCallparm node) {
        showDebug(new StringBuilder(STRINGS[86])
                .append(node.getScriptVariable().getText()).toString());
        CallProcessor processor = (CallProcessor) getProcessors().get(STRINGS[15]);
        // The variable form sets the script variable name and overwrites the script name, the
        // reverse of the identifier form.
        processor.setScriptVarName(node.getScriptVariable().getText());
        processor.setScriptName("");
    }
    
    public void outABooleanEvaluation(ABooleanEvaluation node) {
        showDebug(new StringBuilder(STRINGS[117]).append(node.getBoolean()).append("").toString());
        // The token text is compared with STRINGS[118] ignoring case and surrounding whitespace;
        // any other text gives false.
        boolean value = (node.getBoolean().toString().trim().equalsIgnoreCase(STRINGS[118]));
        // Recorded in the node map only and not pushed, so an enclosing expression reaches it
        // through outAEvaluationValue.
        setNode(node, new ScriptVariable(node.toString(), Boolean.valueOf(value)));
    }

    @Override
    public void outASexistsEvaluation(ASexistsEvaluation node) {
        showDebug(new StringBuilder(STRINGS[99]).append(node.getScriptVariable()).append("").toString());
        // Records whether the context holds a script variable with that trimmed name. Nothing is
        // pushed on the operand stack.
        setNode(node, new ScriptVariable(node.toString(),
                Boolean.valueOf(isContextScriptVariable(node.getScriptVariable().getText().trim()))));
    }

    @Override
    public void outAOexistsEvaluation(AOexistsEvaluation node) {
        showDebug(new StringBuilder(STRINGS[63]).append(node.getObjectVariable()).append("").toString());
        // Same as the variable check, but tests for an object variable of that name.
        setNode(node, new ScriptVariable(node.toString(),
                Boolean.valueOf(isContextScriptObject(node.getObjectVariable().getText().trim()))));
    }

    @Override
    public void outAEmptyEvaluation(AEmptyEvaluation node) {
        showDebug(new StringBuilder(STRINGS[23]).append(node.getScriptVariable()).append("").toString());
        ScriptVariable sv;
        // A variable that does not exist counts as empty, which gives true; otherwise the
        // variable's own isEmpty decides.
        if (!isContextScriptVariable(node.getScriptVariable().getText().trim())) {
            sv = new ScriptVariable(node.toString(), Boolean.valueOf(true));
        } else {
            ScriptVariable var = getContextScriptVariable(node.getScriptVariable().getText().trim());
            // Built with just a name, then given the Boolean result.
            sv = new ScriptVariable(node.toString());
            sv.setValue(Boolean.valueOf(var.isEmpty()));
        }
        setNode(node, sv);
    }

    /*
     * EXPRESSION AND OPERATION LIST METHODS
     */

    @Override
    public void outAOperationExpressionExpressionList(AOperationExpressionExpressionList node) {
        showDebug(new StringBuilder(STRINGS[66]).append(node.getOperationList()).append("").toString());
        // The operation list's result is on top of the stack. Popping it here keeps the stack from
        // growing across expressions, and the result is renamed to the expression text and
        // recorded so statement handlers can fetch it with getNode.
        ScriptVariable result = (ScriptVariable) getOperands().pop();
        result.setName(node.toString().trim());
        setNode(node, result);

    }

    @Override
    public void outAFactorOperationList(AFactorOperationList node) {
        // Does nothing: the factor's value stays on the stack as this list's result.
        showDebug(new StringBuilder(STRINGS[28]).append(node.getFactor().toString()).append("").toString());
    }

    @Override
    public void outAPlusOperationList(APlusOperationList node) {
        showDebug(new StringBuilder(STRINGS[57]).append(node.getFactor().toString()).
                append(STRINGS[20]).append(node.getOperationList().toString()).toString());
        // Pops come in reverse push order: num2 is the operand whose subtree was walked last and
        // num1 the one before it. Swapping the pops would swap the operands of any operation that
        // is not commutative.
        ScriptVariable num2 = (ScriptVariable) getOperands().pop();
        ScriptVariable num1 = (ScriptVariable) getOperands().pop();
        // NodeOperate builds the result from both operands and the operator argument given here.
        // The result takes the place of the two operands, so the stack shrinks by one.
        ScriptVariable result = (ScriptVariable) getNodeOp().operate(num1, "", num2);
        getOperands().push(result);
    }

    @Override
    public void outAMinusOperationList(AMinusOperationList node) {
        showDebug(new StringBuilder(STRINGS[19]).append(node.getFactor().toString()).
                append(STRINGS[20]).append(node.getOperationList().toString()).toString());
        ScriptVariable num2 = (ScriptVariable) getOperands().pop();
        ScriptVariable num1 = (ScriptVariable) getOperands().pop();
        // As with addition, two operands come off and one result goes back.
        ScriptVariable result = (ScriptVariable) getNodeOp().operate(num1, "", num2);
        getOperands().push(result);
    }

    @Override
    public void outANotOperationList(ANotOperationList node) {
        showDebug(new StringBuilder(STRINGS[56]).append(node.getFactor().toString()).toString());
        ScriptVariable num1 = (ScriptVariable) getOperands().pop();

        // Pops one operand and pushes a Boolean negation of its toBoolean value, so the stack
        // depth does not change. For example, an operand whose toBoolean is true becomes false.
        num1 = new ScriptVariable(node.toString().trim(), Boolean.valueOf(!num1.toBoolean()));
        getOperands().push(num1);
    }

    @Override
    public void outAAndOperationList(AAndOperationList node) {
        showDebug(new StringBuilder(STRINGS[68]).append(node.getFactor().toString()).
                append(STRINGS[20]).append(node.getOperationList().toString()).toString());
        // Both operands were fully evaluated by their subtrees, so && here only skips the second
        // toBoolean call, not the evaluation of the second operand.
        ScriptVariable num2 = (ScriptVariable) getOperands().pop();
        ScriptVariable num1 = (ScriptVariable) getOperands().pop();

        // The result is a Boolean named with the node text and replaces both operands on the
        // stack.
        ScriptVariable result = new ScriptVariable(node.toString().trim(),
                Boolean.valueOf(num1.toBoolean() && num2.toBoolean()));
        getOperands().push(result);

    }

    @Override
    public void outAOrOperationList(AOrOperationList node) {
        showDebug(new StringBuilder(STRINGS[58]).append(node.getFactor().toString()).
                append(STRINGS[20]).append(node.getOperationList().toString()).toString());
        // Like the and list: two operands are popped, and || only affects whether the second
        // toBoolean call runs.
        ScriptVariable num2 = (ScriptVariable) getOperands().pop();
        ScriptVariable num1 = (ScriptVariable) getOperands().pop();

        // The result is a Boolean named with the node text and is pushed for any enclosing
        // operation.
        ScriptVariable result = new ScriptVariable(node.toString().trim(),
                Boolean.valueOf(num1.toBoolean() || num2.toBoolean()));
        getOperands().push(result);

    }

    /*
     * FACTOR STATEMENT METHODS
     */
    @Override
    public void outAValueFactor(AValueFactor node) {
        // Only logs; the value handler beneath has already pushed this factor's operand.
        showDebug(new StringBuilder(STRINGS[90]).append(node.getValue().toString()).append("").toString());        
    }

    @Override
    public void outAEqualFactor(AEqualFactor node) {
        showDebug(new StringBuilder(STRINGS[78]).append(node.getEqual().getText()).
                append(STRINGS[10]).append(node.getValue().toString()).append("").toString());
        // Comparisons pop the right-hand value and then the left-hand one, compare them through
        // NodeCompare, and push the outcome. The outcome is stored as the text from
        // Boolean.toString, not as a Boolean object, and is also recorded in the node map.
        ScriptVariable b = (ScriptVariable) getOperands().pop();
        ScriptVariable a = (ScriptVariable) getOperands().pop();
        boolean isEqual = getNodeComp().compare(a, STRINGS[77], b);
        ScriptVariable v = new ScriptVariable(node.toString(), Boolean.toString(isEqual));
        getOperands().push(v);
        setNode(node, v);
    }

    @Override
    public void outANotEqualFactor(ANotEqualFactor node) {
        showDebug(new StringBuilder(STRINGS[76]).append(node.getNotEqual().getText()).
                append(STRINGS[10]).append(node.getValue().toString()).append("").toString());
        ScriptVariable b = (ScriptVariable) getOperands().pop();
        ScriptVariable a = (ScriptVariable) getOperands().pop();
        // Same steps as equality; only the operator argument passed to NodeCompare differs.
        boolean isNotEqual = getNodeComp().compare(a, STRINGS[75], b);
        ScriptVariable v = new ScriptVariable(node.toString(), Boolean.toString(isNotEqual));
        getOperands().push(v);
        setNode(node, v);
    }

    @Override
    public void outAGreaterThanFactor(AGreaterThanFactor node) {
        showDebug(new StringBuilder(STRINGS[64]).append(node.getGreaterThan().getText()).append(STRINGS[10]).
                append(node.getValue().toString()).append("").toString());
        ScriptVariable b = (ScriptVariable) getOperands().pop();
        ScriptVariable a = (ScriptVariable) getOperands().pop();
        // Same pop, compare, push and record steps as the comparisons above.
        boolean isGreaterThan = getNodeComp().compare(a, "", b);
        ScriptVariable v = new ScriptVariable(node.toString(), Boolean.toString(isGreaterThan));
        getOperands().push(v);
        setNode(node, v);
    }

    @Override
    public void outAGreaterThanOrEqualFactor(AGreaterThanOrEqualFactor node) {
        showDebug(new StringBuilder(STRINGS[8]).append(node.getGreaterThanOrEqual().getText()).
                append(STRINGS[10]).append(node.getValue().toString()).append("").toString());
        ScriptVariable b = (ScriptVariable) getOperands().pop();
        ScriptVariable a = (ScriptVariable) getOperands().pop();
        // The result is pushed for enclosing operations and also stored under this node's text.
        boolean isGreaterThanOrEqual = getNodeComp().compare(a, STRINGS[9], b);
        ScriptVariable v = new ScriptVariable(node.toString(), Boolean.toString(isGreaterThanOrEqual));
        getOperands().push(v);
        setNode(node, v);
    }

    @Override
    public void outALessThanFactor(ALessThanFactor node) {
        showDebug(new StringBuilder(STRINGS[52]).append(node.getLessThan().getText()).append(STRINGS[10]).
                append(node.getValue().toString()).append("").toString());
        ScriptVariable b = (ScriptVariable) getOperands().pop();
        ScriptVariable a = (ScriptVariable) getOperands().pop();
        // The left operand is the second value popped, as in every comparison here.
        boolean isLessThan = getNodeComp().compare(a, "", b);
        ScriptVariable v = new ScriptVariable(node.toString(), Boolean.toString(isLessThan));
        getOperands().push(v);
        setNode(node, v);
    }

    @Override
    public void outALessThanOrEqualFactor(ALessThanOrEqualFactor node) {
        showDebug(new StringBuilder(STRINGS[52]).append(node.getLessThanOrEqual().getText()).
                append(STRINGS[10]).append(node.getValue().toString()).append("").toString());
        ScriptVariable b = (ScriptVariable) getOperands().pop();
        ScriptVariable a = (ScriptVariable) getOperands().pop();
        // Like the other comparisons, the boolean result is kept as text in a new variable named
        // with the node text.
        boolean isLessThanOrEqual = getNodeComp().compare(a, STRINGS[51], b);
        ScriptVariable v = new ScriptVariable(node.toString(), Boolean.toString(isLessThanOrEqual));
        getOperands().push(v);
        setNode(node, v);
    }

    /*
     * ARITHMETIC FACTOR METHODS
     */

    @Override
    public void outADivFactor(ADivFactor node) {
        showDebug(new StringBuilder(STRINGS[48]).append(node.getDiv().getText()).
                append(STRINGS[10]).append(node.getValue().toString()).append("").toString());
        // Factor-level arithmetic follows the same pop, operate and push steps as the addition
        // list, leaving one result for the enclosing list.
        ScriptVariable num2 = (ScriptVariable) getOperands().pop();
        ScriptVariable num1 = (ScriptVariable) getOperands().pop();
        ScriptVariable result = (ScriptVariable) getNodeOp().operate(num1, "", num2);
        getOperands().push(result);
    }

    @Override
    public void outAMultFactor(AMultFactor node) {
        showDebug(new StringBuilder(STRINGS[84]).append(node.getMult().getText()).
                append(STRINGS[10]).append(node.getValue().toString()).append("").toString());
        ScriptVariable num2 = (ScriptVariable) getOperands().pop();
        ScriptVariable num1 = (ScriptVariable) getOperands().pop();
        // Two operands come off and their product result goes back, so the stack depth drops by
        // one.
        ScriptVariable result = (ScriptVariable) getNodeOp().operate(num1, "", num2);
        getOperands().push(result);
    }
    
    @Override
    public void outAModFactor(AModFactor node) {
        showDebug(new StringBuilder(STRINGS[26]).append(node.getMod().getText()).
                append(STRINGS[10]).append(node.getValue().toString()).append("").toString());
        ScriptVariable num2 = (ScriptVariable) getOperands().pop();
        ScriptVariable num1 = (ScriptVariable) getOperands().pop();
        // Same steps as division, with the operator argument passed to NodeOperate.
        ScriptVariable result = (ScriptVariable) getNodeOp().operate(num1, "", num2);
        getOperands().push(result);
    }

    @Override
    public void outAConcaFactor(AConcaFactor node) {
        showDebug(new StringBuilder(STRINGS[92]).append(node.getConca().getText()).
                append(STRINGS[10]).append(node.getValue().toString()).append("").toString());
        ScriptVariable num2 = (ScriptVariable) getOperands().pop();
        ScriptVariable num1 = (ScriptVariable) getOperands().pop();
        // The two values are combined through NodeOperate like the arithmetic factors, so
        // concatenation shares the same operand order rules.
        ScriptVariable result = (ScriptVariable) getNodeOp().operate(num1, "", num2);
        getOperands().push(result);
    }

    /*
     * FUNCTION ARGUMENT LIST METHODS
     */

    @Override
    public void outASimpleargArguments(ASimpleargArguments node) {
        showDebug(new StringBuilder(STRINGS[49])
                .append(node.getArgvalue()).append("").toString());
        // Arguments whose text passes the prefix test are looked up as ScriptObject entries, and
        // the wrapped object from getObject goes into the list. Other arguments add the stored
        // ScriptVariable itself.
        if (node.getArgvalue() != null
                && node.getArgvalue().toString().startsWith("")) {
            ScriptObject obj = getNodeAsScriptObject(node.getArgvalue());
            if (obj == null) {
                return;
            }
            getArguments().add(obj.getObject());
            return;
        }
        if (node.getArgvalue() != null) {
            // getNode throws when nothing was recorded for the argument, so a missing value stops
            // the walk instead of being skipped.
            ScriptVariable var = getNode(node.getArgvalue());
            if (var != null) {
                getArguments().add(var);
            }
        }
    }

    /**
     * Stores the data of the nested argument list under this node
     * and adds this node's argument value to the evaluation arguments.
     */
    @Override
    public void outAMultiargArguments(AMultiargArguments node) {
        showDebug(new StringBuilder(STRINGS[17]).append(node.getArgvalue())
                .append(STRINGS[16]).append(node.getArguments()).append("").toString());
        //once per comma-separated list item, normalize the arguments tree
        if (node.getArguments().toString().startsWith("")) {
            // The nested list's text is the key. Its entry is stored again under this node's text,
            // either as the same object or, in the else branch, as a renamed variable.
            setNode(node, getNodeAsScriptObject(node.getArguments().toString()));
        } else {
            ScriptVariable var = getNode(node.getArguments());
            var.setName(node.toString().trim());
            setNode(node, var);
        }
        
        // The nested arguments node is a descendant, so its handler ran first and its values are
        // already in the list. This node's own value is appended after them.
        if (node.getArgvalue() != null
                && node.getArgvalue().toString().startsWith("")) {
            ScriptObject obj = getNodeAsScriptObject(node.getArgvalue());
            if (obj == null) {
                return;
            }
            getArguments().add(obj.getObject());
            return;
        }
        if (node.getArgvalue() != null) {
            ScriptVariable var = getNode(node.getArgvalue());
            if (var != null) {
                getArguments().add(var);
            }
        }
    }

    /*
     * VALUE LIST ARGUMENT METHODS
     */

    /**
     * Handle argument of type value.
     * 
     * @param node
     *            The node to be handled.
     */
    public void outABooleanValue(ABooleanValue node) {
        showDebug(new StringBuilder(STRINGS[72]).append(node.getBooleanLiteral()).append("").toString());
        // The literal node is turned into a boolean through a temporary ScriptVariable's toBoolean
        // and then wrapped again, so the stored value is a Boolean.
        Boolean argValue = new ScriptVariable(node.toString().trim(), node.getBooleanLiteral()).toBoolean();
        ScriptVariable var = new ScriptVariable(node.toString().trim(), argValue);
        setNode(node, var);
        // the true or false literal handler has already pushed the value
    }

    /**
     * Handle argument of type number.
     * 
     * @param node
     *            The node to be handled.
     */
    public void outANumberValue(ANumberValue node) {
        showDebug(new StringBuilder(STRINGS[119]).append(node.getNumber()).append("").toString());
        // Literals whose last character passes the suffix test are parsed as Long without that
        // character, so four digits plus the suffix yield the four-digit number. All other
        // literals are parsed as Integer.
        String number = node.getNumber().getText();
        if (number.endsWith("")||number.endsWith("")) {
            ScriptVariable var = new ScriptVariable(node.toString().trim(),new Long(Long.parseLong(number.substring(0, number.length()-1))));
            getOperands().push(var);
            setNode(node, var);
            return;
        }
        // Integer.parseInt throws NumberFormatException for literals outside the int range, so
        // larger values parse only in the suffixed Long form.
        ScriptVariable var = new ScriptVariable(node.toString().trim(), new Integer(Integer.parseInt(node.getNumber().getText())));
        getOperands().push(var);
        setNode(node, var);
    }

    /**
     * Handle argument of type float.
     * 
     * @param node
     *            The node to be handled.
     */
    public void outAFloatValue(AFloatValue node) {
        showDebug(new StringBuilder(STRINGS[91]).append(node.getFloat()).append("").toString());
        // Float.parseFloat gives float precision, so a literal such as 0.1 is held as the nearest
        // float value.
        ScriptVariable var = new ScriptVariable(node.toString().trim(), new Float(Float.parseFloat(node.getFloat().getText())));
        setNode(node, var);
        getOperands().push(var);
    }

    /**
     * Handle argument of type string variable.
     * 
     * @param node The node to be handled.
     */
    public void outAVariableValue(AVariableValue node){
        showDebug(new StringBuilder(STRINGS[33]).append(node.getScriptVariable()).append("").toString());
        ScriptVariable var = null;
        // An existing context variable is pushed as the instance the context returns. An unknown
        // name produces a new variable holding only the name, so referring to an undefined
        // variable does not fail here.
        String varName = node.getScriptVariable().getText().trim();
        if (isContextScriptVariable(varName)) {
            var = getContextScriptVariable(varName);
        } else {
            var = new ScriptVariable(varName);
        }
        // For a context variable this renames the instance the context returned to the trimmed
        // token name.
        var.setName(varName);
        setNode(node, var);
        getOperands().push(var);
    }

    /**
     * Handle argument of type string.
     * 
     * @param node
     *            The node to be handled.
     */
    public void outAIdentifierValue(AIdentifierValue node) {
        showDebug(new StringBuilder(STRINGS[11]).append(node.getIdentifier()).append("").toString());
        // Set the value to be the string argument passed in.
        ScriptVariable var = new ScriptVariable(node.toString().trim(), node.getIdentifier().getText().trim());
        setNode(node, var);
        getOperands().push(var);
    }

    /**
     * Handle argument of type expression.
     * 
     * @param node
     *            the node to be handled.
     */
    public void outAExpressionValue(AExpressionValue node) {
        showDebug(new StringBuilder(STRINGS[42]).append(node.getExpressionList()).append("").toString());
        // The nested expression's recorded value goes into a new variable named with this node's
        // text, so it can be stored and pushed as an operand of the enclosing expression.
        ScriptVariable var = new ScriptVariable(node.toString().trim());
        var.setValue(getNode(node.getExpressionList()).getValue());
        setNode(node, var);
        getOperands().push(var);
    }

    /**
     * Handle argument of type string.
     * 
     * @param node
     *            The node to be handled.
     */
    public void outAStringValue(AStringValue node) {
        showDebug(new StringBuilder(STRINGS[83]).append(node.getString()).append("").toString());
        // When the text passes both the start and end tests, one character is removed from each
        // end, so a seven-character literal keeps its five inner characters. Escapes are resolved
        // afterwards, so they do not affect that trimming.
        String value = node.getString().getText().trim();
        if (value.startsWith("") && value.endsWith("")) {
            value = value.substring(1, value.length() - 1);
        }
        value = replaceEscapeCharacters(value);
        ScriptVariable var = new ScriptVariable(node.toString().trim(), value, true);
        setNode(node, var);
        getOperands().push(var);
    }

    /**
     * Handle argument of type evaluation.
     * 
     * @param node
     *            The node to be parsed.
     */
    public void outAEvaluationValue(AEvaluationValue node) {
        showDebug(new StringBuilder(STRINGS[50]).append(node.getEvaluation()).append("").toString());
        // The evaluation's recorded value is pushed as an operand but, unlike the other value
        // handlers, is not stored in the node map.
        ScriptVariable var = new ScriptVariable(node.toString().trim());
        var.setValue(getNode(node.getEvaluation()).getValue());
        getOperands().push(var);
    }

    public void outAValueArgvalue(AValueArgvalue node) {
        // Only logs; the child value has already been recorded and pushed by its own handler.
        showDebug(new StringBuilder(STRINGS[59]).toString());
    }

    @Override
    public void outAObjectArgvalue(AObjectArgvalue node) {
        showDebug(new StringBuilder(STRINGS[24]).append(node.getObjectVariable().getText().trim()).append("").toString());
        // An unknown object name fails with InvalidScriptVariableException carrying the name. A
        // known object is stored as a ScriptObject entry for the argument handlers to read.
        String obectName = node.getObjectVariable().getText().trim();
        if (!getNodeVar().isObjectVariable(obectName)) {
            throw new InvalidScriptVariableException(logString(LogMessages.SCRIPT_OBJECT_NOT_FOUND_ERROR, new Object[] {obectName}));
        }
        setNode(node, getNodeVar().getObjectVariable(obectName));
    }

    @Override
    public void outATrueBooleanLiteral(ATrueBooleanLiteral node) {
        showDebug(new StringBuilder(STRINGS[46]).append(node.getTrue()).append(STRINGS[47]).toString());
        // The true literal goes through the same toBoolean conversion as the boolean value
        // handler, but here it is also pushed, which is the push outABooleanValue relies on.
        Boolean argValue = new ScriptVariable(node.toString().trim(), node.getTrue()).toBoolean();
        ScriptVariable var = new ScriptVariable(node.toString().trim(), argValue);
        setNode(node, var);
        getOperands().push(var);
    }

    /**
     * Handle argument of type false boolean.
     * 
     * @param node
     *            The node to be handled.
     */
    public void outAFalseBooleanLiteral(AFalseBooleanLiteral node) {
        showDebug(new StringBuilder(STRINGS[87]).append(node.getFalse()).append(STRINGS[47]).toString());
        // Converted, recorded and pushed in the same way as the true literal.
        Boolean argValue = new ScriptVariable(node.toString().trim(), node.getFalse()).toBoolean();
        ScriptVariable var = new ScriptVariable(node.toString().trim(), argValue);
        setNode(node, var);
        getOperands().push(var);
    }

    /**
     * Looks up a script variable by name.
     * 
     * @param name
     *            Name of the variable to look up
     * @return The script variable with the given name
     */
    private ScriptVariable getContextScriptVariable(String name) {
        // Goes through nodeVar, which holds the bindings set up from the interpreter context.
        return getNodeVar().getScriptVariable(name);
    }

    /**
     * Check whether the context script variable exists.
     * 
     * @param name
     *            The name of the variable to check
     * @return True if a script variable is found, otherwise False.
     */
    private boolean isContextScriptVariable(String name) {
        // Tests the name against nodeVar's script variables; callers pass it trimmed.
        return getNodeVar().isScriptVariable(name);
    }

    /**
     * Check whether the context script object exists.
     *
     * @param name
     *            The name of the object to check
     * @return True if a script object is found, otherwise False.
     */
    private boolean isContextScriptObject(String name) {
        // Object variables are checked separately from script variables, so a name can exist in
        // one kind and not the other.
        return getNodeVar().isObjectVariable(name);
    }

    /**
     * Log a verbose message if script debugging is enabled.
     *
     * @param debug The string to be displayed to the logs.
     */
    private void showDebug(String debug) {
        // Logs only when verbose is set, with STRINGS[62] put in front of the message.
        if (isVerbose()) {
            logDebug(LogMessages.PARSING_DEBUG, new StringBuilder(STRINGS[62]).append(debug).toString());
        }
    }

    /**
     * Logs a debug message.
     * @param debug The log message
     * @param args Optional arguments for the message
     */
    private void logDebug(LogMessages debug, Object... args) {
        // Delegates to the LogDispatcher singleton.
        LogDispatcher.getInstance().logDebug(debug, args);
    }

    /**
     * Formats a log message.
     * @param debug The log message
     * @param args Optional arguments for the message
     * @return The formatted message.
     */
    private String logString(LogMessages debug, Object... args) {
        // Formats through the LogDispatcher singleton. The result is used as exception text, not
        // logged.
        return LogDispatcher.getInstance().logString(debug, args);
    }

    /**
     * Gets the processor for the last evaluated statement.
     *
     * @return The specific processor described by the node.
     */
    public AbstractStatementProcessor getProcessor() {
        // Returns the shared processor chosen by the latest statement handler. It holds that
        // statement's settings only until the next statement is walked, and it is null if
        // evalAction names no registered processor.
        return (AbstractStatementProcessor) getProcessors().get(getEvalAction());
    }

    /**
     * Gets the evaluation action.
     * @return The action associated with the evaluation.
     */
    private String getEvalAction() {
        // Trimmed on every read. It throws NullPointerException if no statement handler has set
        // evalAction yet.
        return evalAction.trim();
    }

    /**
     * Gets the interpreter context.
     *
     * @return The context used to evaluate the parsed script.
     */
    private InterpreterContext getInterpreterContext() {
        return interpreterContext;
    }

    /**
     * Sets the interpreter context.
     *
     * @param interpreterContext The context used to evaluate the parsed script.
     */
    private void setInterpreterContext(InterpreterContext interpreterContext) {
        this.interpreterContext = interpreterContext;
    }

    /**
     * Gets the object oriented action.
     *
     * @return the object oriented action.
     */
    private ObjectOrientedAction getOoAction() {
        return ooAction;
    }

    /**
     * Gets the script bindings recorded from the interpreter context.
     *
     * @return The bindings - script variables used to access variables outside of the script.
     */
    private NodeVariable getNodeVar() {
        return nodeVar;
    }

    /**
     * Sets the script bindings recorded from the interpreter context.
     *
     * @param nodeVar The bindings - script variables used to access variables outside of the script.
     */
    private void setNodeVar(NodeVariable nodeVar) {
        this.nodeVar = nodeVar;
    }

    /**
     * Gets the node comparator used to compare the relevant tokens of the parse tree.
     *
     * @return the comparator.
     */
    private static NodeCompare getNodeComp() {
        return nodeComp;
    }

    /**
     * Gets the node operator used to perform the math on the relevant tokens of the parse tree.
     *
     * @return the operator.
     */
    private static NodeOperate getNodeOp() {
        return nodeOp;
    }

    /**
     * Gets the processors that processes the parsed script.
     *
     * @return the processors
     */
    private Map<String, AbstractStatementProcessor> getProcessors() {
        return processors;
    }

    /**
     * Sets the evaluation action that selects the statement processor.
     *
     * @param evalAction the action to be taken on the node tree.
     */
    private void setEvalAction(String evalAction) {
        this.evalAction = evalAction;
    }

    /**
     * Gets the map of nodes that is used to tag the nodes that represent the parsed script.
     *
     * @return the nodes.
     */
    private Map<String, Object> getNodes() {
        return nodes;
    }

    /**
     * Gets the arguments list used to process the given parsed script.
     * @return the arguments.
     */
    private ArrayList<Object> getArguments() {
        return arguments;
    }

    /**
     * Sets the verbosity switch.  If True, indicates that the parsing should log parsing statements.
     * @param verbose the new status of the switch.
     */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * Gets the status of the verbosity switch.
     *
     * @return True if the parsing of the given script should have an expanded view in the debug log.
     */
    private boolean isVerbose() {
        return verbose;
    }

    /**
     * Gets the operands used to pass to the node paths in which operations are to be done.
     *
     * @return the operands.
     */
    private Stack<ScriptVariable> getOperands() {
        return operands;
    }

    /**
     * Replace the escape characters with correct string value.
     * @param text The string with escape characters.
     * @return The string with executed values for escape characters.
     * @throws FailedToParseScriptException if a unicode escape is incomplete.
     */
    private String replaceEscapeCharacters(String text) {

       StringBuffer tmp = new StringBuffer();
       int i = 0;
       while (true) {
          // The loop ends only here, once the index passes the end. Every path below either throws
          // or advances i by one, two or six, so the loop cannot stall.
          if (i >= text.length()) return new String(tmp);
          // A backslash as the last character has nothing to escape and is copied as is by the
          // fallback at the end of the loop.
          if (text.charAt(i) == '\\' && text.length() > i + 1) {
             switch (text.charAt(i + 1)) {
                // Each recognised escape appends its replacement and skips both the backslash and
                // the escape letter.
                case 'n' :
                   {
                      tmp.append("\n");
                      i += 2;
                      continue;
                   }
                case 'r' :
                   {
                      tmp.append("\r");
                      i += 2;
                      continue;
                   }
                case 't' :
                   {
                      tmp.append("\t");
                      i += 2;
                      continue;
                   }
                case 'f' :
                   {
                      tmp.append("\f");
                      i += 2;
                      continue;
                   }
                case 'b' :
                   {
                      tmp.append("");
                      i += 2;
                      continue;
                   }
                case '\"' :
                   {
                      tmp.append("");
                      i += 2;
                      continue;
                   }
                case '\\' :
                   {
                      tmp.append("");
                      i += 2;
                      continue;
                   }
                case 'u' :
                   {
                      // Needs four characters after the u. For a backslash, u and 0041 starting at
                      // i = 0, the length 6 is greater than 5, the digits 0041 are parsed as hex
                      // 65, the character for code point 65 is appended, and i moves on by six.
                      // Non-hex digits make Integer.valueOf throw NumberFormatException.
                      if (text.length() > i + 5) {
                          String unicode_str = text.substring(i + 2, i + 6);
                          int code = Integer.valueOf(unicode_str, 16).intValue();
                          tmp.append(Character.toChars(code));
                          i += 6;
                          continue;
                      }
                      // Fewer than four characters after the u make the whole string fail.
                      throw new FailedToParseScriptException(STRINGS[95]);
                   }
             }
          }
          // Ordinary characters, and a backslash followed by an unrecognised character, are copied
          // one at a time. An unknown escape therefore keeps its backslash, and the following
          // character is copied on the next pass.
          tmp.append(text.charAt(i++));
       }
    }

}
