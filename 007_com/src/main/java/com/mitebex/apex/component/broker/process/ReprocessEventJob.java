/*
 * Bundles the interpreter, process, state event and counter for re-running an event, bound to one
 * fixed process manager.
 */
package com.mitebex.apex.component.broker.process;

import com.mitebex.apex.model.process.TelviRoProcess;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreter;
import com.mitebex.foundation.interpreter.invoqscript.processor.StateEvent;

class ReprocessEventJob {
    /**
     * Left unset by the constructor; same-package callers assign these directly.
     */
    ScriptInterpreter interpreter;
    TelviRoProcess process;
    StateEvent stateEvent;
    int count;

    final ProcessManagerImpl processManager;

    ReprocessEventJob(ProcessManagerImpl processSubmissionComponent) {
        this.processManager = processSubmissionComponent;
    }
}
