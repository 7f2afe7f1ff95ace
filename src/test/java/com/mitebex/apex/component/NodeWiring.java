/*
 * Provides the tests with the node's Spring context on newly created tables, and one assertion
 * that checks where a step failed. context() builds the tables first and only then asks
 * NodeBeanFactory for its context, so every test gets its beans through it. assertStopsAt runs a
 * step and requires it to throw. It then searches the throw and its whole cause chain for a frame
 * at the given file and line, and also accepts a repeated failure of that file's class
 * initialiser.
 */
package com.mitebex.apex.component;

import com.mitebex.apex.TestDatabase;
import com.mitebex.apex.component.node.manager.NodeBeanFactory;

import static org.junit.Assert.assertNotNull;

import java.util.concurrent.Callable;

import org.springframework.context.ApplicationContext;

/**
 * Test support: the node's own wiring (NodeBeanFactory, PostgreSQL through -DJDBC_URL) on the shipped schema
 * (TestDatabase: the mappings' tables and the Quartz 1.8 job store's tables, which the scheduler reads while the
 * context loads).
 */
public final class NodeWiring {

    /**
     * Only static members are offered, so the class is never instantiated.
     */
    private NodeWiring() {
    }

    /** NodeBeanFactory's context on a database with the node's tables. */
    public static ApplicationContext context() throws Exception {
        TestDatabase.create();
        return NodeBeanFactory.getInstance().getApplicationContext();
    }

    /**
     * A step that stops at a hidden string: the error it ends in (or a cause of it) passes file:line. A class whose
     * static initialiser failed before in this JVM fails again as NoClassDefFoundError "Could not initialize class X",
     * which may carry no frame of that first failure: it passes when X is the file's class.
     */
    public static Throwable assertStopsAt(String fileAndLine, Callable<?> step) {
        Throwable stop = null;
        // Every Throwable is caught, Errors included, because a failing static initialiser
        // surfaces as ExceptionInInitializerError or NoClassDefFoundError rather than as an
        // Exception.
        try {
            step.call();
        } catch (Throwable e) {
            stop = e;
        }
        assertNotNull("expected the stop at " + fileAndLine, stop);
        // Each link of the cause chain is searched, so a stop wrapped by Spring or by reflection
        // still matches. The top-level throwable is returned, not the matching cause. A frame
        // without a file name reads as "null:<line>" and never matches.
        for (Throwable cause = stop; cause != null; cause = cause.getCause()) {
            for (StackTraceElement frame : cause.getStackTrace()) {
                if (fileAndLine.equals(frame.getFileName() + ":" + frame.getLineNumber())) {
                    return stop;
                }
            }
            // String.valueOf turns a missing message into "null", which fails the prefix test
            // instead of throwing.
            String message = String.valueOf(cause.getMessage());
            // The message is cut to a simple class name: for "Could not initialize class
            // p.q.StringUtility$1", "$1" and everything up to the last dot are removed, leaving
            // "StringUtility". That equals the part of "StringUtility.java:72" before ".java:".
            // fileAndLine must contain ".java:", or substring(0, -1) throws here.
            if (cause instanceof NoClassDefFoundError && message.startsWith("Could not initialize class ")
                    && message.replaceAll("\\$.*|.*\\.", "").equals(fileAndLine.substring(0, fileAndLine.indexOf(".java:")))) {
                return stop;
            }
        }
        // Neither a frame nor an initialiser message matched, so the step's actual failure is
        // attached as the cause of the assertion error.
        throw new AssertionError("expected the stop at " + fileAndLine, stop);
    }
}
