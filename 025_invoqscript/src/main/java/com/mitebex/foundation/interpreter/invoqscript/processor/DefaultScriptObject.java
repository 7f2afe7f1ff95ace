package com.mitebex.foundation.interpreter.invoqscript.processor;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.InterpreterAccessable;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObjectImpl;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.ScriptInterpreterRuntimeException;
import com.mitebex.foundation.utility.StreamGobbler;
import com.mitebex.foundation.utility.StringUtility;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Timer;
import java.util.UUID;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * <p>A set of useful functions available for invoq scripts.</p>
 *
 */
public class DefaultScriptObject extends ScriptObjectImpl implements Serializable {

    /** the serial version ID. */
    private static final long serialVersionUID = 3732817790458718639L;

    /** the key for the default script object. */
    public static final String OBJECT_NAME = "";

    /** used to extract the key from the execute result script object. */
    public static final String EXECUTE_OUTPUT_NAME = "";

    /** default log directory. */
    public static final String DEFAULT_LOG_PATH = "";

    /** default log format pattern. */
    @Deprecated private String LOG_FORMAT_PATTERN = DefaultScriptObject.LOG_FORMAT_PATTERN_CONSTANT;

    /** default log format pattern constant. */
    private static final String LOG_FORMAT_PATTERN_CONSTANT = decode("");

    /** identifies the exit value of an execution. */
    private static final String EXIT_VALUE = decode("");

    /** identifies the standard out of an execution. */
    private static final String STANDARD_OUT = decode("");

    /** identifies the std err of an execution. */
    private static final String EXCEPTION = decode("");

    /** identifies the empty command. */
    private static final String EMPTY_COMMAND = decode("");

    /** the log configured for this script object. */
    private String log;

    /** the script logger instance; This should not be available for serialization. */
    private transient Logger scriptLogger;

    /** this is the script logger name. */
    private String scriptLoggerName = DefaultScriptObject.STRINGS[1];

    /** the default global log directory. */
    private String globalLogDir;

    /** the global properties list. */
    private Properties globalConstants;

