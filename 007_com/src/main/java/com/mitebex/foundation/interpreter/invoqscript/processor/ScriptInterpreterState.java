/*
 * Lists the states of a script interpreter. Each constant overrides process to call the ScriptTask
 * method for that state, so a task handles a state it takes from its request queue through
 * state.process(task) without a switch. Adding a state needs a matching process method on
 * ScriptTask.
 */
package com.mitebex.foundation.interpreter.invoqscript.processor;

/**
 * The states of a script interpreter. A state put into the request queue of a
 * {@link ScriptTask} is processed by the task method of that state.
 */
public enum ScriptInterpreterState {

    /** The script is set; it is preparsed and starts after the main label. */
    INITIALIZED {
        // The first state after setScript.
        @Override
        void process(ScriptTask task) {
            task.processInitialized();
        }
    },
    /** The script runs line after line. */
    RUNNING {
        // The normal state while lines execute.
        @Override
        void process(ScriptTask task) {
            task.processRunning();
        }
    },
    /** The script waits for a variable to change (until). */
    BLOCKED {
        // Waits for a variable to change.
        @Override
        void process(ScriptTask task) {
            task.processBlocked();
        }
    },
    /** The script sleeps or waits for a time. */
    SUSPENDED {
        // Waits until a timer task sets the state back to RUNNING.
        @Override
        void process(ScriptTask task) {
            task.processSuspended();
        }
    },
    /** The state of the script has been saved. */
    PERSISTANTED {
        // The state after the interpreter's state is saved.
        @Override
        void process(ScriptTask task) {
            task.processPersistanted();
        }
    },
    /** The script has ended. */
    TERMINATED {
        // A normal end.
        @Override
        void process(ScriptTask task) {
            task.processTerminated();
        }
    },
    /** The script has ended with an error. */
    TERMINATED_WITH_ERROR {
        // The end state after an error.
        @Override
        void process(ScriptTask task) {
            task.processTerminatedWithError();
        }
    };

    /**
     * Lets the task handle this state.
     */
    abstract void process(ScriptTask task);
}
