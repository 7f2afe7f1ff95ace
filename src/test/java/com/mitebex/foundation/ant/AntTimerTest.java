/*
 * Builds an Ant project by hand, nests three recording Step tasks and a null in an AntTimer, runs
 * it and checks the recorded order; the static list is the only link between the tasks and the
 * assertion.
 */
package com.mitebex.foundation.ant;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.junit.Test;

/** The AntTimer task runs the tasks nested in it, in order, and reports the time they took. */
public class AntTimerTest
{
    /**
     * Static and never cleared, so it gathers every Step run in this JVM; the equality check
     * assumes no other test adds to it.
     */
    static final List<String> performed = new ArrayList<String>();

    public static class Step extends Task
    {
        @Override
        public void execute()
        {
            // Records the task name given by setTaskName, which is how the order is observed.
            performed.add(getTaskName());
        }
    }

    @Test
    public void performsNestedTasksInOrder()
    {
        Project project = new Project();
        // init() loads Ant's default task and type definitions before any task is bound to the
        // project.
        project.init();
        AntTimer timer = new AntTimer();
        timer.setProject(project);
        timer.setName("build");
        for (String name : new String[] { "compile", "jar", "copy" })
        {
            Step step = new Step();
            step.setProject(project);
            step.setTaskName(name);
            timer.addTask(step);
        }
        // A null task is added last; the run must still complete and record exactly the three
        // names.
        timer.addTask(null);
        timer.execute();
        assertEquals(Arrays.asList("compile", "jar", "copy"), performed);
    }
}
