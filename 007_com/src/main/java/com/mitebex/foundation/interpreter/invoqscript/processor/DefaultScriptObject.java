package com.mitebex.foundation.interpreter.invoqscript.processor;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.InterpreterAccessable;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObjectImpl;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.ScriptInterpreterRuntimeException;
import com.mitebex.foundation.log.SuppressExceptionLogging;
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
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

public class DefaultScriptObject extends ScriptObjectImpl implements Serializable {
	private static final long	serialVersionUID	= 3732817790458718639L;
	private final static String EXIT_VALUE = "";
	private final static String EXCEPTION = "";
	private final static String STANDARD_OUT = "";
	
	private final static String EMPTY_COMMAND = "";

	public static final String	OBJECT_NAME			= "";
	public static final String	EXECUTE_OUTPUT_NAME	= "";
	public static final String	DEFAULT_LOG_PATH	= "";
	
    private final String LOG_FORMAT_PATTERN = "";

	private String					scriptLoggerName	= "";
	private transient Logger		scriptLogger;
	
	private String log;
	private String globalLogDir;

	/**
	 * Default constructor.
	 */
	public DefaultScriptObject () {
		super();
		this.setObjectKey(UUID.randomUUID().toString());
		this.setName(OBJECT_NAME);
	}
	
	/**
	 * @see com.mitebex.foundation.interpreter.invoqscript.ScriptObject#save
	 */
	@Override
	public String save() {
		return this.getXStream().toXML(this);
	}
	
	/**
	 * @see com.mitebex.foundation.interpreter.invoqscript.ScriptObject#load
	 */
	@Override
	public void load(String data) {
		DefaultScriptObject loaded = (DefaultScriptObject)this.getXStream().fromXML(data);
		this.setLog(loaded.getLog());
		this.setScriptLoggerName(loaded.getScriptLoggerName());
	
	}
	/**
	 * Used to log events from within an invoqscript block into a
	 * log file.
	 * @param message
	 */
	@InterpreterAccessable
	@SuppressExceptionLogging
	public boolean log(Object message) {
		boolean success = true;
		try {
			this.getScriptLogger().log(Level.INFO, message);
		} catch (Exception e) {
			this.logError(LogMessages.LOG_FAILED, new Object[]{e.getMessage()});
			success = false;
		}
		return success;
	}
	
	/**
	 * Formats the date according to the given parameters.
	 * 
	 * @param date
	 * 				Long that represents the milliseconds since the epoch
	 * @param timeZone
	 * 				The timezone that the date will be represented in
	 * @param dateFormatPattern
	 * 				The pattern of the date format to be used
	 * 
	 * @return		Returns the date in formatted form
	 */
	@InterpreterAccessable
	public String formatDate(long date,String timeZone,String dateFormatPattern) {
		Date convertedDate = new Date(date);
		DateFormat df;
		if(dateFormatPattern != null && dateFormatPattern.length() > 0) {
			df = new SimpleDateFormat(dateFormatPattern);
		} else {
			df = DateFormat.getDateTimeInstance(DateFormat.FULL,
					DateFormat.FULL);
		}
		TimeZone tzone;
		if( timeZone != null && timeZone.length() > 0) {
			tzone = TimeZone.getTimeZone(timeZone);
		} else {
			tzone = TimeZone.getDefault();
		}
		df.setTimeZone(tzone);
		return df.format(convertedDate);
	}
	
	/**
	 * 
	 * @param date
	 * 					The date to convert in string format to a date value
	 * @param timeZone
	 * 					The time zone in which to interpret the date
	 * @param dateFormatPattern
	 * 					The pattern of the date format of the string date
	 * @return			The long value of the date.
	 * @throws ParseException
	 * 					Throws if the date does not match the given pattern.
	 */
	@InterpreterAccessable
	public long formatDateValue(String date,String timeZone,String dateFormatPattern) throws ParseException {
		DateFormat df;
		if(dateFormatPattern != null && dateFormatPattern.length() > 0) {
			df = new SimpleDateFormat(dateFormatPattern);
		} else {
			df = DateFormat.getDateTimeInstance(DateFormat.FULL,
					DateFormat.FULL);
		}
		
		TimeZone tzone;
		if( timeZone != null && timeZone.length() > 0) {
			tzone = TimeZone.getTimeZone(timeZone);
		} else {
			tzone = TimeZone.getDefault();
		}
		df.setTimeZone(tzone);
		return df.parse(date).getTime();
	}
	
