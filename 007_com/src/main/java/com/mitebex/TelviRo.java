package com.mitebex;

import com.mitebex.apex.TelviRoNode;
import com.mitebex.apex.TelviRoNodeFactory;
import com.mitebex.apex.component.StartUpLogger;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.foundation.application.ApplicationLauncher;

/**
 * Node entry point that starts the {@link TelviRoNode}
 */
public class TelviRo extends ApplicationLauncher {

	 public static int state = 0 ;

    /**
     * Main method to start the {@link TelviRoNode}
     * @param args not used
     */
    public static void main(String[] args) {
        int startState = state;
        StartUpLogger.redirectStdOutAndErrToLog();
        TelviRoNodeFactory af = new TelviRoNodeFactory();
        af.setTelviRoNode(new TelviRoNode());
        ApplicationLauncher.setApplicationFactory(af);
        ApplicationLauncher.start();
		 if(startState != 0)
			 AbstractEngineTransport.z = !AbstractEngineTransport.z  ;
    }

}
