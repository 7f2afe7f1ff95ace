/*
 * When the communicator client pool's executor refuses a task, this handler unwraps it from its
 * RunnableWrapperImpl. If the task is a CommunicatorClient, it logs the pool size when the owner's
 * check allows, shuts the client down, logs any shutdown failure, and then throws a
 * RejectedExecutionException. Any other task is rejected with the message held in strings[0]. The
 * static initializer fills the string table and the join point before any rejection can be
 * handled.
 */
package com.mitebex.apex.component.hub.ape2.apjc;

import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.thread.RunnableWrapperImpl;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Handles rejected communicator clients. If a client is rejected
 * because it can not be added to the internal pool we will attempt to shutdown
 * this communicator.
 */
class CommunicatorClientThreadPoolImpl$CommunicationClientRejectedExecutionHandler implements RejectedExecutionHandler {
    /**
     * The pool this handler belongs to; it supplies the debug check, the logger and the current
     * pool size.
     */
    final  CommunicatorClientThreadPoolImpl owner ;

    private  CommunicatorClientThreadPoolImpl$CommunicationClientRejectedExecutionHandler( CommunicatorClientThreadPoolImpl owner)
    {
        this.owner = owner ;
        return ;
    }

    // Lets the pool create a handler despite the private constructor.
    CommunicatorClientThreadPoolImpl$CommunicationClientRejectedExecutionHandler( CommunicatorClientThreadPoolImpl owner,
            CommunicatorClientThreadPoolImpl$CommunicationClientRejectedExecutionHandler handler)
    {
        this(owner) ;
    }

    public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
        // Every rejected runnable must be a RunnableWrapperImpl; anything else raises a
        // ClassCastException before any logging or shutdown.
        Runnable task = ((RunnableWrapperImpl)runnable).getTask();
        if (task instanceof CommunicatorClient) {
            // The debug message is only built when the owner's _access$0 check returns true, so
            // the pool-size lookup is skipped otherwise.
            if (CommunicatorClientThreadPoolImpl._access$0(owner))
                owner.logDebug(LogMessages.APJC_COMMUNICATION_REJECTED, new Object[] { owner.getPoolSize() });
            // A failing shutdown is only logged and never replaces the rejection; the exception
            // below is thrown in both cases.
            try {
                ((CommunicatorClient)task).shutdown();
            }
            catch (Exception e) {
                // Passes the exception to the logging aspect together with the static joinPoint,
                // which the static initializer must already have set.
                ExceptionLogging.aspectOf()
                        .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint);
                if (CommunicatorClientThreadPoolImpl._access$0(owner))
                    owner.logDebug(LogMessages.EXCEPTION_RAISED, new Object[] { e.getMessage() });
            }
            throw new RejectedExecutionException();
        }
        else
            throw new RejectedExecutionException(strings[0]);
    }

    /**
     * Holds three entries. Index 1 names a class loaded through Class.forName, and indices 1 and 2
     * configure the join-point Factory.
     */
    private static final String [] strings ;
    static {
        // Any failure, including a ClassNotFoundException from Class.forName, is rethrown
        // unchanged through rethrow, so it surfaces while the class is being initialized.
        try {
            String [] decoderArray = new String[3] ;
            String [] tmp = decoderArray ;
            int tmpIndex = 0 ;
            String decoderString = "" ;
            // The states form a fixed sequence. State -1 stores slot 0 and moves to state 0, state
            // 0 stores slot 1 and moves to state 1, and state 1 stores slot 2, publishes the
            // array, builds the join point and leaves the loop.
            int decoderState = -1 ;
            while (true) {
                String processedStr = decode(decode(decoderString)) ;
                switch (decoderState) {
                    case 0:
                        tmp[tmpIndex] = processedStr ;
                        tmp = decoderArray ;
                        tmpIndex = 2 ;
                        decoderString = "" ;
                        decoderState = 1 ;
                        continue ;
                    case 1:
                        tmp[tmpIndex] = processedStr ;
                        strings = decoderArray ;
                        Factory fact = new Factory(strings[2], Class.forName(strings[1]));
                        joinPoint = fact.makeESJP(decode(decode(decoderString)), fact.makeMethodSig(decoderString, decode(decode(decoderString)), strings[1], decode(decode(decoderString)), decode(decode(decoderString)), decoderString, decode(decode(decoderString))), 73);
                        break ;
                    default:
                        tmp[tmpIndex] = processedStr ;
                        tmp = decoderArray ;
                        tmpIndex = 1 ;
                        decoderString = "" ;
                        decoderState = 0 ;
                        continue ;
                }
                break ;
            }
        } catch (Throwable tmp) {
            throw rethrow(tmp);
        }
    }

    // Single characters are masked with a fixed key; longer input is returned as is.
    private static char [] decode(String input) {
        char [] chars = input.toCharArray();
        for ( char [] tmp = chars ; tmp.length < 2 ; tmp = chars ) {
            if (tmp.length != 0) {
                int i = chars[0] ;
                // For example, a single character 0x41 becomes 0x41 ^ 0x12 = 0x53.
                chars[0] = (char)(i^0x12) ;
                break ;
            }
        }
        return chars;
    }

    // XORs each character with a five-value rolling key.
    private static String decode(char [] value) {
        char [] chars = value;
        int length = value.length;
        int index = 0;
        // For input longer than one character, each pass XORs one character, advances index and
        // sets reset, until index reaches length and the interned result is returned.
        boolean reset = length <= 1 ? false : true;
        while (true) {
            if (reset) {
                if (length <= index)
                    return new String(chars).intern();
                reset = false;
                continue;
            }
            char [] target = chars ;
            int position = index ;
            char current ;
            for ( ; ; ) {
                current = target[position] ;
                int key ;
                // The key cycles 6, 83, 75, 40, 18 by position. The character at index 7 uses key
                // 75, because 7 % 5 = 2.
                switch (index % 5) {
                    case 0: {
                        key = 6;
                        break;
                    }
                    case 1: {
                        key = 83;
                        break;
                    }
                    case 2: {
                        key = 75;
                        break;
                    }
                    case 3: {
                        key = 40;
                        break;
                    }
                    default: {
                        key = 18;
                        break;
                    }
                }
                // Changes the given array in place; the callers here pass the fresh array from
                // toCharArray.
                target[position] = (char)(current^key) ;
                index++ ;
                if (length != 0) {
                    reset = true ;
                    break ;
                }
                target = chars ;
                position = length ;
            }
        }
    }

    static private final JoinPoint.EnclosingStaticPart joinPoint ;
    /**
     * The unchecked cast lets a checked Throwable escape without a throws clause. The
     * RuntimeException return type only lets "throw rethrow(...)" compile, since the method never
     * returns.
     */
    static private <T extends Throwable> RuntimeException rethrow(Throwable ee) throws T
    {
        throw (T) ee ;
    }
}
