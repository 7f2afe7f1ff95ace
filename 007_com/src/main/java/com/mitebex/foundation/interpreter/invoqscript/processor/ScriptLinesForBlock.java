/*
 * Keeps block-opening and block-closing lines balanced with a stack while storing them in the
 * inherited line list, so a closer without a matching opener fails on the line where it appears.
 * The keyword table is built once from XOR-encoded strings by decode. addScriptFunction checks
 * each line against the top of the stack before inserting it. checkFlowControl must run after the
 * last line to reject blocks left open, and ScriptLinesForJump reads the same stack through
 * getScriptIfForStack.
 */
package com.mitebex.foundation.interpreter.invoqscript.processor;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.utility.StringUtility;

import java.util.List;
import java.util.Stack;

/**
 * Keep IF and FOR lines 
 * 
 */
public class ScriptLinesForBlock extends ScriptLines {

	/**
	 * XOR key used by decode; position i of an encoded string uses KEY[i % KEY.length].
	 */
	private static final int[] KEY = new int[]{114, 53, 31, 86, 72};

	/**
	 * The top is the innermost open block line; entries keep their original case and are later
	 * compared ignoring case.
	 */
	private final Stack<String> scriptIfForStack = new Stack<String>();
	/**
	 * Used by index in addScriptFunction: 6, 5 and 3 open a block, 1 and 4 replace an open 6 or 4,
	 * 2 closes 6, 1 or 4, 0 closes 5, and 7 closes 3.
	 */
	private final static String[] keywords = new String[]{decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode("")};

	/**
	 * Keywords are stored XOR-encoded
	 */
	private static String decode(final String encoded) {
		final char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// Example: the character at position 7 is XORed with KEY[2], since 7 % 5 = 2.
			chars[i] = (char) (chars[i] ^ KEY[i % KEY.length]);
		}
		return new String(chars).intern();
	}
	
    /**
     * Add a line of Script to script list
     * 
     * @param index Line number
     * @param content Block lines (IF, FOR)
     */
	public void addScriptFunction(int index, final String content) {
        // Line numbers are 1-based; this check only runs when assertions are enabled.
        assert index > 0;

        StringUtility.checkEmptyString(content, new FailedToParseScriptException(
                logString(LogMessages.STMENT_EMPTY_ERROR)));
        final List<String> scriptLines = getLines();

        // Runs before the block checks below, so it has already happened if one of them throws.
        expandLines(index);
        
        // Content that matches no keyword skips every check and is only inserted; matching ignores
        // case but not surrounding spaces.
        if (content.equalsIgnoreCase(keywords[6])
                || content.equalsIgnoreCase(keywords[5])
                || content.equalsIgnoreCase(keywords[3]) ) {
            getScriptIfForStack().push(content);
        }
        else if (content.equalsIgnoreCase(keywords[1]) || content.equalsIgnoreCase(keywords[4])) {
            if (getScriptIfForStack().empty()) {
                throw new FailedToParseScriptException(
                        logString(LogMessages.STMENT_WITHOUT_IF_ERROR));
            }
            // Replacing the top instead of pushing keeps the depth unchanged, e.g. 6, 4, 4, 2
            // pushes 6, swaps it for 4 twice, then pops and leaves the stack empty.
            final String top = getScriptIfForStack().peek();

            if (StringUtility.isEmptyString(top) || !(top.equalsIgnoreCase(keywords[6])
                    || top.equalsIgnoreCase(keywords[4]))) {
                throw new FailedToParseScriptException(
                        logString(LogMessages.STMENT_IF_ELSE_MISMATCH_ERROR));
            }
            getScriptIfForStack().pop();
            getScriptIfForStack().push(content); 
        }
        else if (content.equalsIgnoreCase(keywords[2])) {
            if (getScriptIfForStack().empty()) {
                throw new FailedToParseScriptException(
                        logString(LogMessages.STMENT_ENDIF_WITHOUT_IF_ERROR));
            }
            final String top = getScriptIfForStack().peek();
            if (StringUtility.isEmptyString(top) || !(top.equalsIgnoreCase(keywords[6])
                    || top.equalsIgnoreCase(keywords[1]) || top.equalsIgnoreCase(keywords[4]))) {
                throw new FailedToParseScriptException(
                        logString(LogMessages.STMENT_ENDIF_CLOSE_FOR_ERROR));
            }
            getScriptIfForStack().pop();
        }
        else if (content.equalsIgnoreCase(keywords[0])) {
            if (getScriptIfForStack().empty()) {
                throw new FailedToParseScriptException(
                        logString(LogMessages.STMENT_ENDFOR_NO_FOR_ERROR));
            }
            final String top = getScriptIfForStack().peek();
            // Only the innermost block may be closed, so 5, 6, 0 fails because the top is 6.
            if (StringUtility.isEmptyString(top) || !top.equalsIgnoreCase(keywords[5])) {
                throw new FailedToParseScriptException(
                        logString(LogMessages.STMENT_ENDFOR_NO_MATCH_ERROR));
            }
            getScriptIfForStack().pop();
        }
        else if (content.equalsIgnoreCase(keywords[7])) {
			if (getScriptIfForStack().empty()) {
				throw new FailedToParseScriptException(
						logString(LogMessages.STMENT_ENDWHILE_NO_WHILE_ERROR));
			}
			final String top = getScriptIfForStack().peek();
			if (StringUtility.isEmptyString(top) || !top.equalsIgnoreCase(keywords[3])) {
				throw new FailedToParseScriptException(
						logString(LogMessages.STMENT_ENDWHILE_NO_MATCH_ERROR));
			}
			getScriptIfForStack().pop();
		}
        
        // Converts the 1-based line number to a list position; add inserts and shifts later
        // entries, and is reached only when no check threw.
        scriptLines.add(index - 1, content);
    }

    /**
     * Check IF statement is correctly closed
     */
	public void checkFlowControl() {
        // Any entry left means a block was opened and never closed.
        if (!getScriptIfForStack().empty()) {
            throw new FailedToParseScriptException(logString(LogMessages.STMENT_IFFOR_NO_CLOSE_ERROR));
        }

    }

	/**
	 * Package-private so ScriptLinesForJump can tell whether a block is open.
	 */
	Stack<String> getScriptIfForStack() {
		return scriptIfForStack;
	}

}
