/*
 * Delivers a notification by launching the external program configured in a GenericServiceProvider
 * and reporting its outcome as a ProcessNotificationResponseMessage. The argument templates from
 * the provider are turned into the command line, and any template that starts with the embedding
 * sign is replaced by the message text, the device PIN or a named notification field. The program
 * runs in the directory that contains it, and the calling thread blocks until it exits. A single
 * static timer interrupts that thread once the provider's wait time has passed. Exit code 0 yields
 * a delivered event; a nonzero code, a timeout or any other exception yields a delivery failure
 * event.
 */
package com.mitebex.apex.component.device.engine.generic;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.model.engines.providers.GenericServiceProvider;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.utility.StringUtility;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class GenTransport extends AbstractEngineTransport {
    
    /**
     * This and the other masked string constants are built once at class load by xorChars and
     * xorToString.
     */
    private static final String PIN_STR;
    private static final String USER_WORKING_DIR;
    private static final String EE_CONTENT_STR;
    private static final String EMBEDING_SIGN = "";
    /**
     * One timer thread shared by every transport instance schedules all timeout tasks.
     */
    private static final Timer PROCESS_EXPIRED_TIMER;
    /**
     * Set by the outbound task before each send; every result and argument substitution reads from
     * it.
     */
    private LiveNotification notification;

    static {
      
    PIN_STR = xorToString(xorChars(""));
    USER_WORKING_DIR = xorToString(xorChars(""));
    EE_CONTENT_STR = xorToString(xorChars(""));
    PROCESS_EXPIRED_TIMER = new Timer(xorToString(xorChars("")));
    }

    @Override
	public void connect() {

    }

    @Override
	public void disconnect() {

    }

    public ProcessNotificationResponseMessage sendMessage(String message) {

      // The response is always built from the notification set last through setNotification.
      ProcessNotificationResponseMessage response =null;
        
      GenericServiceProvider genericProvider = (GenericServiceProvider) getServiceProvider();
      // A null parameter list means the provider has no arguments, and the command is then just
      // the program path.
      String[] paramList = createParamList(genericProvider, message);
      response = executeProgram(genericProvider, paramList);
        
        return response;
    }

    private ProcessNotificationResponseMessage executeProgram(GenericServiceProvider genericProvider,
            String[] paramList) {

        ProcessBuilder processBuilder;
        String programName = genericProvider.getExePath();

        Process process = null;
        File workingDir;
        ProcessNotificationResponseMessage result = null;
        TimeoutTask task = null;

        try {
        	int exitValue = -1;
        	// Null when the program path has no directory part; ProcessBuilder then uses this
        	// process's own working directory, which is why the log falls back to a system
        	// property.
        	workingDir = getWorkingDir(programName);
            if (workingDir == null) {
            	logDebug(LogMessages.GEN_LOG_WORKING_DIR, System.getProperty(USER_WORKING_DIR));
            } else {
            	logDebug(LogMessages.GEN_LOG_WORKING_DIR, workingDir.getPath());
            }
            processBuilder = new ProcessBuilder();
            processBuilder.directory(workingDir);

            String[] command = createCommands(programName, paramList);
            processBuilder.command(command);
            
            process = processBuilder.start();

            // Start the timeout check
            int timeoutInSeconds = genericProvider.getWaitTime();
            // A wait time of zero or less disables the timeout, so waitFor can block for as long
            // as the program runs; for example, 30 seconds schedules the task at 30000 ms.
            if (timeoutInSeconds > 0) {
                // The task interrupts this very thread, which makes the waitFor below throw
                // InterruptedException and lands in the timeout branch.
                task = new TimeoutTask(this, Thread.currentThread());
                PROCESS_EXPIRED_TIMER.schedule(task, timeoutInSeconds * 1000);
            }

            // This operation blocks until it times out or the process is finished.
            exitValue = process.waitFor();
            
            // The process has finished; keep the finally block from destroying it.
            process = null;
            
            // Only exit code 0 counts as delivered; exit code 2, for example, is logged with the
            // program name and reported as a failure that carries the code in its text.
            if (exitValue == 0) {
                result = NotificationStatusEventFactory.getInstance().createProviderDeliveredEvent(getNotification().getId(),
                        getDeviceEngine().getNode());
            } else {
            	logError(LogMessages.GEN_EXTERNAL_PROGRAM_RETUEN_ERROR, programName, exitValue);

                result = NotificationStatusEventFactory.getInstance().createDeliveryFailureNotificationEvent(
                        getNotification().getId(),
                        logString(LogMessages.GEN_PROGRAM_RETURN_ERROR, exitValue),
                        getDeviceEngine().getNode(), true);
            } 

        } catch (InterruptedException e) {
        	// Clears any interrupt status still pending on this thread, so a late timer interrupt
        	// does not cut short the next blocking call made by the thread.
        	Thread.interrupted();

        	logError(LogMessages.GEN_TIME_EXPIRED, programName);

            // The timeout failure message carries the program name, not an exit code, because the
            // program never finished.
            result = NotificationStatusEventFactory
                    .getInstance()
                    .createDeliveryFailureNotificationEvent(
                            getNotification().getId(),
                            logString(LogMessages.GEN_TIME_EXPIRED,
                                    programName), getDeviceEngine().getNode(),
                            true);
        } catch (Exception e) {
        	// Covers failures such as the program path not being startable; the exception message
        	// becomes the failure text.
        	logError(LogMessages.GEN_FAILED_EXE, e);

            result = NotificationStatusEventFactory.getInstance().createDeliveryFailureNotificationEvent(
                    getNotification().getId(), e.getMessage(), getDeviceEngine().getNode(), true);
        } finally {
            // Destroy the process, avoid hanging the process
            if (process != null) {
                // Reached only on timeout or error, when the reference was not cleared, so a
                // program that is still running does not outlive the send.
                process.destroy();
            } 
            
            if (task != null) {
                // Cancelling stops a pending task from interrupting this thread after the send has
                // already returned.
                task.cancel();
            }
            // Remove the canceled TimerTask
            PROCESS_EXPIRED_TIMER.purge();
        }

        // Each branch above assigns result, and the company name is copied onto it from the
        // notification.
        result.setCompanyName(getNotification().getCompanyName());
        return result;
    }

    /**
     * Builds one parameter per non-empty argument template; for example, templates "a", "" and "b"
     * fill slots 0 and 1, and the array is trimmed from 3 to 2. Returns null only when the
     * provider has no arguments at all; if every template is empty, it returns a zero-length
     * array.
     */
    private String[] createParamList(GenericServiceProvider genericProvider, String message) {
        
        List<String> argumentList = genericProvider.getArguments();
        String[] paramList = null;

        if (argumentList != null && argumentList.size() > 0) {
            paramList = new String[argumentList.size()];

            int i = 0;
            for (String argument : argumentList) {

                //Silently skip empty argument
                if (StringUtility.isEmptyString(argument)) {
                    continue;
                }

                // Should replaced the token with real data
                paramList[i++] = getRealArgument(argument, message);
            }

            // Drop the unused slots left by skipped arguments
            if (i < paramList.length) {
                paramList = Arrays.copyOf(paramList, i);
            }
        }

        return paramList;
    }

    /**
     * The embedding check uses the trimmed template, but a non-embedded template is passed through
     * with its original whitespace.
     */
    private String getRealArgument(String template, String message) {
    	
        StringBuffer realValue = new StringBuffer();
        String argument = template.trim();

        // Embedding fields
        if (argument.startsWith(EMBEDING_SIGN)) {
            // Everything after the first character is taken as the field name, and it is matched
            // without regard to case.
            String embededField = argument.substring(1);

            // The message content itself
            if (embededField.equalsIgnoreCase(EE_CONTENT_STR)) {
                // An empty message produces an empty argument and a warning rather than an error.
                if (StringUtility.isEmptyString(message)) {
                	logWarn(LogMessages.GEN_UNKNOWN_VARIALBE, EE_CONTENT_STR);
                	return realValue.toString();
                }
                // Newlines become spaces so that the whole message stays a single command-line
                // argument.
                realValue.append(StringUtility.replaceNewLineWithSpace(message));
                return realValue.toString();
            }

            // The device PIN of the notification
            if (embededField.equalsIgnoreCase(PIN_STR)) {
                // The PIN is inserted as is, with no newline replacement or wrapping.
                realValue.append(getNotification().getDevicePIN().toString());
                return realValue.toString();
            }

            // Look up the value in the notification using the field name.
            String fieldName = embededField;
            addVariableValue(fieldName, realValue);

        } else {
            realValue.append(template);
        }

        return realValue.toString();
    }

    /**
     * The value is wrapped in the embedding sign on both sides; a missing or empty field leaves
     * only the two signs and logs a warning.
     */
    private void addVariableValue(String fieldName, StringBuffer fieldValue) {

        String value = getNotification().getContentStringField(fieldName);
        fieldValue.append(EMBEDING_SIGN);

        if (StringUtility.isEmptyString(value)) {
        	logWarn(LogMessages.GEN_UNKNOWN_VARIALBE, fieldName);
        } else {
            fieldValue.append(StringUtility.replaceNewLineWithSpace(value));
        }
        fieldValue.append(EMBEDING_SIGN);
    }

    /**
     * Uses whichever of the last backslash or slash comes later; for example, "/opt/gen/send.sh"
     * gives "/opt/gen", and a bare "send.sh" gives null.
     */
    private File getWorkingDir(String programName) {
        File result = null;
        
        int pathIndex = programName.lastIndexOf('\\');
        
        int pathIndexTransform = programName.lastIndexOf('/');
        
        // When only the backslash exists, pathIndex already holds it; when neither exists, it
        // stays -1.
        if(pathIndexTransform >= 0 && pathIndex >= 0)
        {
            pathIndex = Math.max(pathIndexTransform, pathIndex);
        }else {
            if(pathIndexTransform >= 0){
                pathIndex = pathIndexTransform;
            }
        }

        if(pathIndex >= 0){
            String path = programName.substring(0, pathIndex);
            result = new File(path);
        }

        return result;
    }

    /**
     * Places the program path at index 0 and the parameters after it in order, for example
     * ["send.sh", "x", "y"], which is the layout ProcessBuilder expects.
     */
    private String[] createCommands(String programName, String[] paramList) {

        String[] commands = null;

        if (paramList == null) {
            // Nothing is valid argument
            commands = new String[1];
            commands[0] = programName;
        }else{
            commands = new String[paramList.length + 1];

            for (int i = 0 ; i < paramList.length; i++) {
                commands[i+1] = paramList[i];
            }
            commands[0] = programName;
        } 
        
      
            // Each command element is logged at debug level with its index, so the exact argument
            // vector can be traced.
            for(int i = 0; i < commands.length; i++) {
                logDebug(LogMessages.GEN_LOG_ARGUMENTS, new Object[] { i, commands[i] });
            }
      
      return commands;  
    }

    private LiveNotification getNotification() {
        return notification;
    }

    /**
     * Must be called before sendMessage; otherwise getNotification returns whatever notification
     * was set for an earlier send.
     */
    protected void setNotification(LiveNotification notification) {
        this.notification = notification;
    }

    /**
     * Converts the string to a char array; an array of fewer than two chars gets an extra XOR with
     * 0x24 on its first char before xorToString runs.
     */
    private static char[] xorChars(String value) {
        char[] chars = value.toCharArray();
        // Single-character strings get an extra mask on their only char
        if (chars.length < 2) {
            chars[0] ^= 0x24;
        }
        return chars;
    }

    /**
     * XORs each char with one of five masks chosen by position modulo 5, so index 7 uses the same
     * mask as index 2, then interns the result.
     */
    private static String xorToString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 73;
                    break;
                case 1:
                    mask = 70;
                    break;
                case 2:
                    mask = 30;
                    break;
                case 3:
                    mask = 88;
                    break;
                default:
                    mask = 36;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
    
    /**
     * Timer task that interrupts the thread waiting on the external program when the provider's
     * wait time has elapsed.
     */
    static class TimeoutTask extends TimerTask {

        Thread parent;
        GenTransport transport;

        TimeoutTask(GenTransport transport, Thread currentThread) {
            this.transport = transport;
            this.parent = currentThread;
        }

        @Override
        public void run() {
            // Interrupting the thread ends its blocking waitFor; it does not stop the external
            // process, which the finally block in executeProgram destroys.
            parent.interrupt();
        }
          
    }
    
}
