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
 * This class will perform pre-parsing on the script.
 *
 **/
public class PreparserEvaluator extends DepthFirstAdapter {
    /** Eval action set for label statements */
    private static final String labelAction = decode("");
    /** current eval action */
    private String evalAction;
    /** current variable value */
    private ScriptVariable evalVariable;
    /** local imported classes */
    private List<String> importedClasses;

    /**
     * Handles leaving an AIfStatement.
     *
     * @param node - statement node
     */
    public void outAIfStatement(AIfStatement node) {
        setEvalAction(node.getIf().toString().toLowerCase());
    }

    /**
     * Handles leaving an AElseifStatement.
     *
     * @param node - statement node
     */
    public void outAElseifStatement(AElseifStatement node) {
        setEvalAction(node.getElseif().toString().toLowerCase());
    }

    /**
     * Handles leaving an AElseStatement.
     *
     * @param node - statement node
     */
    public void outAElseStatement(AElseStatement node) {
        setEvalAction(node.getElse().toString().toLowerCase());
    }

    /**
     * Handles leaving an AEndifStatement.
     *
     * @param node - statement node
     */
    public void outAEndifStatement(AEndifStatement node) {
        setEvalAction(node.getEndif().toString().toLowerCase());
    }

    /**
     * Handles leaving an AGosubStatement.
     *
     * @param node - statement node
     */
    public void outAGosubStatement(AGosubStatement node) {
        setEvalAction(node.getGosub().toString().toLowerCase());
    }

    /**
     * Handles leaving an AForStatement.
     *
     * @param node - statement node
     */
    public void outAForStatement(AForStatement node) {
        setEvalAction(node.getFor().toString().toLowerCase());
    }

    /**
     * Handles leaving an AEndforStatement.
     *
     * @param node - statement node
     */
    public void outAEndforStatement(AEndforStatement node) {
        setEvalAction(node.getEndfor().toString().toLowerCase());
    }

    /**
     * Handles leaving an AWhileStatement.
     *
     * @param node - statement node
     */
    public void outAWhileStatement(AWhileStatement node) {
        setEvalAction(node.getWhile().getText().toLowerCase());
    }

    /**
     * Handles leaving an AEndwhileStatement.
     *
     * @param node - statement node
     */
    public void outAEndwhileStatement(AEndwhileStatement node) {
        setEvalAction(node.getEndwhile().getText().toLowerCase());
    }

    /**
     * Handles leaving an ALabelStatement.
     *
     * @param node - statement node
     */
    public void outALabelStatement(ALabelStatement node) {
        setEvalAction(node.getLabel().toString().toLowerCase());

        setEvalAction(labelAction);

        String label = node.getLabel().toString().trim();
        label = label.substring(0, (label.length() -1));
        setEvalVariable(new ScriptVariable(node.getLabel().toString().trim(), label));
    }

    /**
     * Handles leaving an AImportStatement.
     *
     * @param node - statement node
     */
    public void outAImportStatement(AImportStatement node) {
        if (node.getIdentifier() == null || StringUtility.isEmptyString(node.getIdentifier().getText())) {
            throw new FailedToParseScriptException(logString(LogMessages.STMENT_EMPTY_CLASS_NAME));
        }
        getImportedClasses().add(node.getIdentifier().getText().trim());
    }

    /**
     * Returns the string value of current eval action.
     *
     * @return String value of current eval action
     */
    public String getEvalAction() {
        return evalAction;
    }

    /**
     * Sets the string value of current eval action.
     *
     * @param evalAction    String value of current eval action
     */
    public void setEvalAction(String evalAction) {
        this.evalAction = evalAction;
    }

    /**
     * Returns current eval variable value.
     *
     * @return Current eval variable value
     */
    public ScriptVariable getEvalVariable() {
        return evalVariable;
    }

    /**
     * Sets the current eval variable value.
     *
     * @param var   current eval variable value
     */
    private void setEvalVariable(ScriptVariable var) {
        evalVariable = var;
    }

    /**
     * Returns the list of imported classes for current script (if any).
     *
     * @return list of imported classes
     */
    private List<String> getImportedClasses() {
        return importedClasses;
    }

    /**
     * Sets the list of imported classes for current script (if any).
     *
     * @param importedClasses list of imported classes
     */
    public void setImportedClasses(List<String> importedClasses) {
        this.importedClasses = importedClasses;
    }

    /**
     * Builds a log message through the log dispatcher.
     *
     * @param messages - the message to build
     * @param os       - the message arguments
     * @return the formatted message
     */
    private String logString(LogMessages messages, Object... os) {
        return LogDispatcher.getInstance().logString(messages, os);
    }

    /**
     * Decodes an obfuscated string literal.
     *
     * @param s - the encoded text
     * @return the decoded text
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 120;
                    break;
                case 1:
                    key = 37;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 88;
                    break;
                default:
                    key = 11;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
