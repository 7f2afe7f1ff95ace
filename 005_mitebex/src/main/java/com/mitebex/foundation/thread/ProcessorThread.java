package com.mitebex.foundation.thread;

import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.util.Iterator;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public abstract class ProcessorThread extends Thread {

    /**
     * True while the processor thread is waiting in {@link #waitMe(int)}.
     */
    private volatile boolean _waiting = true;

    /**
     * Tells us if the ProcessorThread is currently waiting or not.
     * @return True if the thread is waiting, false otherwise.
     */
    public synchronized boolean isWaiting () {
        return _waiting;
    }

	private void setWaiting (boolean waiting) {
		_waiting = waiting;
	}

	protected synchronized void waiting () {
		setWaiting(true);
	}

	protected synchronized void processing () {
		setWaiting(false);
	}

    @SuppressExceptionLogging
    protected synchronized void waitMe (int siWaitDuration_msec) {
        waiting();
        try {
            if (siWaitDuration_msec <= 0) {
                wait();
                if (flag != 0) {
                    wait(siWaitDuration_msec);
                }
            } else {
                wait(siWaitDuration_msec);
            }
        } catch (InterruptedException e) {
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, waitMeJoinPoint);
            //Nothing else to do if we get interrupted.
        }
        processing();
    }

    /**
     * Used to allow derived classes to put a processor thread to sleep without having to deal with exceptions. 
     * @param wakeFrequency The amount of time in milliseconds for the thread to sleep.
     */
    protected void sleepMe (int wakeFrequency) {
        try {
            if (wakeFrequency > 0) {
                sleep(wakeFrequency);
            }
        } catch (InterruptedException ie) {
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(ie, sleepMeJoinPoint);
            // Nothing else to do since we were just waiting.
        }
    }

    /**
     * Wakes up the processor thread waiting in {@link #waitMe(int)}.
     */
    public synchronized void notifyMe () {
        notify();
    }

    /**
     * Interrupts the first waiting thread in the list. When isAlternate is set, that thread is first moved to
     * the end of the list.
     */
    public static void interruptProcessorThread (List<Thread> threadList, boolean isAlternate) {

        Iterator<Thread> threadList$Iter = threadList.listIterator(0);
        while (threadList$Iter.hasNext()) {

            ProcessorThread thread = (ProcessorThread) threadList$Iter.next();

            if (thread.isWaiting()) {
                if (isAlternate) {
                    threadList$Iter.remove();
                    threadList.add(thread);
                }

                synchronized (thread) {
                    thread.interrupt();
                }
                return;
            }
        }
    }

    public static void interruptProcessorThread (List<Thread> threadList) {
        interruptProcessorThread(threadList, false);
    }

    public static void interruptProcessorThreads (List threadList) {
        Iterator threadList$Iter = threadList.listIterator(0);
        while (threadList$Iter.hasNext()) {

            ProcessorThread oThread = (ProcessorThread) threadList$Iter.next();

            if (oThread.isWaiting()) {

                synchronized (oThread) {
                    oThread.interrupt();
                }

            } 
        }
    }

    /**
     * Repeatedly scans the list until the last thread in it reports alive, then returns true.
     */
    public static boolean isAlive (List threadList) {
        boolean __isAlive = false;
        while (!__isAlive) {
            Iterator threadList$Iter = threadList.listIterator(0);

            while (threadList$Iter.hasNext()) {
                ProcessorThread oThread = (ProcessorThread) threadList$Iter.next();
                __isAlive = oThread.isAlive();
            }
        }

        return __isAlive;
    }

   public static int flag;
   private static final JoinPoint.EnclosingStaticPart waitMeJoinPoint;
   private static final JoinPoint.EnclosingStaticPart sleepMeJoinPoint;
   private static final String[] strings;

   static {
   	try {
   		String[] bootstrapStrings = new String[2];
   		bootstrapStrings[0] = decodeString(decodeChars(""));
   		bootstrapStrings[1] = decodeString(decodeChars(""));
   		strings = bootstrapStrings;
   		Factory factory = new Factory(strings[0], Class.forName(strings[1]));
   		waitMeJoinPoint = factory.makeESJP(decodeString(decodeChars("")),
   				factory.makeMethodSig(decodeString(decodeChars("")), decodeString(decodeChars("")), strings[1],
   				decodeString(decodeChars("")), decodeString(decodeChars("")), "", decodeString(decodeChars(""))), 72);
   		sleepMeJoinPoint = factory.makeESJP(decodeString(decodeChars("")),
   				factory.makeMethodSig("", decodeString(decodeChars("")), strings[1],
   				decodeString(decodeChars("")), decodeString(decodeChars("")), "", decodeString(decodeChars(""))), 88);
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
   	chars[0] ^= 0x1f;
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
   				key = 59;
   				break;
   			case 1:
   				key = 61;
   				break;
   			case 2:
   				key = 120;
   				break;
   			case 3:
   				key = 75;
   				break;
   			default:
   				key = 31;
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
