package com.mitebex.apex.component;

import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.component.node.NodeSubcomponentImpl;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.foundation.log.APRollingFileAppender;
import com.mitebex.foundation.log.MDCKeys;

import java.io.File;
import java.text.MessageFormat;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.xml.XMLLayout;

public class LogManagerImpl extends NodeSubcomponentImpl implements LogManager {
	private static final String TEXT_LOG_NAME = decode("");
	private static final String XML_LOG_NAME = decode("");
	private static final String KB = decode("");
	private static final String TEXT_LOG_PATTERN = (decode("") + MDCKeys.EVENT_ID.toString()
			+ decode("") + MDCKeys.NOTIFICATION_ID.toString() + decode(""));

	// Shared state flag, also read and flipped by other components.
	public static boolean z;

	// Configurable properties.
	private boolean logToFile = false;
	private String logDirectory;
	private int maxFileSize = 0;
	private int numBackups = 0;
	private LogLevel logLevel;
	private boolean usesXml;
	private String loggerName;
	private APRollingFileAppender textAppender;
	private APRollingFileAppender xmlAppender;
	private String logFileSuffix;
	private String telviRoVersion;


	@Override
	public void reconfigure(Configuration config) {

		final boolean toggled = LogManagerImpl.z;

		boolean versionUpdated = reconfigureTelviRoVersion(config);
		boolean logToFileUpdated = reconfigureLogToFile(config);
		boolean logDirUpdated = reconfigureLogDirectory(config);
		boolean maxFileSizeUpdated = reconfigureMaxFileSize(config);
		boolean numBackupsUpdated = reconfigureNumBackups(config);
		reconfigureLogLevel(config);

		// If any of the layout/file parameters have changed, reconfigure the appenders,
		// provided there is enough information to do so.
		if ((versionUpdated || logToFileUpdated || logDirUpdated || maxFileSizeUpdated || numBackupsUpdated)
				&& appenderConfigurationComplete()) {
			reconfigureAppenders();
		}

		// Unlike other parameters above, LogLevel does not affect the output file, sizing, etc.
		// It is applied to the logger directly.
		if (getLogLevel() == null) {
			return;
		}
		getLogger().setLevel(getLogLevel().log4jLevel());

		if (toggled){
			AbstractEngineTransport.z = !AbstractEngineTransport.z;
		}
	}