	/**
	 * Formats the date according to the given parameters.
	 * 
	 * @param date
	 * 				Long that represents the milliseconds since the epoch
	 * @param timeZone
	 * 				The timezone that the date will be represented in
	 * 
	 * @return		Returns the date in a formatted form
	 */
	@InterpreterAccessable
	public String formatDate(long date,String timeZone) {
		return formatDate(date,timeZone,null);
	}
	
	/**
	 * Formats the date according to the given parameters.
	 * Uses the default time zone.
	 * @param date
	 * 				Long that represents the milliseconds since the epoch
	 * 
	 * @return		Returns the date in a formatted form
	 */
	@InterpreterAccessable
	public String formatDate(long date) {
		return formatDate(date,null,null);
	}

	private String getScriptLoggerName() {
		return this.scriptLoggerName;
	}

	public void setScriptLoggerName(String scriptLoggerName) {
		this.scriptLoggerName = scriptLoggerName;
	}

	private String getLog() {
		if (this.log == null) {
			// Are we trying to create a log file path?
			if (StringUtility.isEmptyString(this.getGlobalLogDir())) {
				// No, just use the default logging location
				this.log = DEFAULT_LOG_PATH;
			} else {
				// Yes we are, so use the root path part
				this.log = this.getGlobalLogDir();
				if (this.log.endsWith("") || this.log.endsWith("")) {
					// Path already ends with a directory separator
				} else {
					// We need to tack one on.
					this.log += System.getProperty("");
				}
			}
			
			// Tack on log name
			this.log += this.getScriptLoggerName();
			
			// Tack on the extension
			this.log += ""; 
		}
		return this.log;
	}

	@InterpreterAccessable
	public void setLog(String log) {
		this.log = log;
		this.setScriptLogger(null); // invalidate the current logger
	}

	
	/**
	 * Gets the script logger, creating it if it doesn't exist.
	 * 
	 * @return the script logger
	 */
	private Logger getScriptLogger() {
		this.ensureValid();
		if (this.scriptLogger == null) {
			this.scriptLogger = Logger.getLogger(this.getScriptLoggerName());
			this.configureScriptLogger(this.scriptLogger);
		}

		return this.scriptLogger;
	}

	/**
	 * Configure the script logger if needed
	 * 
	 * @param logger
	 */
	private void configureScriptLogger(Logger logger) {
		String appenderName = this.getScriptLoggerName() + "";
		String fileName = this.getLog();
		try {
			Appender appender = logger.getAppender(appenderName);
			if (appender == null) {
				if (this.createDirectory(fileName)) {
					PatternLayout loggingPattern = new PatternLayout();
					loggingPattern.setConversionPattern(this.LOG_FORMAT_PATTERN);
					RollingFileAppender fileAppender = new RollingFileAppender(loggingPattern, fileName, true);
					fileAppender.setBufferSize(5000);
					fileAppender.setThreshold(Level.INFO);
					fileAppender.setName(appenderName);
					logger.addAppender(fileAppender);
					logger.setLevel(Level.INFO);
				} else {
					// No folder or file was created, report it
					this.logError(LogMessages.CANNOT_CREATE_LOG, 
							new Object[]{fileName});
					// Set the default logging level
					logger.setLevel(Level.INFO);
				}
			} else {
				if (appender instanceof RollingFileAppender) {
					RollingFileAppender rf = (RollingFileAppender)appender;
					if (rf.getFile() != null && rf.getFile().equals(fileName)) {
						// We're set to the right path, nothing to do
					} else {
						// May need to change the file
						if (this.createDirectory(fileName)) {
							rf.setFile(fileName);
							// Ensure it gets switched over
							rf.activateOptions();
						} else {
							// No directory or file was created
							this.logError(LogMessages.CANNOT_CREATE_LOG_USING_OLD, 
									new Object[]{fileName, rf.getFile()});
						}
					}
				}
				// Set the default logging level
				logger.setLevel(Level.INFO);
			}
		} catch (Exception ex) {
			this.logError(LogMessages.ERROR_CONFIGURING_LOGGER, 
					new Object[]{ex});
			throw new ScriptInterpreterRuntimeException(ex);
		}
	}
	
	private boolean createDirectory(String fileName) {
		String directory = this.extractLogDir(fileName);
		
		if (!StringUtility.isEmptyString(directory)) {
			File dirFile = new File(directory);
			if (dirFile.isAbsolute()) {
				if (dirFile.exists() && dirFile.isDirectory()) {
					// Good, we have a path
				} else {
					// try to create it
					if (!dirFile.mkdirs()) {
						// Cannot create the folders
						return false;
					}
				}
			} else {
				// It's relative so we can't be sure it will exist or not
				return true;
			}
		}
		
		return true;
	}
	
