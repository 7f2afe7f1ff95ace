package com.mitebex.foundation.interpreter.invoqscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.mitebex.foundation.interpreter.invoqscript.exceptions.InvalidScriptVariableException;
import com.mitebex.foundation.interpreter.invoqscript.processor.ObjectOrientedAction;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

/**
 * Job 6 (scripts): the calls a script may make on the script objects the process broker hands
 * to an interpreter, and the variables it may change on them.
 */
public class ScriptInterpreterObjectsTest
{
    /** A script object with one method open to scripts. */
    public static class Counter extends ScriptObjectImpl
    {
        private int total;

        public Counter()
        {
            super("counter");
        }

        @InterpreterAccessable
        public int add(int amount)
        {
            total += amount;
            return total;
        }

        public void reset()
        {
            total = 0;
        }
    }

    private static ArrayList<Object> args(Object... values)
    {
        ArrayList<Object> list = new ArrayList<Object>();
        Collections.addAll(list, values);
        return list;
    }

    @Test
    public void scriptReachesOnlyTheAccessibleMethodsOfAScriptObject()
    {
        ObjectOrientedAction action = new ObjectOrientedAction();
        Counter counter = new Counter();
        assertEquals(5, action.invokMethod(counter, "add", args(new ScriptVariable("n", 5))));
        try
        {
            action.invokMethod(counter, "reset", args());
            fail("reset carries no @InterpreterAccessable");
        }
        catch (InvalidScriptVariableException expected)
        {
            // not callable from a script
        }

        // the methods of a wrapped plain object are all open
        ScriptObjectImpl wrapper = new ScriptObjectImpl("text", new StringBuilder("x"));
        action.invokMethod(wrapper, "append", args(new ScriptVariable("s", "yz", true)));
        assertEquals("xyz", wrapper.getObject().toString());
    }

    @Test
    public void immutableScriptObjectRefusesVariableChanges()
    {
        ScriptObjectImpl object = new ScriptObjectImpl("event");
        object.createVariable("Status", "open");
        assertEquals("open", object.getVariable("status").getValue());
        try
        {
            object.addVariable(new ScriptVariable("status", "closed"));
            fail("a variable of that name exists");
        }
        catch (InvalidScriptVariableException expected)
        {
            assertEquals("open", object.getVariable("status").getValue());
        }

        object.setMutable(false);
        try
        {
            object.createVariable("priority", 1);
            fail("the object is immutable");
        }
        catch (InvalidScriptVariableException expected)
        {
            assertFalse(object.variableExists("priority"));
        }
    }
}
