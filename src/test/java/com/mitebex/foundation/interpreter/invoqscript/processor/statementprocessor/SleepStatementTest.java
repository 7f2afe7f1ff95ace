package com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.parser.NodeVariable;
import com.mitebex.foundation.interpreter.invoqscript.processor.InterpreterContext;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask;
import com.mitebex.foundation.interpreter.invoqscript.script.InvoqScriptImpl;

import org.junit.Before;
import org.junit.Test;

/**
 * Job 6 (scripts): a sleep statement suspends its script for the given number of seconds and goes
 * on after it; a duration that is no positive number fails the line.
 */
public class SleepStatementTest
{
    private ScriptTask task;
    private InterpreterContext context;
    private SleepProcessor sleep;

    @Before
    public void setUp()
    {
        task = new ScriptTask();
        context = new InterpreterContext();
        task.setInterpreterContext(context);
        InvoqScriptImpl script = new InvoqScriptImpl();
        script.setName("sleeper");
        context.setInvoqScript(script, false);
        context.setCurrentLine(3);
        NodeVariable nodeVariable = new NodeVariable();
        nodeVariable.setInterpreterContext(context);
        sleep = new SleepProcessor(nodeVariable);
    }

    @Test
    public void suspendsForTheSecondsAndMovesToTheNextLine()
    {
        long before = System.currentTimeMillis();
        sleep.setSleepTime("2");
        sleep.process(task);
        assertEquals(2000L, context.getSleepTime());
        assertEquals(4, context.getCurrentLine());
        long wakeIn = context.getWakeupTime().getTime() - before;
        if (wakeIn < 2000L || wakeIn > 3000L)
        {
            fail("wake-up time not two seconds ahead: " + wakeIn);
        }
    }

    @Test
    public void durationThatIsNoPositiveNumberFailsTheLine()
    {
        for (String duration : new String[] { "0", "soon" })
        {
            sleep.setSleepTime(duration);
            try
            {
                sleep.process(task);
                fail("sleep " + duration + " accepted");
            }
            catch (FailedToParseScriptException expected)
            {
                assertEquals(3, context.getCurrentLine());
            }
        }
    }
}