	private String extractLogDir(String path) {
		// The log file has probably been set.  Its likely to be a
		// fully qualified path based on the environment (eg: c:\temp\blah.log
		// or something like that).  So we have to extract the base directory so
		// we ensure the path exists.
		String directory = "";
		int pivot = path.lastIndexOf('\\');
		if (pivot < 0) {
			// We didn't find a \, so may be a *nix path
			pivot = path.lastIndexOf('/');
		}
		if (pivot > 0) {
			directory = path.substring(0, pivot);
		}
		
		return directory;
	}
	
	private void setScriptLogger(Logger scriptLogger) {
		this.scriptLogger = scriptLogger;
	}
	
	/**
	 * Executes the given command.
	 * 
	 * @param commands this string command is used as the single
	 * 			element of a <code>String</code> <code>List</code>.
	 * @param timeout this value is the time in milliseconds to wait for
	 * 			the command to execute.
     * 
     * @return a script object with the following variables
     * <ul>
     *  <li>the exit value returned by the external task process
     *  	after completion, or a failure marker.</li>
     *  <li>the generated output from the external process.</li>
     *  <li>the error output of the external process, or the string
     *  	representation of the exception if the execution failed.</li>
     * </ul>
	 * 
	 */
	@InterpreterAccessable
	@SuppressExceptionLogging
	public ScriptObject exec(String commands, int timeout) {
		List<String> commandList = new ArrayList<String>();
		commandList.add(commands);
		return this.exec(commandList, timeout);
	}
	
	private ScriptObject createResponse (String exitValue, String standardOut, String exception){
		ScriptObject obj = new ScriptObjectImpl();
		obj.setObjectKey(UUID.randomUUID().toString());
		ScriptVariable exitVariable = new ScriptVariable(EXIT_VALUE);
		ScriptVariable stdOutVariable = new ScriptVariable(STANDARD_OUT);
		ScriptVariable exceptionVariable = new ScriptVariable(EXCEPTION);
		exitVariable.setValue(exitValue);
		stdOutVariable.setValue(standardOut);
		exceptionVariable.setValue(exception);
		obj.saveVariable(exitVariable);
		obj.saveVariable(stdOutVariable);
		obj.saveVariable(exceptionVariable);
		return obj;
	}

	/**
	 * Executes the given command.
	 * 
	 * @param commands this <code>List</code> is placed in the order
	 * 			it is to be processed in.
	 * @param timeout this value is the time in milliseconds to wait for
	 * 			the command to execute.
     * 
     * @return a script object with the following variables
     * <ul>
     *  <li>the exit value returned by the external task process
     *  	after completion, or a failure marker.</li>
     *  <li>the generated output from the external process.</li>
     *  <li>the error output of the external process, or the string
     *  	representation of the exception if the execution failed.</li>
     * </ul>
	 * 
	 */
	@InterpreterAccessable
	@SuppressExceptionLogging
	public ScriptObject exec(List<String> commands, int timeout) {
		ScriptObject result = null;
		int exitValue = 0;
		Process child = null;
		
		if(commands != null && commands.size() > 0) {
		
			ProcessBuilder builder = new ProcessBuilder(commands);
			Timer timer = new Timer();
			TimeoutTask	task = new TimeoutTask(Thread.currentThread());
			try {
				child = builder.start();
				StreamGobbler errorStream =
					new StreamGobbler(child.getErrorStream(), "");
				StreamGobbler outputStream =
					new StreamGobbler(child.getInputStream(), "");
				// Assign a timer to kill the child if it doesn't finish
				timer.schedule(task, timeout);
				errorStream.start();
				outputStream.start();
				// Block until the child completes
				exitValue = child.waitFor();
				errorStream.join();
				outputStream.join();
				result = createResponse(Integer.toString(exitValue), 
						outputStream.getResult(), errorStream.getResult());
				timer.cancel();
				task.cancel();	// didn't time out
			} catch (InterruptedException ex) {
				Thread.interrupted();
				if (child != null) { child.destroy(); }
				if (task != null) { task.cancel(); }
				if (timer != null) { timer.cancel(); }
				this.logError(LogMessages.EXECUTE_TIMEOUT, new Object[]{this.getScriptLoggerName()});
				result = createResponse("", "", ex.toString());
			} catch (Exception ex) {
				if (child != null) { child.destroy(); }
				if (task != null) { task.cancel(); }
				if (timer != null) { timer.cancel(); }
				this.logError(LogMessages.ERROR_EXECUTE_FAILED, new Object[]{this.getScriptLoggerName(), ex.toString()});
				result = createResponse("","",ex.toString());
			}
		} else {
			result = createResponse("", "", "");
		}
		
		return result;
	}

	
	/**
	 * Executes the given command.
	 * 
	 * @param commands this string command is used as the single
	 * 			element of a <code>String</code> <code>List</code>.
	 * @param timeout this value is the time in milliseconds to wait for
	 * 			the command to execute.
	 * 
	 * @return true if successful, otherwise false.
	 */
	@InterpreterAccessable
	public boolean execute (String commands, int timeout) {
		List<String> listedCommands = new ArrayList<String>();
		listedCommands.add(commands);
		return this.execute(listedCommands, timeout);
	}

