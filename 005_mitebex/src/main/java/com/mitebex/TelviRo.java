/*
 * Launches the application by redirecting standard output and error to the log, registering a
 * factory that holds a new node, and starting the launcher.
 */
package com.mitebex;

import com.mitebex.apex.TelviRoNode;
import com.mitebex.apex.TelviRoNodeFactory;
import com.mitebex.apex.component.StartUpLogger;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.foundation.application.ApplicationLauncher;

/**
 * The main class that launches the application.
 */
public class TelviRo extends ApplicationLauncher
{
   public static boolean  z;

   public static void main(String[] args)
   {
      // Read before start, so changes to z during start do not affect the later toggle.
      boolean factoryFlag = z;
      StartUpLogger.redirectStdOutAndErrToLog();

      TelviRoNodeFactory factory = new TelviRoNodeFactory();
      factory.setTelviRoNode(new TelviRoNode());

      // Must come before start, which uses the registered factory.
      ApplicationLauncher.setApplicationFactory(factory);
      ApplicationLauncher.start();
      if (factoryFlag)
      {
         AbstractEngineTransport.z = ! AbstractEngineTransport.z;
      }
   }
}
