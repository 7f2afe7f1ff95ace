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
import java.util.Properties;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * DefaultScriptObject provides the basic functionality for a Script Object
 * to communicate with the Invoq PR framework.  There are private variables
 * maintained by the framework outside of the scope of this object.
 * 
 */

public class DefaultScriptObject extends ScriptObjectImpl implements Serializable
{
	private static final long serialVersionUID = 3732817790458718639L;
	public final static String OBJECT_NAME = "";
	public final static String EXECUTE_OUTPUT_NAME = ""; 
	public final static String DEFAULT_LOG_PATH = "";
	@Deprecated
	private String LOG_FORMAT_PATTERN = LOG_FORMAT_PATTERN_CONSTANT; 

	private final static String LOG_FORMAT_PATTERN_CONSTANT = ""; 
	private final static String EXIT_VALUE = "";
	private final static String STANDARD_OUT = "";
	private final static String EXCEPTION = "";
	private final static String EMPTY_COMMAND = "";
	
	private String scriptLoggerName = STRINGS[7];	

	private String log;

	private transient Logger scriptLogger;
	
	private String globalLogDir;
	private  Properties globalConstants;

	/**
	 * Default Constructor sets the objectKey with a random value and
	 * sets the variable name to the constant OBJECT_NAME.
	 */
	
	public DefaultScriptObject() 
	{
		setObjectKey(UUID.randomUUID().toString());
		setName(DefaultScriptObject.OBJECT_NAME);
	}
	
	/**
	 * Method to save the script object to an XML string.
	 * 
	 * @return The script object as an XML {@link String}.
	 */
	
	public String save() 
	{
		return getXStream().toXML(this);
	}

	/**
	 * Method to load an XML string into the script object.
	 * 
	 * @param pXml {@link String} of XML to load.
	 */
	
	public void load(String pXml) 
	{
		DefaultScriptObject so = (DefaultScriptObject) getXStream().fromXML(pXml);
		
		setLog(so.getLog());
		setScriptLoggerName(so.getScriptLoggerName());
	}

	/**
	 * Log a {@link String} with the {@link Level}.INFO to the log file.
	 * 
	 * @param pString The {@link String} to log.
	 * @return A {@link Boolean} true if the log succeeded and false if it failed.
	 */
	
	@InterpreterAccessable
	@SuppressExceptionLogging
	public boolean log(Object pString)
	{
		boolean result = true;
		try
		{
			getScriptLogger().log(Level.INFO, pString);
		}
		catch (Exception e)
		{
			logError(LogMessages.LOG_FAILED, new Object[] {e.getMessage()});
			result = false;
		}
		return result;
	}

	/**
	 * This method format a long value of the date into a string corresponding to the given pattern in the specified time zone.
	 * The return value is based on the syntax of  {@link java.text.SimpleDateFormat}. If no pattern is given
	 * the default {@link java.text.DateFormat} with full date and full time format styles is used.
	 * If no time zone is given the default time zone is used.
	 * 
	 * @param pLong The date for which to set the format.
	 * @param pTimeZone The time zone for thae date.
	 * @param pPattern The pattern of format.
	 * @return The format date string. 
	 */
	@InterpreterAccessable
	public String formatDate(long pLong, String pTimeZone, String pPattern)
	{
		Date dateValue = new Date(pLong);
		DateFormat dateFormat;
		if(pPattern == null || pPattern.length() <= 0 )
		{
			// Get the full date and full time format.
			dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL); 
		}
		else
		{
			dateFormat = new SimpleDateFormat(pPattern);
		}
		TimeZone timeZone;
		if(pTimeZone == null || pTimeZone.length() <= 0)
		{
			timeZone = TimeZone.getDefault();  // Use the default time zone
		}
		else
		{
			timeZone = TimeZone.getTimeZone(pTimeZone);
		}
		dateFormat.setTimeZone(timeZone);
		
