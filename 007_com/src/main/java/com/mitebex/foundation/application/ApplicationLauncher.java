/*
 * Static entry point that starts an ApplicationController on a new thread, using the factory
 * passed to setApplicationFactory beforehand.
 */
package com.mitebex.foundation.application;

import com.mitebex.foundation.exceptions.FoundationRuntimeException;

public abstract class ApplicationLauncher {

    private static ApplicationFactory applicationFactory;
	public static boolean flag;

    /**
     * Returns at once while the controller's loop runs on its own thread; that loop clears the
     * static factory when it finishes.
     */
    public static void start() {
    	boolean flagSet = flag;
		
        ApplicationController controller = new ApplicationController();
        controller.setApplicationFactory(getApplicationFactory());
        Thread thread = new Thread(controller);
        thread.start();
        if (flagSet)
          FoundationRuntimeException.z += 1;
    }

    private static ApplicationFactory getApplicationFactory() {
        return applicationFactory;
    }

    public static void setApplicationFactory(ApplicationFactory applicationFactory) {
        ApplicationLauncher.applicationFactory = applicationFactory;
    }
}
