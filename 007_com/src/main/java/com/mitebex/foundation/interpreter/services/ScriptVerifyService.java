package com.mitebex.foundation.interpreter.services;

import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;

/**
 * Checks the code of a script without running it (used by the ScriptIDE before a check-in).
 */
public interface ScriptVerifyService {

    /**
     * Parses every line of the script program and checks the flow control blocks.
     * 
     * @param scriptProgram the script code
     * @throws FailedToParseScriptException if a line or a block is invalid
     */
    void verify(String scriptProgram) throws FailedToParseScriptException;
}
