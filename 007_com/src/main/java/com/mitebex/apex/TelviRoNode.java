/*
 * Runs a node application that checks the database connection, starts the node manager and then
 * parks the calling thread until an exit is requested. Commands arrive through update as an
 * Observer: RESTART asks the application control to restart, and any other NodeManagerCommand
 * shuts it down. Each update call then notifies the parked thread so it rechecks the exit flag.
 * The exit field and runThread are shared between run and these callbacks, so run must store its
 * thread before update is called. Static flags on the factory and the engine transport are read
 * and toggled along the way.
 */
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
import com.mitebex.foundation.security.SymmetricCipherException;

import java.util.Observable;
import java.util.Observer;

/**
 * TelviRo Node implementation that handles the Node Manager
 */
public class TelviRoNode implements Application, Observer
{

    private static final String APPLICATION_NAME = decode("");

    /**
     * Looked up by index in startNodeManager: entries 0 and 2 are printed before exiting with
     * status 1, and entry 1 names the connection bean.
     */
    private static final String[] strings = {
        decode(""),
        decode(""),
        decode("")
    };

    private ApplicationControl appControl;
    private boolean exit;
    /**
     * Volatile so that wake, called from the observer's thread, sees the thread stored by run.
     */
    private volatile Thread runThread;

    public void run()
    {
        // The factory flag is read once before startup, so later changes to it do not affect the
        // failure branch below.
        boolean runnerFlag = TelviRoNodeFactory.flag;
        Thread runner = getThread();
        runThread = runner;
        boolean checkExit;

        try
        {
            startNodeManager();
            checkExit = true;
        }
        catch(SymmetricCipherException e)
        {
            e.printStackTrace();
            exit();
            // After a cipher failure the exit flag is already set. When the flag was false,
            // checkExit is true and the loop returns at once; when it was true, the thread first
            // waits for a notification.
            checkExit = !runnerFlag;
        }

        // Each pass either checks the exit flag or waits, and any wake-up, including an interrupt,
        // leads to another check, so the loop ends only once exit is true.
        while(true)
        {
            if(checkExit)
            {
                if(doExit())
                {
                    if(AbstractEngineTransport.z){
                        TelviRoNodeFactory.flag = !runnerFlag;
                    }
                    return;
                }
                checkExit = false;
                continue;
            }

            // Waits on the thread object itself, which is the same monitor wake notifies; wait
            // must hold that monitor.
            synchronized(runner)
            {
                try
                {
                    runner.wait();
                }
                catch (InterruptedException e)
                {
                }
            }
            checkExit = true;
        }

    }

    public void update(Observable o, Object arg)
    {
        if(arg instanceof NodeManagerCommand)
        {
            // RESTART requests a restart, and also shuts down when the factory flag is set.
            if(arg.equals(NodeManagerCommand.RESTART))
            {
                restart();
            if(TelviRoNodeFactory.flag) {
                shutdown();
            }
            }
            else
            {
                shutdown();
            }
        }

        // Runs for every notification, even one whose argument is not a command; runThread must
        // already be set, since synchronizing on null throws NullPointerException.
        wake();
    }

    /**
     * Will stop the application by requesting the Application Control to stop and then exit the run method
     */
    public void shutdown()
    {
        getApplicationControl().shutdown();
        // Setting exit after the control is asked to stop lets the run loop return on its next
        // check.
        exit();
    }

    public void restart(){
        getApplicationControl().restart();
    }

    /**
     * Calls the {@link com.mitebex.apex.component.node.manager.NodeManager} start method.
     */
    protected void startNodeManager() throws SymmetricCipherException
    {

        boolean runnerFlag = TelviRoNodeFactory.flag;

        DatabaseConnectionTester dbTester = (DatabaseConnectionTester)NodeBeanFactory.getInstance().getConnectionBean(strings[1]);
        // A failed attempt never returns. The process exits with status 1 when failover is not
        // configured for both the connection and the node, or when the attempt limit is reached;
        // otherwise it fails over and exits with EXIT_CODE_FAILOVER.
        if(!dbTester.attemptConnection())
        {
            //Failover has occurred (if configured for this node or database)
            if(!dbTester.getConnectionInfo().isFailoverConfigured() || !dbTester.getNodeInfo().isDatabaseFailoverConfigured())
            {
                System.out.println(strings[0]);
                System.exit(1);
            }
            if(dbTester.getConnectionInfo().maxAttemptsReached())
            {
                dbTester.getConnectionInfo().resetFailoverAttempts();
                System.out.println(strings[2]);
                System.exit(1);
            }
            dbTester.getConnectionInfo().failover();

            //Custom failover exit code
            System.exit(EXIT_CODE_FAILOVER);
        }
        // Reached only after a successful connection, so the failover count is cleared before the
        // node manager starts.
        dbTester.getConnectionInfo().resetFailoverAttempts();
        NodeManager nodeManager = (NodeManager)NodeBeanFactory.getInstance().getBean(ComponentType.NODE_MANAGER.springBeanName());
        nodeManager.start();
        if(runnerFlag) {
            AbstractEngineTransport.z = !AbstractEngineTransport.z;
        }
    }

    private void wake()
    {
        Thread runner = runThread;

        synchronized(runner)
        {
            runner.notify();
        }
    }

    private Thread getThread()
    {
        return Thread.currentThread();
    }

    public void setApplicationConfiguration(ApplicationConfiguration config)
    {
    }

    /**
     * The Application Factory that creates this instance can use this method to add in its {@link com.mitebex.foundation.application.ApplicationControl}
     *
     * @param appControl the application control
     */
    public void setApplicationControl(ApplicationControl appControl)
    {
        this.appControl = appControl;
    }

    private ApplicationControl getApplicationControl()
    {
        return appControl;
    }

    public String getName()
    {
        return APPLICATION_NAME;
    }

    private boolean doExit()
    {
        return exit;
    }

    private void exit()
    {
        exit = true;
    }

    /**
     * Reverses the XOR masking applied to the string constants
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        // A one-character input is XORed with 0x1c before the loop, on top of its position mask.
        if(chars.length == 1)
        {
            chars[0] ^= 0x1c;
        }
        for(int i = 0; i < chars.length; i++)
        {
            int mask;
            // The mask repeats every five characters: 70, 87 and 9, then 28 for positions 3 and 4,
            // so index 7 (7 % 5 = 2) uses 9.
            switch(i % 5)
            {
                case 0:
                    mask = 70;
                    break;
                case 1:
                    mask = 87;
                    break;
                case 2:
                    mask = 9;
                    break;
                default:
                    mask = 28;
                    break;
            }
            chars[i] ^= mask;
        }
        return new String(chars).intern();
    }

    /**
     * Custom Node Manager Failover Exit Code
     */
    public static final int EXIT_CODE_FAILOVER = 23;

}