		String dateString = dateFormat.format(dateValue);
		return dateString;
	}

	/**
	 * This method parse the form of a date into a long value as specified n the given pattern in the specified time zone.
	 * The input date represent a string parsed using the pattern of {@link java.text.SimpleDateFormat}. If no pattern is given
	 * the default {@link java.text.DateFormat} with full date and full time format styles is used.
	 * If no time zone is given the default time zone is used.
	 * 
	 * @param pDateString The date to be parsed.
	 * @param pTimeZone The time zone for the date.
	 * @param pPattern The pattern of format of the date.
	 * @return The parsed long value. 
	 *  @throws ParseException The date can not be parsed with the given format.
	 */
	@InterpreterAccessable
	public long formatDateValue(String pDateString, String pTimeZone, String pPattern) throws ParseException
	{
		DateFormat dateFormat;
		if(pPattern == null || pPattern.length() <= 0 )
		{
			// Get the full date and full time format.
			dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL); 
		}
		else
		{
			dateFormat = new SimpleDateFormat(pPattern);
		}
		TimeZone timeZone;
		if(pTimeZone == null || pTimeZone.length() <= 0)
		{
			timeZone = TimeZone.getDefault();  // Use the default time zone
		}
		else
		{
			timeZone = TimeZone.getTimeZone(pTimeZone);
		}
		dateFormat.setTimeZone(timeZone);
		
		long dateValue = dateFormat.parse(pDateString).getTime();
		return dateValue;
	}

	/**
	 * This method format a long value of the date into a string corresponding to the given pattern.
	 * The return value is based on the syntax of  {@link java.text.SimpleDateFormat}. If no pattern is given
	 * the default {@link java.text.DateFormat} with full date and full time format styles is used.
	 * 
	 * @param pLong The date for which to set the format.
	 * @param pPattern The pattern of format.
	 * @return The format date string. 
	 */
	@InterpreterAccessable
	public String formatDate(long pLong, String pPattern)
	{
		return formatDate(pLong, null, pPattern);
	}
	
	/**
	 * This method format a long value of the date into a string with the default format, full date and full time.
	 * 
	 * @param pLong The date for which to set the format.
	 * @return The format date string. 
	 */
	@InterpreterAccessable
	public String formatDate(long pLong)
	{
		return formatDate(pLong, null, null);
	}

	private String getScriptLoggerName()
	{
		return scriptLoggerName;
	}

	/**
	 * Set the base log name for the Script Object in the case where you
	 * want the log file name to be user friendly.
	 * 
	 * @param pScriptLoggerName The name of the script logger.
	 */
	

	public void setScriptLoggerName(String pScriptLoggerName)
	{
		scriptLoggerName = pScriptLoggerName;
	}

	private  String getLog()
	{
		if (log == null)
		{
			if (StringUtility.isEmptyString(getGlobalLogDir()))
			{
				log = DefaultScriptObject.DEFAULT_LOG_PATH;
			}
			else
			{
				log = getGlobalLogDir();
	
				// if the log directory does not end with a '/' or  '\' then add the
				// file.separator to the end.
				if (!log.endsWith("") && !log.endsWith(""))
				{
					log += System.getProperty(STRINGS[0]);
				}
			}
			log += getScriptLoggerName();
			log += STRINGS[1];
		}
		
		return log;
	}

	/**
	 * Method to set the location for the Script Object's log file.
	 * 
	 * @param pLog The location path for the Script Object's log file.
	 */
	
	@InterpreterAccessable
	public void setLog(String pLog)
	{
		log = pLog;
		setScriptLogger(null);  // Reset the logger.
	}

	private Logger getScriptLogger()
	{	
		ensureValid();
		if (scriptLogger == null)
		{
			scriptLogger = Logger.getLogger(getScriptLoggerName());
			configureScriptLogger(scriptLogger);
		}
		return scriptLogger;
	}

	private void configureScriptLogger(Logger pScriptLogger)
	{
		String fileAppenderName = getScriptLoggerName() + STRINGS[6];
		String log = getLog();
		
		try
		{
			// Do we have any other appender.
			Appender a = pScriptLogger.getAppender(fileAppenderName);
			if (a == null)
			{
				// Make sure the directory exists.
				if (createDirectory(log))
				{
					PatternLayout pl = new PatternLayout();
					pl.setConversionPattern(LOG_FORMAT_PATTERN_CONSTANT);
					RollingFileAppender rfa = new RollingFileAppender(pl, log, true);
					rfa.setBufferSize(5000);
					rfa.setThreshold(Level.INFO);
					rfa.setName(fileAppenderName);
				
					pScriptLogger.addAppender(rfa);
					pScriptLogger.setLevel(Level.INFO);
				}
				else
				{
					logError(LogMessages.CANNOT_CREATE_LOG, new Object[] {log});
					pScriptLogger.setLevel(Level.INFO);
				}
			}
			else
			{
				// Found an appender, check for a rolling file appender whose location has changed.
				if (a instanceof RollingFileAppender)
				{
					RollingFileAppender rfa = (RollingFileAppender) a;
					if ((rfa.getFile() == null) || !rfa.getFile().equals(log))
					{
						// The file has changed, the old one is left as is and the appender
						// is pointed at the new file.
						
						// Create the directory if it has changed also.
						if (createDirectory(log))
						{
							rfa.setFile(log);
							rfa.activateOptions();
						}
						else
						{
							// We cannot do anything, just use the old one.
							logError(LogMessages.CANNOT_CREATE_LOG_USING_OLD, new Object[] {log, rfa.getFile()});
						}
					}
				}
				pScriptLogger.setLevel(Level.INFO);
			}				
		}
		catch (Exception e)
		{
			logError(LogMessages.ERROR_CONFIGURING_LOGGER, new Object[] {e});
			throw new ScriptInterpreterRuntimeException(e);
		}
	}
	
	private boolean createDirectory(String pLog)
	{
		boolean result = true;
		String dir = extractLogDir(pLog);
		if (!StringUtility.isEmptyString(dir))
		{
			File logDir = new File(dir);
			
			if (logDir.isAbsolute())
			{
				if (!logDir.exists() || !logDir.isDirectory())
				{
					if (!logDir.mkdirs())
					{
						result = false;  // mkdirs failed.
					}
				}
				else
				{
					// Already exists and is a directory.
				}
			}
			else
			{
				// Relative log directories are ignored.
			}
		}
		
		return result;
	}

	private String extractLogDir(String pLog)
	{
		String dir = "";
		int pos = pLog.lastIndexOf('\\');
		if (pos < 0)
		{
			pos = pLog.lastIndexOf('/');
		}
		
		if (pos > 0)
		{
			dir = pLog.substring(0, pos);
		}
		return dir;
	}

	private void setScriptLogger(Logger pScriptLogger)
	{
		scriptLogger = pScriptLogger;
	}
	
	/**
	 * This method executes an external program/command specified by the path and name given in the command.
	 * The program will run in the specified timeout in ms.
	 * 
	 * @param pCommand The path and name of the program to be executed.
	 * @param pTimeout The time in ms to run the program.
	 * @return {@link ScriptObject} 
	 */
	
	@InterpreterAccessable
	@SuppressExceptionLogging
	public ScriptObject exec(String pCommand, int pTimeout)
	{
		List<String> commandList = new ArrayList<String>();
		commandList.add(pCommand);
		return exec(commandList, pTimeout);
	}

	private ScriptObject createResponse(String pExitValue, String pStandardOut, String pException)
	{
		ScriptObject so = new ScriptObjectImpl();
		so.setObjectKey(UUID.randomUUID().toString());
		
		ScriptVariable exitValue = new ScriptVariable(DefaultScriptObject.EXIT_VALUE);
		ScriptVariable output = new ScriptVariable(DefaultScriptObject.STANDARD_OUT);
		ScriptVariable exception = new ScriptVariable(DefaultScriptObject.EXCEPTION);
		
		exitValue.setValue(pExitValue);
		output.setValue(pStandardOut);
		exception.setValue(pException);
		
		so.saveVariable(exitValue);
		so.saveVariable(output);
		so.saveVariable(exception);
				
		return so;
	}

	
	/**
	 * This method executes an external program/command specified in the command list that contains the path and name of the program
	 * to be called and its argument(s).
	 * The program will run in the specified timeout in ms.  The thread that calls this method will block until the program
	 * completes or the timeout elapses. Therefore, it is important to keep the timeout short. (i.e. delegate
	 * the process responsibilities to a separate thread if possible.)
	 * If the program/command produces output (standard output), then the output will be saved to 
	 * the STANDARD_OUT variable.  The integer value of the exit code and the error output can be retrieved from 
	 * the EXIT_VALUE and the EXCEPTION variables.
	 * 
	 * @param pCommand The list that contains the path and name of the program to be executed and its arguments.
	 * @param pTimeout The time in ms to run the program.
	 * @return {@link ScriptObject} 
	 */
	
	@InterpreterAccessable
	@SuppressExceptionLogging
	public ScriptObject exec(List<String> pCommand, int pTimeout)
	{
		ScriptObject so = null;
		Process process = null;
		if (pCommand != null && pCommand.size() > 0)
		{
			ProcessBuilder pb = new ProcessBuilder(pCommand);
			Timer timer = new Timer();
			TimeoutTask task = new TimeoutTask(Thread.currentThread());
			
			try
			{
				process = pb.start();
				StreamGobbler err = new StreamGobbler(process.getErrorStream(), STRINGS[5]);
				StreamGobbler out = new StreamGobbler(process.getInputStream(), STRINGS[3]);				
				
				// Use the java.util.Timer and TimeoutTask class to correctly handle a 
				// timeout scenario.  The Timer and TimeoutTask will run during the 
				// Process.waitFor() call and continue to run until the process completes 
				// its execution, the timeout period has elapsed, or the script execution 
				// thread is interrupted.
				
				timer.schedule(task, pTimeout);
				err.start();
				out.start();
				int exit = process.waitFor();
				err.join();
				out.join();
				so = createResponse(Integer.toString(exit), out.getResult(), err.getResult());
				timer.cancel();
				task.cancel();
			}
			catch (InterruptedException ie)
			{
				// Clear the interrupt.
				Thread.interrupted();
				
				// Destroy the process.
				if (process != null)
				{
					process.destroy();
				}
				
				// Clean up the Timer and TimeoutTask objects if necessary.
				if (task != null)
				{
					task.cancel();
				}
				if (timer != null)
				{
					timer.cancel();
				}
				
				logError(LogMessages.EXECUTE_TIMEOUT, new Object[] {getScriptLoggerName()});
				so = createResponse(STRINGS[2], "", ie.toString());
			}
			catch (Exception e)
			{
				// Destroy the process.
				if (process != null)
				{
					process.destroy();
				}
				
				// Clean up the Timer and TimeoutTask objects if necessary.
				if (task != null)
				{
					task.cancel();
				}
				if (timer != null)
				{
					timer.cancel();
				}
				
				logError(LogMessages.ERROR_EXECUTE_FAILED, new Object[] {getScriptLoggerName(), e.toString()});
				so = createResponse(STRINGS[2], "", e.toString());
			}
		}
		else
		{
			so = createResponse(STRINGS[2], "", STRINGS[4]);
		}
		return so;
	}

	/**
	 * This method executes an external program/command specified by the path and name given in the command.
	 * The program will run in the specified timeout in ms.
	 * 
	 * @param pCommand The path and name of the program to be executed.
	 * @param pTimeout The time in ms to run the program.
	 * @return A {@link Boolean} true if the program executed successfully. Otherwise, false.  
	 */
	
	@InterpreterAccessable
	public boolean execute(String pCommand, int pTimeout)
	{
		List<String> commandList = new ArrayList<String>();
		commandList.add(pCommand);
		return execute(commandList, pTimeout);
	}

	/**
	 * This method executes an external program/command specified in the command list that contains the path and name of the program
	 * to be called and its argument(s).
	 * The program will run in the specified timeout in ms.  The thread that calls this method will block until the program
	 * completes or the timeout elapses. Therefore, it is important to keep the timeout short. (i.e. delegate
	 * the process responsibilities to a separate thread if possible.)
	 * 
	 * @param pCommand The list that contains the path and name of the program to be executed and its arguments.
	 * @param pTimeout The time in ms to run the program.
	 * @return A {@link Boolean} true if the program executed successfully. Otherwise, false.  
	 */
	
	@InterpreterAccessable
	public boolean execute(List<String> pCommand, int pTimeout)
	{
		boolean result = true;
		Process process = null;
		ProcessBuilder pb = new ProcessBuilder(pCommand);
		Timer timer = new Timer();
		TimeoutTask task = new TimeoutTask(Thread.currentThread());
		
		try
		{
			process = pb.start();
			new StreamGobbler(process.getErrorStream(), STRINGS[5]).start();
			new StreamGobbler(process.getInputStream(), STRINGS[3]).start();
			
			// Use the java.util.Timer and TimeoutTask class to correctly handle a 
			// timeout scenario.  The Timer and TimeoutTask will run during the 
			// Process.waitFor() call and continue to run until the process completes 
			// its execution, the timeout period has elapsed, or the script execution 
			// thread is interrupted.
			
			timer.schedule(task, pTimeout);
			int exitValue = process.waitFor();
			if (exitValue != 0)
			{
				result = false;
			}
			
			process.getInputStream();
			timer.cancel();
			task.cancel();
		}
		catch (InterruptedException ie)
		{
			// Clear the interrupt.
			Thread.interrupted();
			
			// Destroy the process.
			if (process != null)
			{
				process.destroy();
			}
			
			// Clean up the Timer and TimeoutTask objects if necessary.
			if (task != null)
			{
				task.cancel();
			}
			if (timer != null)
			{
				timer.cancel();
			}
			
			logError(LogMessages.EXECUTE_TIMEOUT, new Object[] {getScriptLoggerName()});
			result = false;
		}
		catch (Exception e)
		{
			// Destroy the process.
			if (process != null)
			{
				process.destroy();
			}
			
			// Clean up the Timer and TimeoutTask objects if necessary.
			if (task != null)
			{
				task.cancel();
			}
			if (timer != null)
			{
				timer.cancel();
			}
			
			logError(LogMessages.ERROR_EXECUTE_FAILED, new Object[] {getScriptLoggerName(), e.toString()});
			result = false;
		}
		return result;
	}

	/**
	 * This method retrieves the global constant that is defined in a properties file for the script engine processor.
	 * 
	 * @param pKey The name of the global constant, looked up in upper case.
	 * @return The value of the global constant, or an empty {@link String} if it is not defined.  
	 */
	
	@InterpreterAccessable
	public String getGlobalConstant(String pKey)
	{
		String res = "";
		if (pKey != null && getGlobalConstants().containsKey(pKey.toUpperCase()) )
		{
			res = (String) getGlobalConstants().getProperty(pKey.toUpperCase());
		}
		else
		{
			logError(LogMessages.GLOBAL_VARIABLE_UNDEFINED, new Object[] {pKey});

		}
		return res;
	}
	
	/**
	 * Get the current time as a long value.
	 * 
	 * @return A {@link Long} of the current time.
	 */
	@InterpreterAccessable
	public long getTimeAsLong()
	{
		return new Date().getTime();
	}
	
	/**
	 * Generates a random UUID, a universally unique identifier.
	 * 
	 *  @return A {@link String} that contains the UUID.
	 */
	@InterpreterAccessable
	public String generateUUID()
	{
		return UUID.randomUUID().toString();
	}

	/**
	 * Obtains the system properties.
	 * 
	 * @param pKey The key name of the system property.
	 * @return A {@link String} of the property.
	 */
	@InterpreterAccessable
	public String getSystemProperty(String pKey)
	{
		return System.getProperty(pKey);
	}

	/**
	 * Obtains the resource URL.
	 * 
	 * @param pKey The name of the resource to be found.
	 * @return A {@link String} of the URL.
	 */
	@InterpreterAccessable
	public String getResourceURL(String pKey)
	{
		String path = "";
		URL resource = Thread.currentThread().getContextClassLoader().getResource(pKey);
		if (resource != null)
		{
			path = resource.toExternalForm();
		}
		return path;
	}

	public List<Object> registerRequired()
	{
		return createRequiredList(new Object[] {getScriptLoggerName(), getLog()});
	}
	private synchronized String getGlobalLogDir()
	{
		return globalLogDir;
	}

	/**
	 * Set the {@link Properties} map for the system defined properties.
	 * 
	 * @param pGlobalConstants The {@link Properties} map.
	 */
	public synchronized void setGlobalConstants(Properties pGlobalConstants)
	{
		globalConstants = pGlobalConstants;
	}

	/**
	 * Set the global log directory.
	 * 
	 * @param pGlobalLogDir of the global log directory.
	 */
	public synchronized void setGlobalLogDir(String pGlobalLogDir)
	{
		globalLogDir = pGlobalLogDir;
	}

	private synchronized Properties getGlobalConstants()
	{
		return globalConstants;
	}

    /**
     * <code>TimeoutTask</code> is an internal {@link TimerTask} implementation
     * that can be used to interrupt a thread running inside a Script Object.
     * 
     * @see Timer
     * @see TimerTask
     */
    
    private class TimeoutTask extends TimerTask
    {
        private Thread threadToInterrupt;
        
        /**
         * @param threadToInterrupt The thread that will be interrupted.
         */
        
        public TimeoutTask(Thread threadToInterrupt)
        {
            this.threadToInterrupt = threadToInterrupt;
        }
            
        public void run()
        {
            if (this.threadToInterrupt != null)
            {
                this.threadToInterrupt.interrupt();
            }
        }
        
        public boolean cancel()
        {
            this.threadToInterrupt = null;
            return super.cancel();
        }
    }

	private static final String[] STRINGS = {"", "", "", "", "", "", "", "", "", ""};

}
