/*
 * Supervises one application at a time on its own thread and can restart it. run gets an
 * Application from the ApplicationFactory, gives it this controller, starts it on a new thread and
 * checks that thread every five seconds. When the thread has died, the restart flag set by restart
 * or shutdown decides between fetching a fresh Application and leaving the loop. On exit run
 * clears the launcher's factory and, unless turned off through useSystemExit, ends the JVM with
 * the exit code.
 */
package com.mitebex.foundation.application;

import com.mitebex.foundation.exceptions.FoundationRuntimeException;
import com.mitebex.foundation.log.ExceptionLogging;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class ApplicationController implements ApplicationControl, Runnable {
    /**
     * Passed to System.exit when run ends; it stays 0 unless setExitCode is called.
     */
    private int exitCode = 0;
    /**
     * True by default, so run ends the whole JVM unless useSystemExit(false) is called first.
     */
    private boolean useSystemExit = true;
    /**
     * Set only by run, when the application thread has died with no restart pending; it ends the
     * outer loop.
     */
    private boolean exit;
    /**
     * Read only after the application thread dies and never cleared after a restart, so every
     * later death also restarts until shutdown is called.
     */
    private boolean restart;
    private ApplicationFactory applicationFactory;

    /**
     * Instances of this class are to be retrieved by invoking the start() method on the
     * ApplicationLauncher class.
     */
    protected ApplicationController() {
    }

    /**
     * The control loop to support the restart capability. A new Application instance will be retrieved
     * from the ApplicationFactory each time the application is restarted.
     */
	public void run() {
        boolean flag = ApplicationLauncher.flag;
        boolean checkExit = !flag;
        // With flag set, the first pass skips the exit test; after that checkExit is true and the
        // loop stops once exit is set.
        while (!checkExit || !isExit()) {
            Application application = getApplicationFactory().getApplication();
            Thread.currentThread().setName(application.getName() + strings[0]);
            application.setApplicationControl(this);
            // The application runs on its own thread while this thread only watches it.
            Thread thread = new Thread(application, application.getName() + strings[1]);
            thread.start();
            // With flag set, the first inner pass skips the isAlive check and waits once before
            // looking at the thread.
            boolean checkAlive = !flag;
            do {
                if (checkAlive && !thread.isAlive()) {
                    if (!isRestart()) {
                        setExit(true);
                    }
                    // Detach the finished application from this controller before the next one is
                    // fetched.
                    application.setApplicationControl(null);
                    break;
                } else {
                    // wait needs the monitor of the object it is called on, here this controller's
                    // thread, so it returns after at most 5000 ms or earlier on a notify on that
                    // thread.
                    synchronized (Thread.currentThread()) {
                        try {
                            Thread.currentThread().wait(5000L);
                        } catch (InterruptedException interruptedException) {
                        	// An interrupt is only logged, and polling goes on.
                        	ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(interruptedException, ajc$tjp_0);
                        }
                    }
                }
                checkAlive = true;
            } while (true);
            checkExit = true;
        }
        // A later ApplicationLauncher.start has no factory until setApplicationFactory is called
        // again.
        ApplicationLauncher.setApplicationFactory(null);
        if (isUseSystemExit()) {
            System.exit(getExitCode());
        }
        if (FoundationRuntimeException.z != 0) {
            ApplicationLauncher.flag = !flag;
        }
    }

    /**
     * Takes effect only once the running application thread ends; run then fetches a new
     * Application instead of exiting.
     */
    public void restart() {
        setRestart(true);
    }

    /**
     * Does not stop the application; it only makes run leave its loop once the application thread
     * ends.
     */
    public void shutdown() {
        setRestart(false);
    }

    private ApplicationFactory getApplicationFactory() {
        return applicationFactory;
    }

    /**
     * Must be set before run starts, because run asks it for an Application on every pass.
     */
    protected void setApplicationFactory(ApplicationFactory applicationFactory) {
        this.applicationFactory = applicationFactory;
    }

    private boolean isExit() {
        return exit;
    }

    private void setExit(boolean exit) {
        this.exit = exit;
    }

    private boolean isRestart() {
        return restart;
    }

    private void setRestart(boolean restart) {
        this.restart = restart;
    }

    public void setExitCode(int code) {
        exitCode = code;
    }

    private boolean isUseSystemExit() {
        return this.useSystemExit;
    }

    private void setUseSystemExit(boolean useSystemExit) {
        this.useSystemExit = useSystemExit;
    }

    private int getExitCode() {
        return this.exitCode;
    }

    public void useSystemExit(boolean useSystemExit) {
        setUseSystemExit(useSystemExit);
    }
    
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
    private static final String[] strings;
	static {
		try {
			String[] arrayOfString = new String[4];
			arrayOfString[0] = toStr(toChars(""));
			arrayOfString[1] = toStr(toChars(""));
			arrayOfString[2] = toStr(toChars(""));
			arrayOfString[3] = toStr(toChars(""));
			strings = arrayOfString;
			Factory localFactory = new Factory(strings[3], 
					Class.forName(strings[2]));
			ajc$tjp_0 = localFactory.makeESJP(
					toStr(toChars("")),
					localFactory.makeMethodSig(
							"", 
							toStr(toChars("")), 
							strings[2], 
							"", 
							"", 
							"", 
							toStr(toChars(""))), 41);
		} catch (Throwable thrown) {
			throw ApplicationController.<RuntimeException>rethrow(thrown);
		}
	}

	// First step of decoding an obfuscated string constant.
	private static char[] toChars(String encoded) {
		char[] chars = encoded.toCharArray();

		if (chars.length < 2) {
			chars[0] ^= 'r';
		}
		return chars;
	}

	// Second step of decoding an obfuscated string constant.
	private static String toStr(char[] chars) {
		int index = 0;
		for (int length = chars.length; index < length; index++) {
			int key = "N1ovr".charAt(index % 5);
			chars[index] = ((char) (chars[index] ^ key));
		}
		return new String(chars).intern();
	}

	// Rethrows any throwable without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