    /** encoded string table, decoded once when the class is loaded. */
    private static final String[] STRINGS = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };

    /**
     * Decode an encoded string by xor-ing each character with a rotating key.
     *
     * @param encoded the encoded string
     * @return the decoded, interned string
     */
    private static String decode(final String encoded) {
        char[] chars = encoded.toCharArray();
        for (int ix = 0; ix < chars.length; ix++) {
            int key;
            switch (ix % 5) {
            case 0:
                key = 117;
                break;
            case 1:
                key = 53;
                break;
            case 2:
                key = 2;
                break;
            case 3:
                key = 103;
                break;
            default:
                key = 28;
                break;
            }
            chars[ix] = (char) (chars[ix] ^ key);
        }
        return new String(chars).intern();
    }

    /** constructor. */
    public DefaultScriptObject() {
        super();
        setObjectKey(UUID.randomUUID().toString());
        setName(OBJECT_NAME);
    }

    /**
     * Save the object as an xml string.
     *
     * @return the xml string
     */
    @Override
    public String save() {
        return getXStream().toXML(this);
    }

    /**
     * Load the module from an xml string.
     *
     * @param xml the module as xml
     */
    @Override
    public void load(final String xml) {
        DefaultScriptObject dso = (DefaultScriptObject) getXStream().fromXML(xml);
        setLog(dso.getLog());
        setScriptLoggerName(dso.getScriptLoggerName());
    }

    /**
     * Logs at INFO log level.
     *
     * @param message the log message
     * @return true if message was successfully logged; false otherwise
     */
    @InterpreterAccessable public boolean log(final Object message) {
        boolean doLog = true;
        try {
            getScriptLogger().log(Level.INFO, message);
        } catch (Exception e) {
            logError(LogMessages.LOG_FAILED, new Object[]{e.getMessage()});
            doLog = false;
        }
        return doLog;
    }

    /**
     * Format the date.
     *
     * @param date       the date to format; milliseconds since 1970
     * @param zoneId     the optional time zone
     * @param dateFormat the optional format string
     * @return string representation of the date provided
     */
    @InterpreterAccessable public String formatDate(final long date, final String zoneId, final String dateFormat) {
        Date today = new Date(date);
        DateFormat df;
        if (dateFormat == null || dateFormat.length() <= 0) {
            df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
        } else {
            df = new SimpleDateFormat(dateFormat);
        }
        TimeZone tz;
        if (zoneId == null || zoneId.length() <= 0) {
            tz = TimeZone.getDefault();
        } else {
            tz = TimeZone.getTimeZone(zoneId);
        }
        df.setTimeZone(tz);

        return df.format(today);
    }

    /**
     * Format the date-string as a date.
     *
     * @param dateString the string representation of a date
     * @param zoneId     the name of the time zone for this date
     * @param dateFormat the date format
     * @return date as the number of milliseconds since 1970
     *
     * @throws java.text.ParseException an error occurred parsing the date
     */
    @InterpreterAccessable public long formatDateValue(final String dateString, final String zoneId, final String dateFormat) throws ParseException {
        DateFormat df;
        if (dateFormat == null || dateFormat.length() <= 0) {
            df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
        } else {
            df = new SimpleDateFormat(dateFormat);
        }
        TimeZone tz;
        if (zoneId == null || zoneId.length() <= 0) {
            tz = TimeZone.getDefault();
        } else {
            tz = TimeZone.getTimeZone(zoneId);
        }
        df.setTimeZone(tz);

        Date d = df.parse(dateString);

        return d.getTime();
    }

    /**
     * Format the date.
     *
     * @param date the date to format; milliseconds since 1970
     * @param zoneId the optional time zone
     * @return string representation of the date provided
     */
    @InterpreterAccessable public String formatDate(final long date, final String zoneId) {
        return formatDate(date, zoneId, null);
    }

    /**
     * Format the date.
     *
     * @param date the date to format; milliseconds since 1970
     * @return string representation of the date provided
     */
    @InterpreterAccessable public String formatDate(final long date) {
        return formatDate(date, null, null);
    }

    /**
     * Get the logger name for this object.
     *
     * @return the name of the logger for this object
     */
    private String getScriptLoggerName() {
        return scriptLoggerName;
    }

    /**
     * Set the logger name for this object.
     *
     * @param aScriptLoggerName the name of the logger for this object
     */
    public void setScriptLoggerName(final String aScriptLoggerName) {
        this.scriptLoggerName = aScriptLoggerName;
    }

    /**
     * Get the full path to the log file for this object.
     *
     * @return the path to the log file for this object
     */
    private String getLog() {
        if (log == null) {
            if (StringUtility.isEmptyString(getGlobalLogDir())) {
                log = DEFAULT_LOG_PATH;
            } else {
                log = getGlobalLogDir();
                if (!log.endsWith("") && !log.endsWith("")) {
                    log += System.getProperty(STRINGS[3]);
                }
            }
            log += getScriptLoggerName();
            log += STRINGS[2];
        }
        return log;
    }

    /**
     * Set a new log file for this object.
     *
     * @param aLog the path to the log file for this object
     */
    @InterpreterAccessable public void setLog(final String aLog) {
        this.log = aLog;
        setScriptLogger(null);
    }

    /**
     * Get the script logger.  If one is not available, create one.
     *
     * @return the script logger
     */
    private Logger getScriptLogger() {
        ensureValid();
        if (scriptLogger == null) {
            scriptLogger = Logger.getLogger(getScriptLoggerName());
            configureScriptLogger(scriptLogger);
        }
        return scriptLogger;
    }

    /**
     * Configure the script logger. This method should only be called when the Logger is created.
     *
     * @param logger the logger to configure
     */
    private void configureScriptLogger(final Logger logger) {

        String loggerName = getScriptLoggerName() + STRINGS[0];
        String logFile = getLog();
        try {
            Appender appender = logger.getAppender(loggerName);
            if (appender == null) {
                // create new output from scratch
                if (createDirectory(logFile)) {
                    PatternLayout layout = new PatternLayout();
                    layout.setConversionPattern(LOG_FORMAT_PATTERN_CONSTANT);
                    RollingFileAppender rfa = new RollingFileAppender(layout, logFile, true);
                    rfa.setBufferSize(5000);
                    rfa.setThreshold(Level.INFO);
                    rfa.setName(loggerName);
                    logger.addAppender(rfa);
                    logger.setLevel(Level.INFO);
                } else {
                    logError(LogMessages.CANNOT_CREATE_LOG, new Object[]{logFile});
                    logger.setLevel(Level.INFO);
                }
            } else if (appender instanceof RollingFileAppender) {

                // refresh the config with the latest settings
                RollingFileAppender rfa = (RollingFileAppender) appender;

                if (rfa.getFile() == null || !rfa.getFile().equals(logFile)) {
                    if (createDirectory(logFile)) {
                        rfa.setFile(logFile);
                        rfa.activateOptions();
                    } else {
                        logError(LogMessages.CANNOT_CREATE_LOG_USING_OLD, new Object[]{logFile, rfa.getFile()});
                    }
                }

                logger.setLevel(Level.INFO);
            } else {
                logger.setLevel(Level.INFO);
            }

        } catch (Exception se) {
            logError(LogMessages.ERROR_CONFIGURING_LOGGER, new Object[]{se});
            throw new ScriptInterpreterRuntimeException(se);
        }
    }

    /**
     * Create the directory for the log file.
     *
     * @param logFile the log file
     * @return true if creation is successful or is not relevant (relative path); false otherwise
     */
    private boolean createDirectory(final String logFile) {
        boolean success = true;
        String dir = extractLogDir(logFile);
        if (!StringUtility.isEmptyString(dir)) {
            File d = new File(dir);
            if (d.isAbsolute()) {
                success = ((d.exists() && d.isDirectory()) || d.mkdirs());
            }
        }
        return success;
    }

    /**
     * Extract the directory from the log file.
     *
     * @param logFile the log file
     * @return the directory for the logfile
     */
    private String extractLogDir(final String logFile) {
        int idx = logFile.lastIndexOf('\\');
        String dir = "";
        if (idx < 0) {
            idx = logFile.lastIndexOf('/');
        }

        if (idx > 0) {
            dir = logFile.substring(0, idx);
        }
        return dir;
    }

    /**
     * Set the script logger for this instance.
     *
     * @param aScriptLogger the Log4J logger to use
     */
    private void setScriptLogger(final Logger aScriptLogger) {
        scriptLogger = aScriptLogger;
    }

    /**
     * Execute the provided command.
     *
     * @param command the command to run
     * @param timeout timeout in milliseconds
     * @return script object containing keys which identify 'exit code value', 'std err' and 'std out' (collectively, results)
     */
    @InterpreterAccessable public ScriptObject exec(final String command, final int timeout) {
        List<String> commandList = new ArrayList<String>();
        commandList.add(command);
        return exec(commandList, timeout);
    }

    /**
     * Create a script object to store the results of an execution.
     *
     * @param code the exit code
     * @param stdOut the std out
     * @param stdErr the std err
     * @return script object containing keys which identify 'exit code value', 'std err' and 'std out' (collectively, results)
     */
    private ScriptObject createResponse(final String code, final String stdOut, final String stdErr) {
        ScriptObject response = new ScriptObjectImpl();
        response.setObjectKey(UUID.randomUUID().toString());
        ScriptVariable exitCode = new ScriptVariable(EXIT_VALUE);
        ScriptVariable sOut = new ScriptVariable(STANDARD_OUT);
        ScriptVariable sErr = new ScriptVariable(EXCEPTION);
        exitCode.setValue(code);
        sOut.setValue(stdOut);
        sErr.setValue(stdErr);
        response.saveVariable(exitCode);
        response.saveVariable(sOut);
        response.saveVariable(sErr);
        return response;
    }

    /**
     * Execute the provided command.
     *
     * @param commands the commands to run
     * @param timeout timeout in milliseconds
     * @return script object containing keys which identify 'exit code value', 'std err' and 'std out' (collectively, results)
     */
    @InterpreterAccessable public ScriptObject exec(final List<String> commands, final int timeout) {
        Process run = null;
        ScriptObject response = null;
        if (commands != null && commands.size() > 0) {
            ProcessBuilder pb = new ProcessBuilder(commands);
            Timer timer = new Timer();
            TimeoutTask task = new TimeoutTask(Thread.currentThread());
            try {
                run = pb.start();

                StreamGobbler errorGobbler = new StreamGobbler(run.getErrorStream(), STRINGS[4]);
                StreamGobbler outputGobbler = new StreamGobbler(run.getInputStream(), STRINGS[5]);

                // drain the output while the process runs so it cannot block on a full pipe
                errorGobbler.start();
                outputGobbler.start();

                timer.schedule(task, timeout);

                int retVal = run.waitFor();

                errorGobbler.join();
                outputGobbler.join();


                response = createResponse(Integer.toString(retVal), outputGobbler.getResult(), errorGobbler.getResult());
                timer.cancel();
                task.cancel();
            } catch (InterruptedException e) {
                // the timeout task interrupted this thread; clear the interrupt flag
                Thread.interrupted();
                if (run != null) {
                    run.destroy();
                }
                if (task != null) {
                    task.cancel();
                }
                if (timer != null) {
                    timer.cancel();
                }

                logError(LogMessages.EXECUTE_TIMEOUT, new Object[]{getScriptLoggerName()});
                response = createResponse(STRINGS[7], "", e.toString());
            } catch (Exception e) {
                if (run != null) {
                    run.destroy();
                }
                if (task != null) {
                    task.cancel();
                }
                if (timer != null) {
                    timer.cancel();
                }

                logError(LogMessages.ERROR_EXECUTE_FAILED, new Object[]{getScriptLoggerName(), e.toString()});
                response = createResponse(STRINGS[7], "", e.toString());
            }
        } else {
            response = createResponse(STRINGS[7], "", STRINGS[6]);
        }
        return response;
    }

    /**
     * Execute the provided command.
     *
     * @param command the command to run
     * @param timeout timeout in milliseconds
     * @return true if successful, otherwise false
     */
    @InterpreterAccessable public boolean execute(final String command, final int timeout) {
        List<String> commandList = new ArrayList<String>();
        commandList.add(command);
        return execute(commandList, timeout);
    }

    /**
     * Execute the provided command.
     *
     * @param commands the command to run
     * @param timeout timeout in milliseconds
     * @return true if successful, otherwise false
     */
    @InterpreterAccessable public boolean execute(final List<String> commands, final int timeout) {
        boolean success = true;
        Process run = null;
        ProcessBuilder pb = new ProcessBuilder(commands);
        Timer timer = new Timer();
        TimeoutTask task = new TimeoutTask(Thread.currentThread());
        try {
            run = pb.start();
            new StreamGobbler(run.getErrorStream(), STRINGS[4]).start();
            new StreamGobbler(run.getInputStream(), STRINGS[5]).start();

            timer.schedule(task, timeout);

            int retVal = run.waitFor();
            task.cancel();
            timer.cancel();
            success = retVal == 0;

            run.getInputStream();

        } catch (InterruptedException e) {
            // the timeout task interrupted this thread; clear the interrupt flag
            Thread.interrupted();
            if (run != null) {
                run.destroy();
            }
            timer.cancel();

            logError(LogMessages.EXECUTE_TIMEOUT, new Object[]{getScriptLoggerName()});
            success = false;
        } catch (Exception e) {
            if (run != null) {
                run.destroy();
            }
            if (task != null) {
                task.cancel();
            }
            timer.cancel();
            logError(LogMessages.ERROR_EXECUTE_FAILED, new Object[]{getScriptLoggerName(), e.toString()});
            success = false;
        }
        return success;
    }

    /**
     * Get a global constant.
     *
     * @param key the property key
     * @return the property found for the key if found; empty string otherwise
     */
    @InterpreterAccessable public String getGlobalConstant(final String key) {
        if (key != null && getGlobalConstants().containsKey(key.toUpperCase())) {
            return getGlobalConstants().getProperty(key.toUpperCase());
        }
        this.logError(LogMessages.GLOBAL_VARIABLE_UNDEFINED, new Object[]{key});
        return "";
    }

    /**
     * Get the current time.
     *
     * @return number of milliseconds since 1970
     */
    @InterpreterAccessable public long getTimeAsLong() {
        return new Date().getTime();
    }

    /**
     * Generate a random UUID.
     *
     * @return a formated UUID string.
     */
    @InterpreterAccessable public String generateUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Get a system property.
     *
     * @param key the key for the property to lookup
     * @return the system property if found; null otherwise
     */
    @InterpreterAccessable public String getSystemProperty(final String key) {
        return System.getProperty(key);
    }

    /**
     * Get the URL (if it exists) of a resource in the classpath.
     *
     * @param resource the resource to search for
     * @return the URL as a string; empty string if not found
     */
    @InterpreterAccessable public String getResourceURL(final String resource) {
        String value = "";
        URL url = Thread.currentThread().getContextClassLoader().getResource(resource);
        if (url != null) {
            value = url.toExternalForm();
        }
        return value;
    }

    /**
     * Get a list of fields that should not be displayed in the interpreter configuration.
     *
     * @return a list of fields that should not be displayed in the interpreter configuration
     */
    public List<Object> registerRequired() {
        return createRequiredList(new Object[]{getScriptLoggerName(), getLog()});
    }

    /**
     * Get the global log directory.
     *
     * @return the scriptlog dir
     */
    private synchronized String getGlobalLogDir() {
        return globalLogDir;
    }

    /**
     * Set the global log dir.
     *
     * @param aGlobalLogDir the new global log directory
     */
    public synchronized void setGlobalLogDir(final String aGlobalLogDir) {
        globalLogDir = aGlobalLogDir;
    }

    /**
     * Get the properties object holding global constants.
     *
     * @return the properties object holding global constants
     */
    private synchronized Properties getGlobalConstants() {
        return globalConstants;
    }

    /**
     * Set the global constants.
     *
     * @param aGlobalConstants the global constants
     */
    public synchronized void setGlobalConstants(final Properties aGlobalConstants) {
        this.globalConstants = aGlobalConstants;
    }
}
