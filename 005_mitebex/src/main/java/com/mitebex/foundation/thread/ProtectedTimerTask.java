package com.mitebex.foundation.thread;

import com.mitebex.foundation.exceptions.FoundationInvalidArgumentException;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.text.MessageFormat;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * This is a java.util.TimerTask wrapper which provides error protection.  It runs a Callable task
 * and traps every Throwable thrown so the timer never dies.  That way timer tasks will be reliably scheduled and
 * traffic through the error log helps identify and isolate error prone task definitions.
 * <p/>This class logs using Log4j.
 */
 public class ProtectedTimerTask extends TimerTask {

    /** Message template logged when the task starts. */
    private static final String TASK_BEGIN;


    /** Message template logged when the task completes successfully. */
    private static final String TASK_SUCCESS;


    /** Message template for logging errors. */
    private static final String TASK_FAILURE;


    /** The name of this task, used in log messages. */
    private String name;


    /** The task to execute. */
    private Callable<?> task;


    /** The Logger used when the run method executes a timer task and traps errors. */
    private Logger logger;

// *************************************************************************************************
// LIFE-CYCLE METHODS
// *************************************************************************************************

    /**
     * Construct an execution wrapper for a periodic task.
     * @param name The name of the periodic task used when logging messages.
     * @param task The periodic task to execute.
     * @param logger The <code>Logger</code> to use while executing the task.
     * @throws com.mitebex.foundation.exceptions.FoundationNullArgumentException If the name, task or logger arguments are null.
     * @throws com.mitebex.foundation.exceptions.FoundationInvalidArgumentException If the name argument is contains only whitespace or is empty.
     */
    public ProtectedTimerTask (String name, Callable<?> task, Logger logger) {
        super();

        if (name == null) {
            throw new FoundationNullArgumentException(strings[2]);
        } 

        name = name.trim();
        if (name.length() == 0) {
            throw new FoundationInvalidArgumentException(strings[3]);
        } 

        if (task == null) {
            throw new FoundationNullArgumentException(strings[1]);
        } 

        if (logger == null) {
            throw new FoundationNullArgumentException(strings[0]);
        } 

        setName(name);
        setTask(task);
        setLogger(logger);
    }

// *************************************************************************************************
// EXECUTION METHODS
// *************************************************************************************************

    /**
     * Execute the task, logging its start and its outcome. No Throwable escapes this method.
     */
    @Override 
    @SuppressExceptionLogging
    public void run () {        

        try {

            try {

                getLogger().debug(MessageFormat.format(TASK_BEGIN, getName()));

                getTask().call();

                getLogger().debug(MessageFormat.format(TASK_SUCCESS, getName()));

            } catch (Throwable oCause) {
                ExceptionLogging.aspectOf()
                        .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(oCause, runJoinPoint);
                
                getLogger().error(MessageFormat.format(TASK_FAILURE, getName(), oCause), oCause);
            }

        } catch (final Throwable t) {
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(t, runJoinPoint);
            t.printStackTrace(System.err);
        }
    }

// *************************************************************************************************
// ASSERT ATTRIBUTE/STATE INTEGRITY
// *************************************************************************************************

    private void setName (String name) {
        assert name != null;
        assert name.trim().length() == name.length();
        assert name.length() > 0;

        this.name = name;
    }

    private void setTask (Callable<?> task) {
        assert task != null;

        this.task = task;
    }

    private void setLogger (Logger logger) {
        assert logger != null;

        this.logger = logger;
    }

// *************************************************************************************************
// SIMPLE ATTRIBUTE ACCESSOR METHODS
// *************************************************************************************************

    private String getName () {
        assert name != null;
        assert name.trim().length() == name.length();
        assert name.length() > 0;
        return name;
    }

    private Callable<?> getTask () {
        assert task != null;
        return task;
    }

    private Logger getLogger () {
        assert logger != null;
        return logger;
    }

   private static final JoinPoint.EnclosingStaticPart runJoinPoint;
   private static final String[] strings;

   static {
   	try {
   		TASK_BEGIN = decodeString(decodeChars(""));
   		TASK_FAILURE = decodeString(decodeChars(""));
   		TASK_SUCCESS = decodeString(decodeChars(""));
   		String[] bootstrapStrings = new String[6];
   		bootstrapStrings[0] = decodeString(decodeChars(""));
   		bootstrapStrings[1] = decodeString(decodeChars(""));
   		bootstrapStrings[2] = decodeString(decodeChars(""));
   		bootstrapStrings[3] = decodeString(decodeChars(""));
   		bootstrapStrings[4] = decodeString(decodeChars(""));
   		bootstrapStrings[5] = decodeString(decodeChars(""));
   		strings = bootstrapStrings;
   		Factory factory = new Factory(strings[4], Class.forName(strings[5]));
   		runJoinPoint = factory.makeESJP(decodeString(decodeChars("")),
   				factory.makeMethodSig("", decodeString(decodeChars("")), strings[5], "", "", "",
   				decodeString(decodeChars(""))), 86);
   	}
   	catch (Throwable throwable) {
   		throw sneakyThrow(throwable);
   	}
   }

   /**
    * First step of unmasking a stored string: a single character is masked on its own.
    */
   private static char[] decodeChars(String s) {
   	char[] chars = s.toCharArray();
   	int length;
   	do {
   		length = chars.length;
   		if (length >= 2) {
   			return chars;
   		}
   	} while (length == 0);
   	chars[0] ^= 0x55;
   	return chars;
   }

   /**
    * Second step of unmasking a stored string: every character is XORed with a rotating key.
    */
   private static String decodeString(char[] chars) {
   	int length = chars.length;
   	int index = 0;
   	boolean checkFirst = length > 1;
   	while (!checkFirst || index < length) {
   		int key;
   		switch (index % 5) {
   			case 0:
   				key = 112;
   				break;
   			case 1:
   				key = 72;
   				break;
   			case 2:
   				key = 51;
   				break;
   			case 3:
   				key = 24;
   				break;
   			default:
   				key = 85;
   				break;
   		}
   		chars[index] = (char) (chars[index] ^ key);
   		index++;
   		checkFirst = true;
   	}
   	return new String(chars).intern();
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
   	throw (T) thrown;
   }
}
