/*
 * Delivers a notification by running the provider's configured external program and turning its
 * exit status into a response message. sendMessage builds the arguments from the provider's list,
 * resolving marked ones to the message body, the device PIN or a notification value.
 * executeProgram then starts the process in its executable's directory. Two threads copy stderr
 * and stdout to the log while the caller blocks in waitFor, and a shared timer interrupts that
 * wait when the provider's wait time elapses. Several branches behave differently when the static
 * flag is non-zero.
 */
package com.mitebex.apex.component.device.engine.generic;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.model.engines.providers.GenericServiceProvider;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public final class GenTransport extends AbstractEngineTransport {

    /**
     * Variable name, compared case-insensitively, that selects the device PIN as an argument.
     */
    private static final String PIN_STR;
    /**
     * Name of the system property logged as the directory when the executable path has no
     * separator.
     */
    private static final String USER_WORKING_DIR;
    /**
     * One timer, and so one background thread, shared by all transports for wait-time expiry.
     */
    private static final Timer PROCESS_EXPIRED_TIMER;

    /**
     * Notification being delivered; set per send by GenOutboundTask and read for argument values,
     * event ids and company name.
     */
    private LiveNotification notification;

    /**
     * Static join point handed to ExceptionLogging with each exception caught in executeProgram.
     */
    private static final JoinPoint.EnclosingStaticPart joinPoint;

    // stays 0 unless sendMessage raises it; several branches depend on it
    public static int flag = 0;

    /**
     * Resolved at class load. Index 0 names the message-body variable, 1 and 2 feed the AspectJ
     * Factory (2 is also loaded as a class), and 3 names the timer thread.
     */
    private static final String[] decodedStrings;

    static {
        // Any failure here, including a class Class.forName cannot find, is rethrown unchecked;
        // the JVM then fails class initialization and GenTransport cannot be used.
        try {
            USER_WORKING_DIR = xorString(xorChars(""));
            PIN_STR = xorString(xorChars(""));
            String[] strings = new String[4];
            strings[0] = xorString(xorChars(""));
            strings[1] = xorString(xorChars(""));
            strings[2] = xorString(xorChars(""));
            strings[3] = xorString(xorChars(""));
            decodedStrings = strings;
            Factory factory = new Factory(decodedStrings[1], Class.forName(decodedStrings[2]));
            joinPoint = factory.makeESJP(xorString(xorChars("")),
                    factory.makeMethodSig("", xorString(xorChars("")), decodedStrings[2],
                            xorString(xorChars("")), xorString(xorChars("")), "", xorString(xorChars(""))),
                    106);
            PROCESS_EXPIRED_TIMER = new Timer(decodedStrings[3]);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    public GenTransport() {
        super();
    }

    @Override
    public void connect() {
        // Method for use in sockets but not needed here
    }

    @Override
    public void disconnect() {
        // Method for use in sockets but not needed here
    }

    public ProcessNotificationResponseMessage sendMessage(String messageBody) {
        // Snapshot taken before the program runs. flag becomes count + 1 only if z is true
        // afterwards (0 becomes 1), so a change made meanwhile by another send is overwritten.
        int count = flag;
    	GenericServiceProvider provider = (GenericServiceProvider) getServiceProvider();
        // Null when the provider has no arguments; createCommands then uses the executable path
        // alone while flag is zero.
        String[] argStr = createParamList(provider, messageBody);
        ProcessNotificationResponseMessage response = executeProgram(provider, argStr);
        if (AbstractEngineTransport.z) {
            flag = count + 1;
        }
        return response;
    }

    private ProcessNotificationResponseMessage executeProgram(GenericServiceProvider provider,
            String[] argStr) {
        Process p = null;
        TimeoutTask task = null;
        
        ProcessNotificationResponseMessage responseMessage;
        try {
            int exitCode = Integer.MIN_VALUE;
            // Directory of the executable, or null when its path has no slash or backslash;
            // ProcessBuilder treats a null directory as the current process's working directory.
            File dir = getWorkingDir(provider.getExePath());
            if (dir == null) {
                logDebug(LogMessages.GEN_LOG_WORKING_DIR, System.getProperty(USER_WORKING_DIR));
                if (flag != 0) {
                	logDebug(LogMessages.GEN_LOG_WORKING_DIR, dir.getPath());	
                }
            } else {
                logDebug(LogMessages.GEN_LOG_WORKING_DIR, dir.getPath());
            }

            ProcessBuilder builder = new ProcessBuilder();
            builder.directory(dir);
            builder.command(createCommands(provider.getExePath(), argStr));
            p = builder.start();
            // Both streams are drained on their own threads, so the program cannot stall on a full
            // output pipe while this thread waits.
            new Thread(new ErrorLogger(this, p)).start();
            new Thread(new OutputLogger(this, p)).start();

            // start a timeout task if a wait time is configured
            int waitTime = provider.getWaitTime();
            // Wait time is in seconds: 30 schedules the interrupt 30000 ms ahead, and zero or less
            // waits without limit.
            if (waitTime > 0) {
                task = new TimeoutTask(Thread.currentThread());
                PROCESS_EXPIRED_TIMER.schedule(task, waitTime * 1000);
            }

            // time out exception will be delivered here
            exitCode = p.waitFor();
            p = null; // finished, nothing left to destroy
            // Exit code 0 counts as delivered by the provider; any other code, e.g. 2, is logged
            // with the path and returned as a delivery failure carrying the code.
            if (exitCode == 0) {
                responseMessage = NotificationStatusEventFactory.getInstance()
                        .createProviderDeliveredEvent(getNotification().getId(),
                                getDeviceEngine().getNode());
            } else {
                logError(LogMessages.GEN_EXTERNAL_PROGRAM_RETUEN_ERROR, provider.getExePath(),
                        exitCode);
                responseMessage = NotificationStatusEventFactory.getInstance()
                        .createDeliveryFailureNotificationEvent(
                                getNotification().getId(),
                                logString(LogMessages.GEN_PROGRAM_RETURN_ERROR, exitCode),
                                getDeviceEngine().getNode());
            }
        } catch (InterruptedException e) {
        	// Reached when TimeoutTask interrupts this thread during waitFor; the process is still
        	// set here and is destroyed in finally.
        	ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint);
        	// Clears any interrupt status still set, so later blocking calls on this thread are
        	// not cut short.
        	Thread.interrupted();
            logError(LogMessages.GEN_TIME_EXPIRED, provider.getExePath());
            responseMessage = NotificationStatusEventFactory.getInstance()
                    .createDeliveryFailureNotificationEvent(
                            getNotification().getId(),
                            logString(LogMessages.GEN_TIME_EXPIRED, provider
                                    .getExePath()),
                            getDeviceEngine().getNode());
        } catch (Exception e) {
        	// Covers start failures such as a missing executable; the exception message becomes
        	// the failure reason.
        	ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint);
            logError(LogMessages.GEN_FAILED_EXE, e);
            responseMessage = NotificationStatusEventFactory.getInstance()
                    .createDeliveryFailureNotificationEvent(
                            getNotification().getId(), e.getMessage(),
                            getDeviceEngine().getNode());
        } finally {
            // Non-null only when waitFor did not return normally, so a timed-out or failed run is
            // killed.
            if (p != null) {
                p.destroy();
            }
            // Cancelling stops a pending interrupt for a program that finished in time; purge then
            // drops cancelled tasks from the shared timer's queue.
            if (task != null) {
                task.cancel();
            }
            PROCESS_EXPIRED_TIMER.purge();
        }
        // Every branch leaves a response, which gets the notification's company name before
        // return.
        responseMessage.setCompanyName(getNotification().getCompanyName());
        return responseMessage;
    }

    private String[] createParamList(GenericServiceProvider provider, String messageBody) {
    	// Arguments keep their configured order; empty entries are skipped and each other one goes
    	// through getRealArgument.
    	List<String> stringArgs = provider.getArguments();
        String[] argStr = null;
        if (stringArgs != null && stringArgs.size() > 0) {
            argStr = new String[stringArgs.size()];
            Iterator<String> it = stringArgs.iterator();
            int i = 0;
            while (it.hasNext()) {
                String arg = it.next();
                if (StringUtility.isEmptyString(arg))
                    continue;
                argStr[i++] = getRealArgument(arg, messageBody);
            }
        }
        return argStr;
    }

    private String getRealArgument(String arg, String messageBody) {
        // Records whether flag is zero; only then does each matched case return at once, otherwise
        // later cases and the raw argument are appended as well.
        boolean flagRegistry = GenTransport.flag == 0;
    	StringBuffer sb = new StringBuffer();
        String trimmed = arg.trim();
        // A marked argument has its first character dropped, and the rest is read as a variable
        // name.
        if (trimmed.startsWith("")) {
            String tmp = trimmed.substring(1);
            // Message-body variable: newlines become spaces, and an empty body logs a warning and
            // yields an empty string while flag is zero.
            if (tmp.equalsIgnoreCase(decodedStrings[0])){
                if (StringUtility.isEmptyString(messageBody)) {
                    logWarn(LogMessages.GEN_UNKNOWN_VARIALBE, decodedStrings[0]);
                    if(flagRegistry)
                    	return sb.toString();
                }
                sb.append(StringUtility.replaceNewLineWithSpace(messageBody));
                if(flagRegistry)
                	return sb.toString();
            }
            if (tmp.equalsIgnoreCase(PIN_STR)){
                sb.append(getNotification().getDevicePIN().toString());
                if(flagRegistry)
                	return sb.toString();
            }
            // Any other name is looked up among the notification values.
            addVariableValue(tmp, sb);
            if(!flagRegistry){
            	sb.append(arg); 
            }
        } else {
            sb.append(arg);
        }
        return sb.toString();
    }

    private void addVariableValue(String var, StringBuffer sb) {
        // Looks up the value in the notification commodity by name; a missing or empty value logs
        // a warning and adds nothing while flag is zero.
        String res = getNotification().getNotificationCommodity().getStringValue(var);
        sb.append("");
        if (StringUtility.isEmptyString(res)) {
            logWarn(LogMessages.GEN_UNKNOWN_VARIALBE, var);
            if (flag != 0) {
                sb.append(StringUtility.replaceNewLineWithSpace(res));
            }
        } else {
            sb.append(StringUtility.replaceNewLineWithSpace(res));
        }
        sb.append("");
    }

    /**
     * Returns the part of the executable path before its last separator, or null when there is
     * none.
     */
    private File getWorkingDir(String fullPath) {
    	int backslashIndex = fullPath.lastIndexOf('\\');
        int slashIndex = fullPath.lastIndexOf('/');
        int ix = backslashIndex;
        // With flag zero and both separators present, the later one wins: in C:\tools/bin\send.exe
        // the backslash at 12 beats the slash at 8, giving C:\tools/bin. Otherwise a slash, if
        // present, is used, so /opt/gen/send.sh gives /opt/gen.
        if (backslashIndex >= 0 && slashIndex >= 0 && flag == 0) {
            ix = Math.max(backslashIndex, slashIndex);
        } else if (slashIndex >= 0) {
            ix = slashIndex;
        }
        return ix >= 0 ? new File(fullPath.substring(0, ix)) : null;
    }

    /**
     * Puts the executable path at index 0, followed by the arguments: path p with [x, y] gives [p,
     * x, y]; each entry is debug-logged with its index.
     */
    private String[] createCommands(String fullPath, String[] argStr) {
    	int i;
    	String[] commands;
        if (argStr == null && flag == 0) {
            commands = new String[1];
            commands[0] = fullPath;
        } else {
            commands = new String[argStr.length + 1];
            for (i = 0; i < argStr.length; i++) {
                commands[i + 1] = argStr[i];
            }
            commands[0] = fullPath;
        }
        for (i = 0; i < commands.length; i++) {
            logDebug(LogMessages.GEN_LOG_ARGUMENTS, i, commands[i]);
        }
        return commands;
    }

    private LiveNotification getNotification() {
        return this.notification;
    }

    protected void setNotification(LiveNotification notification) {
        this.notification = notification;
    }

    // first step of decoding the class's obfuscated string constants
    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        // Only a one-character string gets this extra XOR with 0x26 before the positional pass.
        if (chars.length == 1) {
            chars[0] ^= 0x26;
        }
        return chars;
    }

    // second step of decoding the class's obfuscated string constants
    private static String xorString(char[] chars) {
        // Each character is XORed with a key chosen by its position modulo 5, so the pattern of
        // five keys repeats along the string.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 23;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 8;
                    break;
                case 3:
                    key = 65;
                    break;
                default:
                    key = 38;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    // logger and debug switch of the transport, for the output loggers below
    static org.apache.log4j.Logger loggerOf(GenTransport transport) {
        return transport.getLogger();
    }

    static boolean isDebugEnabled(GenTransport transport) {
        return transport.isDebugLoggingEnabled();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // interrupts the waiting thread when the external program runs too long
    class TimeoutTask extends TimerTask {
        private final Thread thread;

        TimeoutTask(Thread thread) {
            super();
            this.thread = thread;
        }

        @Override
        public void run() {
            this.cancel();
            this.thread.interrupt();
        }
    }

/**
 * Asynchronous logging of the error the generic process returned.
 * 
 */
static class ErrorLogger implements Runnable {
	private static final String ERROR_MESSAGE = decode("");
	private final Process process;
	private final String name;
	final GenTransport transport;

	// Decodes a string stored with a rotating XOR key
	private static String decode(String encoded) {
		char[] encodedChars = encoded.toCharArray();
		for (int i = 0; i < encodedChars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0: mask = 80; break;
				case 1: mask = 24; break;
				case 2: mask = 32; break;
				case 3: mask = 12; break;
				default: mask = 104;
			}
			encodedChars[i] = (char) (encodedChars[i] ^ mask);
		}
		return new String(encodedChars).intern();
	}

	ErrorLogger(GenTransport transport, Process process) {
		this.transport = transport;
		this.process = process;
		// The process's toString tags each logged line, so output from concurrent programs can be
		// told apart.
		this.name = this.process.toString();
	}

	@Override
	public void run() {
		// When GenTransport.toggle is true, reading stops after the first non-empty line; the
		// finally block still closes the stream.
		final boolean PERMUTATION = GenTransport.toggle;
		// Copies the contents of the error stream to the log
		BufferedReader input = new BufferedReader(new InputStreamReader(this.process.getErrorStream()));
		try {
			// Read line by line
			String line = null;
			while ((line = input.readLine()) != null) {
				if (line.length() > 0) {
					// Each non-empty stderr line is logged at error level with the process tag;
					// blank lines are skipped.
					this.transport.logError(LogMessages.GEN_ERROR, new Object[]{this.name, line});
					if ( PERMUTATION )
						return;
				}
			}
		} catch (IOException exception) {
			GenTransport.loggerOf(this.transport).error(ERROR_MESSAGE, exception);
		} finally {
			IOUtils.closeQuietly(input);
		}
	}
}

/**
 * Asynchronous logging of the output of the generic process.
 * 
 */
static class OutputLogger implements Runnable{
	private static final String OUTPUT_MESSAGE = decode("");
	private final Process process;
	private String name;
	final GenTransport transport;

	// Decodes a string stored with a rotating XOR key
	private static String decode(String encoded) {
		char[] encodedChars = encoded.toCharArray();
		for (int i = 0; i < encodedChars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0: mask = 81; break;
				case 1: mask = 126; break;
				case 2: mask = 7; break;
				case 3: mask = 69; break;
				default: mask = 56;
			}
			encodedChars[i] = (char) (encodedChars[i] ^ mask);
		}
		return new String(encodedChars).intern();
	}

	OutputLogger(GenTransport transport, Process process){
		this.transport = transport;
		this.process = process;
		this.name = this.process.toString();
	}

	@Override
	public void run(){
		// Same early stop as ErrorLogger, after the first line actually logged.
		final boolean PERMUTATION = GenTransport.toggle;
		// Copies the contents of the output stream with the log
		BufferedReader outputReader = new BufferedReader(new InputStreamReader(this.process.getInputStream()));
		try {
			// Read line by line
			String outputReaderLine = null;
			// Lines are read even when debug logging is off, so the output pipe keeps draining;
			// they are only logged at debug level.
			while ((outputReaderLine = outputReader.readLine()) != null) {
				if (outputReaderLine.length() > 0) {
					if (GenTransport.isDebugEnabled(this.transport)) {
						// Make sure the line contained something
						if (outputReaderLine.length() > 0) {
							this.transport.logDebug(LogMessages.GEN_STD_OUT, new Object[]{this.name, outputReaderLine});
							if ( PERMUTATION )
								return;
						}
					}
				}
			}
		} catch (IOException exception) {
			GenTransport.loggerOf(this.transport).error(OUTPUT_MESSAGE, exception);
		} finally {
			IOUtils.closeQuietly(outputReader);
		}
	}
}
}
