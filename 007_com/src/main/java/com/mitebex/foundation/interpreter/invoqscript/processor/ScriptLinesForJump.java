/*
 * Inserts label lines into the inherited line list, rejecting empty labels, duplicates and labels
 * placed inside an open block. The block check reads the stack of the ScriptLinesForBlock given to
 * setBlockLines, which must be set before addLabel is called.
 */
package com.mitebex.foundation.interpreter.invoqscript.processor;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.utility.StringUtility;

import java.util.List;

public class ScriptLinesForJump extends ScriptLines {

    private ScriptLinesForBlock blockLines;
    
    /**
     * Add a label to script list
     * 
     * @param index Line number
     * @param content Script label
     */
	public void addLabel(int index, final String content) {
        assert index > 0;
        ensureValidParameter(content);
        StringUtility.checkEmptyString(content, new FailedToParseScriptException(
                logString(LogMessages.STMENT_EMPTY_LABEL)));
        final List<String> lines = getLines();

        // Exact, case-sensitive match against every stored line, not only labels.
        if (lines.contains(content)) {
            throw new FailedToParseScriptException(
                    logString(LogMessages.STMENT_DUPLICATE_LABEL_ERROR, content));
        }
        // A label is refused while the linked block object has any block open.
        if (!getBlockLines().getScriptIfForStack().empty()) {
            throw new FailedToParseScriptException(
                    logString(LogMessages.STMENT_LABEL_IN_BLOCK_ERROR, content));
        }
    
        expandLines(index);
        // Stores at the 0-based position index - 1, shifting later entries.
        lines.add(index - 1, content);
    }

    /**
     * @return Returns the blockLines.
     */
    private ScriptLinesForBlock getBlockLines() {
        return blockLines;
    }

    /**
     * @param blockLines The blockLines to set.
     */
    public void setBlockLines(ScriptLinesForBlock blockLines) {
        this.blockLines = blockLines;
    }
    

}
