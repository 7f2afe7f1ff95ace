package com.mitebex.foundation.application;

/**
 * The controlling code used to start/stop an application container. In essence, this is the ultimate parent code for an
 * application.
 * <p/>
 * The application is obtained from the {@link ApplicationFactory} set on this controller, run on its own thread and
 * restarted when it ends, until it is shut down.
 * 
 * @see ApplicationLauncher
 */
public class ApplicationController
    implements ApplicationControl, Runnable
{
    // encoded strings, decoded once when the class loads
    private static final String[] STRINGS = {
        decode(unmask("")),
        decode(unmask("")),
    };

    private boolean exit;
    private boolean restart;
    private ApplicationFactory applicationFactory;
    private int exitCode = 0;
    private boolean useSystemExit = true;

    /**
     * Protected constructor.
     */
    protected ApplicationController()
    {
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    /**
     * Manages Application to start and restart it when the Application ends.
     */
    public void run()
    {
        for (;;) {
            if (isExit()) {
                ApplicationLauncher.setApplicationFactory(null);
                if (isUseSystemExit()) {
                    System.exit(getExitCode());
                }
                return;
            }
            Application application = getApplicationFactory().getApplication();
            Thread.currentThread().setName((new StringBuilder()).append(application.getName()).append(STRINGS[1])
                .toString());
            application.setApplicationControl(this);
            Thread thread = new Thread(application, (new StringBuilder()).append(application.getName()).append(
                STRINGS[0]).toString());
            thread.start();
            for (;;) {
                if (!thread.isAlive()) {
                    if (!isRestart()) {
                        setExit(true);
                    }
                    application.setApplicationControl(null);
                    break;
                }
                synchronized (Thread.currentThread()) {
                    try {
                        Thread.currentThread().wait(5000L);
                    } catch (InterruptedException interrupted) {
                        // logged by the ExceptionLogging aspect; the thread is simply checked again
                    }
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.mitebex.foundation.application.ApplicationControl#restart()
     */
    /**
     * Restarts <code>Application</code> after the current <code>Application</code> shuts down.
     */
    public void restart()
    {
        setRestart(true);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.mitebex.foundation.application.ApplicationControl#shutdown()
     */
    /**
     * Shutdowns the <code>Application</code> and does not restart it.
     */
    public void shutdown()
    {
        setRestart(false);
    }

    /**
     * @return the applicationFactory
     */
    private ApplicationFactory getApplicationFactory()
    {
        return applicationFactory;
    }

    /**
     * Allows Application Start implementations to set the factory from which to get Application instantiation.
     * 
     * @param applicationFactory
     */
    protected void setApplicationFactory(ApplicationFactory applicationFactory)
    {
        this.applicationFactory = applicationFactory;
    }

    /**
     * @return the exit
     */
    private boolean isExit()
    {
        return exit;
    }

    /**
     * @param exit the exit to set
     */
    private void setExit(boolean exit)
    {
        this.exit = exit;
    }

    /**
     * @return the restart
     */
    private boolean isRestart()
    {
        return restart;
    }

    /**
     * @param restart the restart to set
     */
    private void setRestart(boolean restart)
    {
        this.restart = restart;
    }

    /**
     * Sets the exit code for the application manager application exit code. The default code upon exit is 0.
     * 
     * @param exitCode
     */
    public void setExitCode(int exitCode)
    {
        this.exitCode = exitCode;
    }

    /**
     * Should the controller use System.exit to exit the vm. Default is true. 
     * 
     * @return boolean if the controller will use system exit when it is told to shutdown
     */
    private boolean isUseSystemExit()
    {
        return useSystemExit;
    }

    /**
     * Set whether or not to use System.exit. Default is true.
     * 
     * @param useSystemExit
     */
    private void setUseSystemExit(boolean useSystemExit)
    {
        this.useSystemExit = useSystemExit;
    }

    /**
     * Returns the exit code.
     * 
     * @return Exit Code
     */
    private int getExitCode()
    {
        return exitCode;
    }



    /**
     * Set whether or not to use System.exit. Default is true.
     * 
     * @param useSystemExit
     */
    public void useSystemExit(boolean useSystemExit)
    {
        setUseSystemExit(useSystemExit);
    }

    /**
     * Undoes the single character key step of the string encoding.
     */
    private static char[] unmask(String encoded)
    {
        char[] chars = encoded.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x64;
        }
        return chars;
    }

    /**
     * Decodes the characters with the repeating five value key.
     */
    private static String decode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 2;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 28;
                    break;
                default:
                    key = 100;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