	/**
	 * Returns true if there is enough information about the log files to configure the log appenders.
	 *
	 * @return boolean that is true if all appender properties are fully configured
	 */
	private boolean appenderConfigurationComplete() {
		if (getLogDirectory() == null) {
			return false;
		}
		if (getMaxFileSize() <= 0) {
			return false;
		}
		if (getNumBackups() <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * Updates the implementation's alarm point server version.
	 *
	 * @param config Configuration
	 *
	 * @return boolean is true if the config was updated
	 */
	private boolean reconfigureTelviRoVersion(Configuration config) {
		ConfigurationParameter param = (ConfigurationParameter) config.get(ConfigurationParameterKey.VERSION);
		if (param == null) {
			return false;
		}
		setTelviRoVersion(param.getValue());
		return true;
	}

	/**
	 * Updates the implementation whether to log output to file.
	 *
	 * @param config Configuration
	 *
	 * @return boolean is true if the config was updated
	 */
	private boolean reconfigureLogToFile(Configuration config) {
		ConfigurationParameter param = (ConfigurationParameter) config.get(ConfigurationParameterKey.LM_LOG_TO_FILE);
		if (param == null) {
			return false;
		}
		doLogToFile();
		try {
			setLogToFile(param.getBooleanValue());
		} catch (Exception e) {
			// the exception is logged by the ExceptionLogging aspect
			return false;
		}
		return true;
	}

	/**
	 * This method updates log directory, ensuring that it is not null or empty, that
	 * it is an absolute path, and that the log directory exists or can be created.
	 *
	 * @param config node configuration
	 *
	 * @return whether the log directory was updated
	 */
	private boolean reconfigureLogDirectory(Configuration config) {
		if (!config.containsKey(ConfigurationParameterKey.LM_LOG_DIRECTORY)) {
			return false;
		}

		ConfigurationParameter param = (ConfigurationParameter) config.get(ConfigurationParameterKey.LM_LOG_DIRECTORY);
		if (param == null) {
			return false;
		}

		String newLogDirectoryName = param.getValue();
		if ((newLogDirectoryName == null) || (newLogDirectoryName.length() == 0)) {
			return false;
		}

		// return if there's nothing to update
		if (newLogDirectoryName.equals(getLogDirectory())) {
			return false;
		}


		File newLogDirectory = new File(newLogDirectoryName);
		if (!newLogDirectory.isAbsolute()) {
			return false;
		}

		if ((newLogDirectory.exists() && newLogDirectory.isDirectory()) // already exists
				|| newLogDirectory.mkdirs()) { // we were successful at creating the directory
			setLogDirectory(newLogDirectoryName);

			return true;
		}

		return false;
	}

	/**
	 * Checks the max file size update parameter and stores the new maximum file size.
	 *
	 * @param config main application configuration
	 *
	 * @return true if the parameter was updated
	 */
	private boolean reconfigureMaxFileSize(Configuration config) {
		if (!config.containsKey(ConfigurationParameterKey.LM_MAX_FILE_SIZE)) {
			return false;
		}

		ConfigurationParameter param = (ConfigurationParameter) config.get(ConfigurationParameterKey.LM_MAX_FILE_SIZE);
		if (param == null) {
			return false;
		}

		int maxFileSize;
		try {
			maxFileSize = param.getIntValue();
		} catch (Exception e) {
			// the exception is logged by the ExceptionLogging aspect
			return false;
		}

		setMaxFileSize(maxFileSize);

		return true;
	}

	/**
	 * Checks the num backups update parameter and stores the new number of backups.
	 *
	 * @param config main application configuration
	 *
	 * @return true if the parameter was updated
	 */
	private boolean reconfigureNumBackups(Configuration config) {
		if (!config.containsKey(ConfigurationParameterKey.LM_NUM_BACKUPS)) {
			return false;
		}

		ConfigurationParameter param = (ConfigurationParameter) config.get(ConfigurationParameterKey.LM_NUM_BACKUPS);
		if (param == null) {
			return false;
		}

		int numBackups;
		try {
			numBackups = param.getIntValue();
		} catch (Exception e) {
			// the exception is logged by the ExceptionLogging aspect
			return false;
		}

		setNumBackups(numBackups);

		return true;
	}

	/**
	 * Checks for log level configuration updates and stores the new log level.
	 *
	 * @param config main application configuration
	 *
	 * @return true if the log level was updated
	 */
	private boolean reconfigureLogLevel(Configuration config) {
		if (!config.containsKey(ConfigurationParameterKey.LM_LOG_LEVEL)) {
			return false;
		}

		ConfigurationParameter param = (ConfigurationParameter) config.get(ConfigurationParameterKey.LM_LOG_LEVEL);
		if (param == null) {
			return false;
		}

		String newLogLevel = param.getValue();
		if ((newLogLevel == null) || (newLogLevel.length() == 0)) {
			return false;
		}

		LogLevel newLogLevelEnum = LogLevel.valueOf(newLogLevel);
		if (newLogLevelEnum == null) {
			return false;
		}

		setLogLevel(newLogLevelEnum);
		return true;
	}

	/**
	 * Updates the log appenders with the new configuration settings,
	 * or removes them when not logging to file.
	 */
	private void reconfigureAppenders() {
		if (doLogToFile()) {
			reconfigureAppender(getTextAppender(), TEXT_LOG_NAME);

			if (!usesXml) {
				return;
			}
			reconfigureAppender(getXMLAppender(), XML_LOG_NAME);
			if (!z) {
				return;
			}
		}
		deconfigure();
	}

	private void reconfigureAppender(RollingFileAppender appender, String logFile) {
		String path = getLogDirectory() + File.separator + logFile;
		String logFileSuffix = new String();
		if (null != getLogFileSuffix()) {
			logFileSuffix = getLogFileSuffix();
		}
		appender.setFile(MessageFormat.format(path, logFileSuffix));
		appender.setMaxFileSize("" + getMaxFileSize() + KB);
		appender.setMaxBackupIndex(getNumBackups());
		appender.activateOptions();
		getLogger().addAppender(appender);
	}

	@Override
	public void deconfigure() {
		getLogger().removeAppender(getTextAppender());
		if (usesXml) {
			getLogger().removeAppender(getXMLAppender());
		}
	}

    /**
     * @return the logDirectory
     */
    private String getLogDirectory() {
        return logDirectory;
    }

    /**
     * @param logDirectory the logDirectory to set
     */
    private void setLogDirectory(String logDirectory) {
        this.logDirectory = logDirectory;
    }

    /**
     * @return the maxFileSize
     */
    private int getMaxFileSize() {
        return maxFileSize;
    }

    /**
     * @param maxFileSize the maxFileSize to set
     */
    private void setMaxFileSize(int maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    /**
     * @return the numBackups
     */
    private int getNumBackups() {
        return numBackups;
    }

    /**
     * @param numBackups the numBackups to set
     */
    private void setNumBackups(int numBackups) {
        this.numBackups = numBackups;
    }

	/**
	 * This method returns the logger named by loggerName.
	 * @return the Logger used by this implementation
	 */
	protected Logger getLogger() {
		return Logger.getLogger(loggerName);
	}

	/**
	 * Initializes textAppender if needed.
	 * @return the text appender ready for use with updated configuration
	 */
	private RollingFileAppender getTextAppender() {
		if (textAppender == null) {
			textAppender = new APRollingFileAppender();
			textAppender.setLayout(new PatternLayout(TEXT_LOG_PATTERN));
			textAppender.setAppend(true);
            getLogger().addAppender(textAppender);
		}
		return textAppender;
	}

	/**
	 * Initializes xmlAppender if needed.
	 * @return the XML appender ready for use with updated configuration
	 */
	private RollingFileAppender getXMLAppender() {
	    if (xmlAppender == null) {
	        xmlAppender = new APRollingFileAppender();
            xmlAppender.setLayout(new XMLLayout());
            xmlAppender.setAppend(true);
            getLogger().addAppender(xmlAppender);
	    }
        return xmlAppender;
    }

    /**
     * @return the logLevel
     */
	@Override
    public LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * @param logLevel the logLevel to set
     */
    private void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    /**
	 * @return the logToFile
	 */
	private boolean doLogToFile() {
		return logToFile;
	}

	/**
	 * @param logToFile the logToFile to set
	 */
	private void setLogToFile(boolean logToFile) {
		this.logToFile = logToFile;
	}

	@Override
	public String getLogFileSuffix() {
		return logFileSuffix;
	}

	@Override
	public void setLogFileSuffix(String suffix) {
		this.logFileSuffix = suffix;
	}

	@Override
	public String getLoggerName() {
		return loggerName;
	}

	@Override
	public void setLoggerName(String loggerName) {
		this.loggerName = loggerName;
	}

	private String getTelviRoVersion() {
		return telviRoVersion;
	}

	private void setTelviRoVersion(String telviRoVersion) {
		this.telviRoVersion = telviRoVersion;
	}

	public void setUsesXml(boolean usesXml) {
		this.usesXml = usesXml;
	}

	/**
	 * Restores a masked string constant.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x3a;
		}
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 35;
					break;
				case 1:
					key = 112;
					break;
				case 2:
					key = 30;
					break;
				case 3:
					key = 23;
					break;
				default:
					key = 58;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}


}
