package com.mitebex.foundation.interpreter.invoqscript.processor;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;

import java.util.List;

/**
 * This class is used in the for-script lines loop to help with the handling of
 * the statement elseif/else
 * 
 */
public class ScriptIfHandler extends FoundationObject {

    private boolean foundCondition = true;
    private ScriptLinesForBlock scriptLines;

    private static final String[] TOKENS = {
            decode(""), decode(""), decode(""), decode("")
    };

    /**
     * If else logic is a little tricky so this method will allow the system to walk through all of the if/else
     * statements while maintaining the current line number
     * @param currentLine
     * @param condition
     * @return int
     * @throws FailedToParseScriptException
     */
    public int getNextLine(int currentLine, Boolean condition) throws FailedToParseScriptException {

        int result = currentLine;


        String elementID = getScriptLines().getLine(currentLine - 1);
        
        if (elementID.equalsIgnoreCase(TOKENS[2])) {
            setFoundCondition(false);
            
            if(condition){
                setFoundCondition(true);
                result = currentLine + 1;
            }else{
                result = findNextFromIf(currentLine);
            }
            return result;
        }

        if (elementID.equalsIgnoreCase(TOKENS[3])) {
            
            // If an earlier condition has been met, skip to the end of the block.
            if (isFoundCondition()) {
                result = findEnd(currentLine);
            } else {
                if(condition){
                    setFoundCondition(true);
                    result = currentLine + 1;
                }else{
                    result = findNextFromIf(currentLine);
                }
                
            }
            return result;
        }

        if (elementID.equalsIgnoreCase(TOKENS[1])) {
            result = findEnd(currentLine);
        }

        return result;
    }

    /**
     * Find the next statement that begins at the same nested block depth as the
     * statement at startLine
     * 
     * @param startLine
     * @return the line number
     * @throws FailedToParseScriptException
     */
    private int findNextFromIf(int startLine) throws FailedToParseScriptException {

        int firstFoundIndex = -1;

        int ifIfCount = 0;

        List<String> elements = getScriptLines().getLines();

        for (int i = startLine; i < elements.size(); i++) {

            if (elements.get(i).equalsIgnoreCase(TOKENS[2])) {
                ifIfCount++;
                continue;
            }

            if (elements.get(i).equalsIgnoreCase(TOKENS[3])) {
                if (ifIfCount != 0) {
                    continue;
                }

                firstFoundIndex = i + 1;
                break;

            }

            if (elements.get(i).equalsIgnoreCase(TOKENS[1])) {
                if (ifIfCount != 0) {
                    continue;
                }

                firstFoundIndex = i + 2;
                break;

            }

            if (elements.get(i).equalsIgnoreCase(TOKENS[0])) {
                if (ifIfCount > 0) {
                    ifIfCount--;
                    continue;
                }

                // Reaching the closing statement of this block means no
                // condition has been met.
                setFoundCondition(false);
                firstFoundIndex = i + 1;
                break;

            }
        }

        // Verify the block has a matching closing statement
        if (firstFoundIndex == -1) {
            throw new FailedToParseScriptException(logString(LogMessages.STMENT_IF_MISMATCH_ERROR));
        }

        return firstFoundIndex;
    }

    /**
     * Find the next end statement that begins at the same nested condition
     * depth as the statement at startLine
     * 
     * @param startLine
     * @return the end line
     * @throws FailedToParseScriptException
     */
    private int findEnd(int startLine) throws FailedToParseScriptException {

        int firstFoundEnd = -1;
        int ifIfCount = 0;

        List<String> elements = getScriptLines().getLines();

        for (int i = startLine; i < elements.size(); i++) {

            if (elements.get(i).equalsIgnoreCase(TOKENS[2])) {
                ifIfCount++;
                continue;
            }

            if (elements.get(i).equalsIgnoreCase(TOKENS[0])) {
                if (ifIfCount > 0) {
                    ifIfCount--;
                    continue;
                }

                firstFoundEnd = i + 1;
                break;

            }
        }

        // Verify the block has a matching closing statement
        if (firstFoundEnd == -1) {
            throw new FailedToParseScriptException(logString(LogMessages.STMENT_IF_MISMATCH_ERROR));
        }

        return firstFoundEnd;
    }

    /**
     * @return the foundCondition
     */
    private boolean isFoundCondition() {
        return foundCondition;
    }

    /**
     * @param foundCondition
     *            the foundCondition to set
     */
    public void setFoundCondition(boolean foundCondition) {
        this.foundCondition = foundCondition;
    }

    /**
     * @return the scriptLines
     */
    private ScriptLinesForBlock getScriptLines() {
        if (scriptLines == null) {
            throw new FailedToParseScriptException(logString(LogMessages.STMENT_BLOCK_NOT_SET_ERROR));
        }

        return scriptLines;
    }

    /**
     * @param scriptLines
     *            the scriptLines to set
     */
    public void setScriptLines(ScriptLinesForBlock scriptLines) {
        this.scriptLines = scriptLines;
    }

    // Decodes the strings held in TOKENS.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 94;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 127;
                    break;
                case 3:
                    key = 110;
                    break;
                default:
                    key = 114;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
