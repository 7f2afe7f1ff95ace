package com.mitebex.foundation.interpreter.invoqscript.processor;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;

import java.util.List;
import java.util.Stack;

public class ScriptWhileHandler extends FoundationObject {
    private  ScriptLinesForBlock scriptLines;
    private Stack<Integer> track = new Stack<Integer>();

    private static final int[] STRING_KEY = {13, 39, 68, 10, 2};

    private static final String[] STRINGS = {decode(""), decode(""), decode(""), decode("")};

    /**
     * Analyzes what jump lines are needed to proceed with executing a While statement
     * @param lineIndex line number of while statement
     * @param jumpNext true if the next line will be jumped to
     * @return the next lineIndex of the script
     */
    public int getNextLine(int lineIndex, Boolean jumpNext) throws FailedToParseScriptException {
        int myLineIndex = lineIndex;
        
        if (getScriptLines().getLine(lineIndex - 1).equalsIgnoreCase(STRINGS[1])) {
            if (jumpNext) {
                myLineIndex = lineIndex + 1;
            } else {
                myLineIndex = findNextFromWhile(lineIndex);
            }
        }
        return myLineIndex;
    }

    /**
     * Gets the line location of an ENDFOR statement
     * @param startIndex line number to start searching from
     * @return line location of the ENDFOR
     */
    public int getNextForEndLine(int startIndex) {
        List<String> lines = getScriptLines().getLines();

        int track = 0;
        int nextIndex = -1;
        for (int i = startIndex; i < lines.size(); i++) {
            if (lines.get(i).trim().equalsIgnoreCase(STRINGS[2])) {
                track++;
            }

            if (lines.get(i).trim().equalsIgnoreCase(STRINGS[3])) {
                if (track == 0) {
                    nextIndex =  (i + 1); //next line after this statement
                    break;
                }
                track--;
            }
        }

        if (nextIndex < 0) {
            throw new FailedToParseScriptException(logString(LogMessages.STMENT_ENDFOR_NO_MATCH_ERROR));
        }

        return nextIndex;
    }

    /**
     * Determines where to continue after a While statement by finding its matching end.
     * @param startLoc location in the script to start searching from
     * @return the next line to execute after the matching end of the While block
     */
    private int findNextFromWhile(int startLoc) throws FailedToParseScriptException {
        int whileLevel = -1;
        List<String> lines = getScriptLines().getLines();
        for (int scriptLoc = startLoc; scriptLoc < lines.size();scriptLoc++) {
            if (lines.get(scriptLoc).equalsIgnoreCase(STRINGS[1])) {
                getTrack().push(1);
            }

            if (lines.get(scriptLoc).equalsIgnoreCase(STRINGS[0])) {
                if (getTrack().isEmpty()) {
                    whileLevel = scriptLoc+2;
                    break;
                } else {
                    getTrack().pop();
                }
            }
        }
        if (whileLevel == -1) {
            throw new FailedToParseScriptException(logString(LogMessages.STMENT_IF_MISMATCH_ERROR));
        }
        return whileLevel;
    }

    /**
     * Gets the ScriptLinesForBlock lines to parse.
     * @return ScriptLinesForBlock
     */
    private ScriptLinesForBlock getScriptLines() {
        if (scriptLines == null) {
            throw new FailedToParseScriptException(logString(LogMessages.STMENT_BLOCK_NOT_SET_ERROR));
        }
        return scriptLines;
    }

    /**
     * Sets the ScriptLinesForBlock to parse
     * @param scriptLines script to parse through
     */
    public void setScriptLines(ScriptLinesForBlock scriptLines) {
        this.scriptLines = scriptLines;
    }

    /**
     * Gets the current stack level of this object.
     * @return Stack
     * @see java.util.Stack
     */
    private Stack<Integer> getTrack() {
        return track;
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= STRING_KEY[i % STRING_KEY.length];
        }
        return new String(chars).intern();
    }
}
