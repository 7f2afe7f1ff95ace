package com.mitebex.foundation.interpreter.invoqscript.script;

import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptDocumentException;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.InvalidScriptDocumentException;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptLinesForBlock;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptLinesForJump;

import java.io.FileReader;
import java.util.List;

/**
 * InvoqScript contains information about a script. It provides methods to
 * initialize the script document so that the InvoqScript can be set.
 *
 */

public interface InvoqScript {

    /**
     * Loads the script from a string. The script can only be set once.
     *
     * @param stringScript the raw script that is defined in the string format
     * @throws FailedToParseScriptDocumentException
     * @throws InvalidScriptDocumentException
     */
    void initialize(String stringScript)
            throws FailedToParseScriptDocumentException, InvalidScriptDocumentException;

    /**
     * Loads the script from a file reader. The script can only be set once.
     *
     * @param scriptFileReader
     * @throws FailedToParseScriptDocumentException
     * @throws InvalidScriptDocumentException
     */
    void setScript(FileReader scriptFileReader) throws FailedToParseScriptDocumentException,
            InvalidScriptDocumentException;

    boolean isInitialized();

    /*
     * Set the execution script which is the script body
     */
    void setExecutionScript(List<String> executionScript);

    ScriptLinesForBlock getScriptLinesForBlock();

    ScriptLinesForJump getScriptLinesForJump();

    void setScriptId(String scriptId);

    String getScriptId();

    void setVersion(String version);

    String getVersion();

    void setCategory(String category);

    String getCategory();

    void setName(String name);

    String getName();

    void setDescription(String description);

    String getDescription();

    int getRunLevel();

    void setRunLevel(int runLevel);
}
