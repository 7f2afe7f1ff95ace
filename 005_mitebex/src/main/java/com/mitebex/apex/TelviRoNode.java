package com.mitebex.apex;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.component.node.manager.DatabaseConnectionTester;
import com.mitebex.apex.component.node.manager.NodeBeanFactory;
import com.mitebex.apex.component.node.manager.NodeManager;
import com.mitebex.apex.component.node.manager.NodeManagerCommand;
import com.mitebex.foundation.application.Application;
import com.mitebex.foundation.application.ApplicationConfiguration;
import com.mitebex.foundation.application.ApplicationControl;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.security.SymmetricCipherException;

import java.util.Observable;
import java.util.Observer;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Implementation of the {@link com.mitebex.foundation.application.Application Application} interface, 
 * which represents the central point of an TelviRo Node. This class is responsible for fielding requests 
 * to start, shutdown, or restart an TelviRo Node. 
 */
@SuppressWarnings("unchecked")
public class TelviRoNode implements Application, Observer
{
   private static final String APPLICATION_NAME;

   private static final JoinPoint.EnclosingStaticPart joinPoint;

   private static final String[] strings;
   
   static
   {
      APPLICATION_NAME = decode(decodeChars(""));
      String[] decoded = new String[5];
      decoded[0] = decode(decodeChars(""));
      decoded[1] = decode(decodeChars(""));
      decoded[2] = decode(decodeChars(""));
      decoded[3] = decode(decodeChars(""));
      decoded[4] = decode(decodeChars(""));
      strings = decoded;

      try
      {
         Factory factory = new Factory(strings[4], Class.forName(strings[3]));

         joinPoint = factory.makeESJP(decode(decodeChars("")), factory.makeMethodSig("", decode(decodeChars("")), strings[3], "", "", "",
               decode(decodeChars(""))), 56);
      }
      catch (ClassNotFoundException e)
      {
         throw rethrow(e);
      }
   }
   /** Exit code for the Node to signal failover. */
   public static final int EXIT_CODE_FAILOVER = 23;
   private ApplicationControl appControl;
   private boolean exit;
   private volatile Thread runThread;

   public void run()
   {
      boolean factoryFlag = TelviRoNodeFactory.z;
      Thread thread = getThread();
      runThread = thread;
      boolean startException;

      try
      {
         startNodeManager();
         startException = true;
      }
      catch (SymmetricCipherException e)
      {

         ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint);
         e.printStackTrace();
         exit();
         if (!factoryFlag)
         {
            startException = true;
         }
         else
         {
            startException = false;
         }
      }

