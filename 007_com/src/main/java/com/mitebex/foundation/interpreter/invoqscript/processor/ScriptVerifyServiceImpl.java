/*
 * Checks a script for parse and structure errors without running it. The script is first split
 * into lines by ScriptUtility, which joins continued lines. Each non-blank line then goes through
 * the shared preparser. Label actions are recorded in a ScriptLinesForJump and all other actions
 * in a ScriptLinesForBlock, both keyed by 1-based line number. Block balance is checked once every
 * line has parsed. The if, sub and while handlers are only held and exposed through getters.
 */
package com.mitebex.foundation.interpreter.invoqscript.processor;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToExecuteScriptException;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.parser.ScriptPreparser;
import com.mitebex.foundation.interpreter.services.ScriptVerifyService;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;

public class ScriptVerifyServiceImpl extends FoundationObject implements ScriptVerifyService {
    
    /**
     * One preparser serves every verify call on this object, so verify resets its imported classes
     * before parsing.
     */
    private final ScriptPreparser scriptPreparser = new ScriptPreparser();
    private final  ScriptIfHandler scriptIfHandler = new ScriptIfHandler();
    private final ScriptSubHandler scriptSubHandler = new ScriptSubHandler();
    private final ScriptWhileHandler scriptWhileHandler = new ScriptWhileHandler();

    /**
     * decode XORs each character with the key entry at its position modulo the key length.
     */
    private static final int[] STRING_KEY = {103, 37, 94, 54, 5};

    private static final String[] STRINGS = {decode(""), decode(""), decode(""), decode("")};
    
    /* (non-Javadoc)
     * @see com.mitebex.foundation.interpreter.services.ScriptVerifyService#verify(java.lang.String)
     */
    @Override
    public void verify(String scriptProgram) throws FailedToParseScriptException {
        if (StringUtility.isEmptyString(scriptProgram)) {
            // An empty script raises the execution exception, not the parse exception the method
            // declares.
            throw new FailedToExecuteScriptException(logString(LogMessages.SCRIPT_EMPTY_ERROR));
        }
        
        ScriptUtility util = new ScriptUtility();
        ArrayList<String> lines = util.scriptStringToArray(scriptProgram);
        
        ScriptLinesForBlock scriptBlock = new ScriptLinesForBlock();
        ScriptLinesForJump jumpLines = new ScriptLinesForJump();
        
        // The jump table is linked to the block before any label or action is added.
        jumpLines.setBlockLines(scriptBlock);
        
        // A fresh list keeps imports from an earlier verify call from carrying over.
        getScriptPreparser().setImportedClasses(new ArrayList<String>());
        
        for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
            String line = lines.get(lineIndex).toString().trim();

            if (!StringUtility.isEmptyString(line)) {
                try {
                    getScriptPreparser().parseLine(line);
                    
                    String action = getScriptPreparser().getResultAction();
                    if (!StringUtility.isEmptyString(action) && action.equalsIgnoreCase(STRINGS[0])) {
                        jumpLines.addLabel((lineIndex + 1), getScriptPreparser().getEvalVariable());
                        // Labels are stored with the preparser's eval variable and skip the block
                        // list.
                        continue;
                    }
                    if (!StringUtility.isEmptyString(action)) {
                        scriptBlock.addScriptFunction((lineIndex + 1), getScriptPreparser().getResultAction().trim());
                    }
                } catch (Exception e) {
                	// When the message contains the STRINGS[2] marker, only the text after it is
                	// kept and STRINGS[1] becomes the error name; otherwise STRINGS[3] is used.
                	String errorMsg = e.getMessage();
                	String errorName = STRINGS[3];
                	int index = errorMsg.indexOf(STRINGS[2]);
                	if (index >= 0) {
                		errorMsg = errorMsg.substring(index + STRINGS[2].length());
                		errorName = STRINGS[1];
                	}
                    throw new FailedToParseScriptException(logString(LogMessages.INTER_EXECUTE_FORMAT_ERROR, 
                            (lineIndex + 1), line.trim(), errorName, errorMsg));
                }
            }
        }
        
        // Mismatched blocks are found only after all lines have parsed without error.
        scriptBlock.checkFlowControl();
    }

    /**
     * Returns the preparser utility for parsing
     * @return ScriptPreparser
     */
    private ScriptPreparser getScriptPreparser() {
        return scriptPreparser;
    }

    /**
     * Get the utility object for handling sub routines
     * @return ScriptSubHandler
     */
    public ScriptSubHandler getScriptSubHandler() {
        return scriptSubHandler;
    }

    /**
     * Get the utility object for handling if statements
     * @return scriptIfHandler
     */
    public ScriptIfHandler getScriptIfHandler() {
        return scriptIfHandler;
    }

    /**
     * Get the utilty object for handling while statements
     * @return ScriptWhileHandler
     */
    public ScriptWhileHandler getScriptWhileHandler() {
        return scriptWhileHandler;
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // single characters get an extra pass with the last key value
        if (chars.length == 1) {
            // A one-character string is XORed with 5 here and then with the key's first value,
            // 103, in the loop.
            chars[0] ^= 5;
        }
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= STRING_KEY[i % STRING_KEY.length];
        }
        return new String(chars).intern();
    }
}
