/*
 * Supplies a named thread pool whose executor never queues work: a task runs only if a thread can
 * take it at once, and otherwise it is rejected. The rejection handler unwraps the task. A
 * rejected CommunicatorClient is shut down before the rejection reaches the submitter, and any
 * other task is rejected with a fixed message.
 */
package com.mitebex.apex.component.hub.ape2.apjc;

import com.mitebex.foundation.thread.NamedThreadPoolImpl;
import com.mitebex.foundation.thread.RunnableWrapperImpl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CommunicatorClientThreadPoolImpl extends NamedThreadPoolImpl
{
    /**
     * Built on the first call and reused after that. Core and maximum are both getPoolSize(), so
     * the zero keep-alive retires no threads. Example: with size 4 and four busy tasks, a fifth
     * execute finds no idle taker on the SynchronousQueue and goes to the handler.
     */
    protected ExecutorService getExecutorService()
    {
        if (executorService == null)
        {
            executorService = new ThreadPoolExecutor(getPoolSize(), getPoolSize(), 0L, TimeUnit.MILLISECONDS,
                                                     new SynchronousQueue(), getThreadFactory(),
                                                     new CommunicationClientRejectedExecutionHandler(this));
        }

        return executorService;
    }

    private static class CommunicationClientRejectedExecutionHandler implements RejectedExecutionHandler
    {
        private static final String REJECTION_MESSAGE = decode(unmask(""));

        private final CommunicatorClientThreadPoolImpl threadPool;

        private CommunicationClientRejectedExecutionHandler(CommunicatorClientThreadPoolImpl apclientThreadPool)
        {
            threadPool = apclientThreadPool;
        }

        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
        {
            // The cast requires each rejected Runnable to be a RunnableWrapperImpl, and the
            // wrapped task chooses the path below.
            final Runnable task = ((RunnableWrapperImpl)r).getTask();

            if (task instanceof CommunicatorClient)
            {
                if (threadPool.isDebugLoggingEnabled()) {
                    threadPool.logDebug(LogMessages.APJC_COMMUNICATION_REJECTED, new Object[] { threadPool.getPoolSize() });
                }
                // Shutdown failures are logged at debug level and swallowed, so the rejection
                // below is still thrown.
                try
                {
                    ((CommunicatorClient)task).shutdown();
                }
                catch (Exception e)
                {
                    final Exception exc = e;
                    if (threadPool.isDebugLoggingEnabled()) {
                        threadPool.logDebug(LogMessages.EXCEPTION_RAISED, new Object[] { exc.getMessage() });
                    }
                }
                // The submitter sees a rejection with no message even though the client is already
                // closed.
                throw new RejectedExecutionException();
            }
            else
            {
                throw new RejectedExecutionException(REJECTION_MESSAGE);
            }
        }

        // First stage of decoding a masked string constant: single characters get an extra mask.
        private static char[] unmask(String text)
        {
            char[] chars = text.toCharArray();
            if (chars.length < 2)
            {
                chars[0] ^= 0x1a;
            }
            return chars;
        }

        // Second stage of decoding a masked string constant: each character is masked by position.
        private static String decode(char[] chars)
        {
            for (int i = 0; i < chars.length; i++)
            {
                int mask;
                // Masks repeat with period five, so index 7 uses the index-2 mask.
                switch (i % 5)
                {
                    case 0:
                        mask = 72;
                        break;
                    case 1:
                        mask = 47;
                        break;
                    case 2:
                        mask = 12;
                        break;
                    case 3:
                        mask = 71;
                        break;
                    default:
                        mask = 26;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            // Interning returns the pooled instance for equal text.
            return new String(chars).intern();
        }
    }
}