      while (true)
      {
         if (startException && doExit())
         {
            if (AbstractEngineTransport.z)
            {
               TelviRoNodeFactory.z = ! factoryFlag;
            }
            return;
         }

         synchronized (thread)
         {
            try
            {
               thread.wait();
            }
            catch (InterruptedException e)
            {

               ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint);
            }
         }
         startException = true;
      }
   }

   @Override
   public void update(Observable observable, Object arg)
   {
      if (arg instanceof NodeManagerCommand)
      {
         if (arg.equals(NodeManagerCommand.RESTART))
         {
            restart();
            if (TelviRoNodeFactory.z)
            {
               shutdown();
            }
         }
         else
         {
            shutdown();
         }
      }
      wake();
   }

   public void restart()
   {
      getApplicationControl().restart();
   }

   public void shutdown()
   {
      getApplicationControl().shutdown();
      exit();
   }

   /**
    * Tests the database connection and, if it succeeds, starts the NodeManager.
    */
   protected void startNodeManager() throws SymmetricCipherException
   {
      boolean factoryFlag = TelviRoNodeFactory.z;
      // Get the connection to the database and test it
      DatabaseConnectionTester connectionTester = (DatabaseConnectionTester) NodeBeanFactory.getInstance().getConnectionBean(
            strings[0]);

      // Test the database connection
      if (!connectionTester.attemptConnection())
      {
         // See if failover is enabled
         if (!connectionTester.getConnectionInfo().isFailoverConfigured()
               || !connectionTester.getNodeInfo().isDatabaseFailoverConfigured())
         {
            // Failover is not enabled, so log and exit
            System.out.println(strings[2]);
            System.exit(1);
         }

         // Failover is enabled, check to see if too many tries have been attempted
         if (connectionTester.getConnectionInfo().maxAttemptsReached())
         {
            // We have exhausted all of the connection tries so reset the tries and exit
            connectionTester.getConnectionInfo().resetFailoverAttempts();
            // Log the problem and exit
            System.out.println(strings[1]);
            System.exit(1);
         }

         // Record this failover attempt
         connectionTester.getConnectionInfo().failover();

         // Now exit, using the failover exit code
         System.exit(EXIT_CODE_FAILOVER);
      }

      // We were able to connect to the database, so reset the number
      // of failover attempts
      connectionTester.getConnectionInfo().resetFailoverAttempts();
      NodeManager nodeManager = (NodeManager) NodeBeanFactory.getInstance().getBean(
            ComponentType.NODE_MANAGER.springBeanName());
      nodeManager.start();
      if (factoryFlag)
      {
         AbstractEngineTransport.z = ! AbstractEngineTransport.z;
      }
   }

   /**
    * Convenience method that notifies the run thread, waiting on itself, when the update method is called.
    */
   private void wake()
   {
      Thread thread = runThread;

      synchronized (thread)
      {
         thread.notify();
      }
   }

   /**
    * Gets a reference to the current thread.
    * 
    * @return the current thread
    */
   private Thread getThread()
   {
      return Thread.currentThread();
   }

   /**
    * Gets the {@link ApplicationControl} object for starting, shutting down, and potentially restarting the
    * server engine.
    * 
    * @return the {@link ApplicationControl} instance
    */
   private ApplicationControl getApplicationControl()
   {
      return appControl;
   }

   /**
    * Sets the {@link ApplicationControl} object for starting, shutting down, and potentially restarting the
    * server engine.
    * 
    * @param appControl - the {@link ApplicationControl} instance
    */
   public void setApplicationControl(ApplicationControl appControl)
   {
      this.appControl = appControl;
   }

   /**
    * Tests the exit flag to determine whether or not to exit the spawning thread.
    * 
    * @return test of exit flag
    */
   private boolean doExit()
   {
      return exit;
   }

   /** Tells the spawning thread to exit. */
   private void exit()
   {
      exit = true;
   }

   public void setApplicationConfiguration(ApplicationConfiguration configuration)
   {}

   /*
    * (non-Javadoc)
    * 
    * @see com.mitebex.foundation.application.Application#getName()
    */
   public String getName()
   {
      return APPLICATION_NAME;
   }

   /** First stage of string unmasking: a single-character string has its character XORed. */
   private static char[] decodeChars(String paramString)
   {
      char[] chars = paramString.toCharArray();
      int length = chars.length;

      // an empty string never returns
      while (length == 0)
      {
      }

      if (length < 2)
      {
         chars[0] ^= 0x2f;
      }

      return chars;
   }

   /** Second stage of string unmasking: XORs each character with a key that repeats every five positions. */
   private static String decode(char[] paramArrayOfChar) {
      char[] arrayOfChar = paramArrayOfChar;
      int i = 0;
      do
      {
         int key;
         switch (i % 5)
         {
            case 0: 
               key = 62;
               break;
            case 1: 
               key = 7;
               break;
            case 2: 
               key = 80;
               break;
            case 3: 
               key = 77;
               break;
            default: 
               key = 47;
               break;
         }
         arrayOfChar[i] = (char) (arrayOfChar[i] ^ key);
         i++;
      }
      while (i < arrayOfChar.length);

      return new String(arrayOfChar).intern();
   }

   /** Rethrows the given throwable unchanged without declaring it. */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
   {
      throw (T) thrown;
   }
}
