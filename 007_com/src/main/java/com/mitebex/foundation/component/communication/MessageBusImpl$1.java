/*
 * Runs the message bus shutdown on a daemon thread in two phases. First it cancels one bus object
 * and calls shutdown on every worker pool. Then it waits on each pool in the same order: control,
 * pending and local pools first, then one pool per component. A finally block then forces every
 * pool down with shutdownNow, stops the broker, sets a flag on the bus and wakes any thread
 * waiting on this thread object. Failures are handed to the ExceptionLogging aspect and rethrown
 * unchecked, which ends the thread.
 */
package com.mitebex.foundation.component.communication;

import com.mitebex.foundation.component.communication.jms.worker.WorkerPool;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.ExceptionUtility;

import java.util.Iterator;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

final class MessageBusImpl$1 extends Thread
{
   final MessageBusImpl messageBus;

   /**
    * The thread is made a daemon so it does not keep the JVM alive; setDaemon must run before
    * start, and it does here because it is called in the constructor.
    */
   MessageBusImpl$1(MessageBusImpl messageBus, String name)
   {
      super(name);
      this.messageBus = messageBus;
      setDaemon(true);
   }

   public void run()
   {
      try
      {
         try
         {
            // The same bus value is logged again on success, so the begin and end log lines can be
            // matched.
            this.messageBus.logInfo(LogMessages.SHUTDOWN_MESSAGE_BUS_BEGIN, MessageBusImpl._access$2(this.messageBus));
            // Every pool is told to stop before any wait begins, so all pools drain at the same
            // time rather than one after another.
            shutdown();
            this.messageBus.logInfo(LogMessages.SHUTDOWN_MESSAGE_BUS_CONTROL_RECEIVE_WORKER_POOL);
            // Long.MAX_VALUE puts no practical limit on the wait, so a pool that never finishes
            // blocks this thread here and the finally block runs only if an exception is thrown.
            MessageBusImpl._access$3(this.messageBus).awaitTermination(9223372036854775807L);
            this.messageBus.logInfo(LogMessages.SHUTDOWN_MESSAGE_BUS_CONTROL_DISPATCH_WORKER_POOL);
            MessageBusImpl._access$4(this.messageBus).awaitTermination(9223372036854775807L);
            this.messageBus.logInfo(LogMessages.SHUTDOWN_MESSAGE_BUS_PENDING_RECEIVE_WORKER_POOL);
            MessageBusImpl._access$5(this.messageBus).awaitTermination(9223372036854775807L);
            this.messageBus.logInfo(LogMessages.SHUTDOWN_MESSAGE_BUS_PENDING_DISPATCH_WORKER_POOL);
            MessageBusImpl._access$6(this.messageBus).awaitTermination(9223372036854775807L);
            this.messageBus.logInfo(LogMessages.SHUTDOWN_MESSAGE_BUS_LOCAL_RECEIVE_WORKER_POOL);
            MessageBusImpl._access$7(this.messageBus).awaitTermination(9223372036854775807L);
	    // Each key must be a MessageBusComponent; any other key makes the cast fail, and the
	    // finally block then runs before the catch.
	    for (Iterator iterator = MessageBusImpl._access$8(this.messageBus).entrySet().iterator(); iterator.hasNext();) {
	         java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
               this.messageBus.logInfo(LogMessages.SHUTDOWN_MESSAGE_BUS_COMPONENT_WORKER_POOL, ((MessageBusComponent)entry.getKey()).getComponentId());
               ((WorkerPool)entry.getValue()).awaitTermination(9223372036854775807L);
             }

         }
         finally
         {
            // This block runs whether the waits succeed or throw, so the pools are forced down and
            // the broker is stopped in both cases.
            shutdownNow();
            this.messageBus.logInfo(LogMessages.SHUTDOWN_MESSAGE_BUS_BROKER);
            MessageBusImpl._access$0(this.messageBus).stop();
            // The flag is set and notifyAll is called under the same monitor, so a waiter that
            // checks the flag while synchronized on this thread cannot miss the wakeup.
            synchronized(this)
            {
               MessageBusImpl._access$1(this.messageBus, true);
               notifyAll();
            }
            this.messageBus.logInfo(LogMessages.SHUTDOWN_MESSAGE_BUS_SUCCESS, MessageBusImpl._access$2(this.messageBus));
         }
      }
      catch(Exception e)
      {
         // The exception is passed to the ExceptionLogging aspect along with the join point built
         // in the static block, then converted to an unchecked exception.
         ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, shutdownJoinPoint_aroundBody0);
         throw ExceptionUtility.recastToRuntime(e);
      }
   }

   private void shutdown()
   {
      // Only this orderly path calls cancel; shutdownNow skips it and only forces the pools.
      MessageBusImpl._access$9(this.messageBus).cancel();
      MessageBusImpl._access$3(this.messageBus).shutdown();
      MessageBusImpl._access$4(this.messageBus).shutdown();
      MessageBusImpl._access$5(this.messageBus).shutdown();
      MessageBusImpl._access$6(this.messageBus).shutdown();
      MessageBusImpl._access$7(this.messageBus).shutdown();
	for (Iterator iterator = MessageBusImpl._access$8(this.messageBus).values().iterator(); iterator.hasNext();)
	{
		WorkerPool pool = (WorkerPool)iterator.next();
		pool.shutdown();
	}

   }

   /**
    * This is the forced counterpart of shutdown and is applied to the same pools in the same
    * order.
    */
   private void shutdownNow()
   {
      MessageBusImpl._access$3(this.messageBus).shutdownNow();
      MessageBusImpl._access$4(this.messageBus).shutdownNow();
      MessageBusImpl._access$5(this.messageBus).shutdownNow();
      MessageBusImpl._access$6(this.messageBus).shutdownNow();
      MessageBusImpl._access$7(this.messageBus).shutdownNow();
	for (Iterator iterator = MessageBusImpl._access$8(this.messageBus).values().iterator(); iterator.hasNext();)
	{
		WorkerPool pool = (WorkerPool)iterator.next();
		pool.shutdownNow();
	}

   }

   // First step of decoding a stored string constant.
   private static char[] toChars(String s)
   {
      char[] chars = s.toCharArray();
      // Only a one-character string is changed here; longer strings are returned unchanged.
      if (chars.length == 1)
      {
         chars[0] ^= 0x7f;
      }
      return chars;
   }

   // Second step of decoding a stored string constant.
   private static String decode(char[] chars)
   {
      for (int i = 0; i < chars.length; i++)
      {
         int key;
         // The key is chosen by position modulo five, so the same five keys repeat along the
         // string.
         switch (i % 5)
         {
         case 0:
            key = 21;
            break;
         case 1:
            key = 54;
            break;
         case 2:
            key = 74;
            break;
         case 3:
            key = 103;
            break;
         default:
            key = 127;
            break;
         }
         chars[i] = (char)(chars[i] ^ key);
      }
      // Interning makes equal results share one String instance.
      return new String(chars).intern();
   }

   // Rethrows any throwable without having to declare it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
   {
      // Because of erasure, the cast to T is not checked, so a checked Throwable passes through as
      // is; the RuntimeException return type lets callers write "throw rethrow(t)".
      throw (T) thrown;
   }

   private static final String[] STRINGS;
   private static final JoinPoint.EnclosingStaticPart shutdownJoinPoint_aroundBody0;

   /**
    * STRINGS[0] is loaded as a class and also used as the declaring type in the method signature.
    * Any failure here is rethrown and makes class initialization fail.
    */
   static 
   {
      try
      {
         String[] strings = new String[2];
         strings[0] = decode(toChars(""));
         strings[1] = decode(toChars(""));
         STRINGS = strings;
         Factory factory = new Factory(STRINGS[1], Class.forName(STRINGS[0]));
         shutdownJoinPoint_aroundBody0 = factory.makeESJP(decode(toChars("")),
               factory.makeMethodSig("", decode(toChars("")), STRINGS[0], "", "", "", decode(toChars(""))), 414);
      }
      catch (Throwable t)
      {
         throw rethrow(t);
      }
   }

}
