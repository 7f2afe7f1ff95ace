/*
 * Registers a ScriptTask as observer of a boolean ScriptVariable and calls notifyObservers before
 * and after the value turns true: while false the task stays registered, once true it is dropped.
 */
package com.mitebex.foundation.interpreter.invoqscript.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;

/**
 * Scripts: a script waiting on a variable (until) is woken only when the variable turns
 * true; a waiting script of a transient interpreter is kept as an observing task.
 */
public class ScriptVariableObserverTest
{
    @Test
    public void waitingTaskIsWokenOnlyWhenTheVariableTurnsTrue()
    {
        ScriptTask task = new ScriptTask();
        // The task is given an InterpreterContext before it is registered as an observer.
        task.setInterpreterContext(new InterpreterContext());
        ScriptVariable answered = new ScriptVariable("answered", Boolean.FALSE);

        answered.addObserver(task);
        // While the value is false, notifying returns null and keeps the task among the observers.
        assertNull(answered.notifyObservers(false));
        assertTrue(answered.getObservers().contains(task));

        answered.setValue(Boolean.TRUE);
        Set<String> woken = answered.notifyObservers(false);
        // After the value turns true the observer list is emptied and the returned set is empty
        // rather than null.
        assertEquals(0, woken.size());
        assertEquals(0, answered.getObservers().size());
    }
}
