package com.mitebex.foundation.interpreter.invoqscript.processor;

import com.mitebex.foundation.FoundationObject;

public class StateEvent extends FoundationObject {
    private String interpreterID;
    private ScriptInterpreterState state;

    /**
     * Sets the state the interpreter is in
     * @param state ScriptInterpreterState
     */
    public void setState(ScriptInterpreterState state) {
        this.state = state;
    }

    /**
     * Gets the state the interpreter module is in
     * @return ScriptInterpreterState
     */
    public ScriptInterpreterState getState() {
        return state;
    }

    /**
     * Gets the interpreter ID
     * @return String
     */
    public String getInterpreterID() {
        return interpreterID;
    }

    /**
     * Sets the interpreter ID
     * @param interpreterID identifier of the interpreter
     */
    public void setInterpreterID(String interpreterID) {
        this.interpreterID = interpreterID;
    }
}