	/**
	 * Executes the given command.
	 * @param commands this <code>List</code> is placed in the order it is
	 * 			to be processed in.
	 * @param timeout this value is the time in milliseconds to wait for
	 * 			the command to execute.
     *
     * @return true if successful, otherwise false.
	 */
	@InterpreterAccessable
	public boolean execute (List<String> commands, int timeout) {
		boolean success = true;
		int exitValue = 0;
		Process child = null;
		ProcessBuilder builder = new ProcessBuilder(commands);
		Timer timer = new Timer();
		TimeoutTask	task = new TimeoutTask(Thread.currentThread());
		try {
			child = builder.start();
			new StreamGobbler(child.getErrorStream(), "").start();
			new StreamGobbler(child.getInputStream(), "").start();

			// Assign a timer to kill the child if it doesn't finish
			timer.schedule(task, timeout);
			// Block until the child completes
			exitValue = child.waitFor();
			if (exitValue != 0) {
				success = false;
			}
			child.getInputStream();
			timer.cancel();
			task.cancel();	// didn't time out
		} catch (InterruptedException ex) {
			Thread.interrupted();
			if (child != null) { child.destroy(); }
			if (timer != null) { timer.cancel(); }
			this.logError(LogMessages.EXECUTE_TIMEOUT, new Object[]{this.getScriptLoggerName()});
			success = false;
		} catch (Exception ex) {
			if (child != null) { child.destroy(); }
			if (task != null) { task.cancel(); }
			if (timer != null) { timer.cancel(); }
			this.logError(LogMessages.ERROR_EXECUTE_FAILED, new Object[]{this.getScriptLoggerName(), ex.toString()});
			success = false;
		}
		
		return success;
	}

	/**
	 * @return current system time in milliseconds
	 */
	@InterpreterAccessable
	public long getTimeAsLong() {
		return (new Date()).getTime();
	}

	/**
	 * @return a unique id
	 */
	@InterpreterAccessable
	public String generateUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * @param key
	 * @return the property value associated with the given <code>key</code>
	 * 			or <code>null</code> if <code>key</code> is not found.
	 */
	@InterpreterAccessable
	public String getSystemProperty(String key) {
		return System.getProperty(key);
	}
	
	/**
	 * Calls the contextual Thread's classloader to find
	 * a resource by the given name.  If it is found, 
	 * it responds with the resource's URL information.
	 * @param path
	 * 			The name of the resource to look for.
	 * @return	Response with the url string, or if not 
	 * 			found an empty string.
	 */
	@InterpreterAccessable
	public String getResourceURL(String path) {
		String stringURL = "";
		ClassLoader classLoader = 
			Thread.currentThread().getContextClassLoader();
		URL url = classLoader.getResource(path);
		if(url != null) {
			stringURL = url.toExternalForm();
		}
		
		return stringURL;
	}


	public List<Object> registerRequired() {
		return this.createRequiredList(new Object[]{this.getScriptLoggerName(), this.getLog()});
	}

	private synchronized String getGlobalLogDir() {
		return this.globalLogDir;
	}

	/**
	 * Used to override the location of log files through a global
	 * directory setting.
	 * @param globalLogDir
	 */
	public synchronized void setGlobalLogDir(String globalLogDir) {
		this.globalLogDir = globalLogDir;
	}

	/**
	 * Used to interrupt a thread if it does not complete before the given 
	 * timeout period.
	 */
	class TimeoutTask extends TimerTask {

		Thread	thread;
		
		TimeoutTask(Thread thread) {
			super();
			this.thread = thread;
		}
		
		/**
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			this.cancel();
			this.thread.interrupt();
		}

	}

}
