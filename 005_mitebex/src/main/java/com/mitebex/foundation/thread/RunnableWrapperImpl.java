package com.mitebex.foundation.thread;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.log.ExceptionLogging;

import java.beans.ExceptionListener;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * This wrapper runs an underlying task and, instead of letting an exception thrown by the
 * task escape, passes it to the configured {@link ExceptionListener}.
 */
 
 public class RunnableWrapperImpl extends FoundationObject implements RunnableWrapper {
    
    private Runnable task;
    
    public Runnable getTask() {
        return task;
    }

    @Override
    public void setTask(Runnable task) {
        this.task = task;
    }
    
    private ExceptionListener exceptionListener;
    
    @Override
    public ExceptionListener getExceptionListener() {
        return exceptionListener;
    }

    @Override
    public void setExceptionListener(ExceptionListener exceptionListener) {
        this.exceptionListener = exceptionListener;
    }
    
    /**
     * Invokes the run method of the underlying task. Any exception it throws is passed
     * to the exception listener.
     */
    @Override
    public void run() {
        
        try {
            this.getTask().run();
        } catch (Exception e) {
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, runJoinPoint);
            this.getExceptionListener().exceptionThrown(e);
        }
    }

   private static final JoinPoint.EnclosingStaticPart runJoinPoint;
   private static final String[] strings;

   static {
   	try {
   		String[] bootstrapStrings = new String[2];
   		bootstrapStrings[0] = decodeString(decodeChars(""));
   		bootstrapStrings[1] = decodeString(decodeChars(""));
   		strings = bootstrapStrings;
   		Factory factory = new Factory(strings[0], Class.forName(strings[1]));
   		runJoinPoint = factory.makeESJP(decodeString(decodeChars("")),
   				factory.makeMethodSig("", decodeString(decodeChars("")), strings[1], "", "", "",
   				decodeString(decodeChars(""))), 58);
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
   	chars[0] ^= 0x4c;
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
   				key = 51;
   				break;
   			case 1:
   				key = 117;
   				break;
   			case 2:
   				key = 58;
   				break;
   			case 3:
   				key = 88;
   				break;
   			default:
   				key = 76;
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
