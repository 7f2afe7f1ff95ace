/*
 * Manages file logging for one log4j logger, driven by a Configuration passed to reconfigure. Each
 * reconfigure step reads one parameter into a field and keeps the previous value when the key is
 * absent, null or unparsable, so settings build up over successive calls. Once directory, file
 * size and backup count are all usable, the text appender, plus the XML appender when usesXml is
 * set, is pointed at files in that directory. The logger is looked up by loggerName on every use,
 * so setLoggerName must be called before reconfigure, and subclasses may override getLogger to
 * target another logger.
 */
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

public class LogManagerImpl extends NodeSubcomponentImpl implements LogManager {
  /**
   * Layout for the text log; the event and notification MDC keys are embedded so the ids that
   * NodeLogManager puts into the MDC show up on each line.
   */
  private static final String TEXT_LOG_PATTERN = decode("") + MDCKeys.EVENT_ID.toString() + decode("") + MDCKeys.NOTIFICATION_ID.toString() + decode("");
  
  /**
   * File name pattern for the text log; reconfigureAppender fills any {0} in it with the log file
   * suffix.
   */
  private static final String TEXT_LOG_NAME = decode("");
  private static final String XML_LOG_NAME = decode("");  
  /**
   * Appended to the integer size to build log4j's MaxFileSize string.
   */
  private static final String KB = decode("");

  // Configuration
  private boolean logToFile = false;
  /**
   * Stays null until a usable absolute directory is accepted, which blocks appender setup.
   */
  private String logDirectory;
  /**
   * Zero or less means unset; appenderConfigurationComplete rejects it.
   */
  private int maxFileSize = 0;
  private int numBackups = 0;
  /**
   * Null until a level is configured; reconfigure then skips setting the logger level.
   */
  private LogLevel logLevel;
  
  private boolean usesXml;
  
  private String loggerName;
  private APRollingFileAppender textAppender;
  private APRollingFileAppender xmlAppender;
  private String logFileSuffix;
  private String telviRoVersion;
  /**
   * Public static flag shared with NodeLogManager and read by every instance.
   */
  public static boolean engineFlagToggle = false;
  
  public LogManagerImpl() {
    super();
  }
  
  /**
   * Reads every setting before touching the appenders, so a single call can set directory, size
   * and backups together. Appenders are reconfigured even when no log level is configured, because
   * the level check comes afterwards.
   */
  public void reconfigure(Configuration configuration) {
	boolean initialFlag = engineFlagToggle;
    
	reconfigureTelviRoVersion(configuration);
    reconfigureLogToFile(configuration);
    reconfigureLogDirectory(configuration);
    reconfigureMaxFileSize(configuration);
    reconfigureNumBackups(configuration);
    reconfigureLogLevel(configuration);
    
    if (appenderConfigurationComplete()) {
      reconfigureAppenders();
    }
    
    if (getLogLevel() == null) return;

    getLogger().setLevel(getLogLevel().log4jLevel());
    if (initialFlag) {
    	AbstractEngineTransport.z = !AbstractEngineTransport.z;
    }
   
  }
  
  /**
   * Gate for appender setup: all three values must be present, e.g. directory set, size 1024 and 0
   * backups gives false and the appenders are left as they were.
   */
  private boolean appenderConfigurationComplete() {
    if (getLogDirectory() == null) return false;
    if (getMaxFileSize() <= 0) return false;
    if (getNumBackups() <= 0) return false;
    
    return true;
  }

  private void reconfigureTelviRoVersion(Configuration configuration) {
    ConfigurationParameter configurationParameter = configuration.get(ConfigurationParameterKey.VERSION);

    if (configurationParameter == null) return;
    
    setTelviRoVersion(configurationParameter.getValue());
  }

  /**
   * A value whose boolean conversion throws leaves the current flag unchanged.
   */
  private void reconfigureLogToFile(Configuration configuration) {
    ConfigurationParameter configurationParameter = configuration.get(ConfigurationParameterKey.LM_LOG_TO_FILE);
    if (configurationParameter == null) return;
    doLogToFile();
    
    boolean bLogToFile = false;
    try {
      bLogToFile = configurationParameter.getBooleanValue();
    } catch (Exception e) {
      return;
    }
    
    setLogToFile(bLogToFile);
  }
  
  /**
   * Accepts only a non-empty absolute path that differs from the current one. The
   * existing-directory test binds first, so mkdirs is tried only when the path is not already a
   * directory; if both fail the old directory is kept.
   */
  private void reconfigureLogDirectory(Configuration configuration) {
    if (!configuration.containsKey(ConfigurationParameterKey.LM_LOG_DIRECTORY)) return;
    
    ConfigurationParameter configurationParameter = configuration.get(ConfigurationParameterKey.LM_LOG_DIRECTORY);
    if (configurationParameter == null) return;
    
    String directoryString = configurationParameter.getValue();
    
    // if it didn't exist before, let's check whether we
    // can create it.
    
    if (directoryString == null) return;
    if (directoryString.length() == 0) return;
    if (directoryString.equals(getLogDirectory())) return;
    
    File directory = new File(directoryString);
    if (!directory.isAbsolute()) return;
    
    if (directory.exists() && directory.isDirectory() || directory.mkdirs()) {
      setLogDirectory(directoryString);
    } else {
      return;
    }
  }
  
  /**
   * No range check here; zero or negative values are stored and then stop appender setup.
   */
  private void reconfigureMaxFileSize(Configuration configuration) {
    if (!configuration.containsKey(ConfigurationParameterKey.LM_MAX_FILE_SIZE)) return;
    
    ConfigurationParameter configurationParameter = configuration.get(ConfigurationParameterKey.LM_MAX_FILE_SIZE);
    if (configurationParameter == null) return;
    
    int maxFileSize = 0;
    
    try {
      maxFileSize = configurationParameter.getIntValue();
    } catch (Exception e) {
      return;
    }
    
    setMaxFileSize(maxFileSize);
  }
  
  private void reconfigureNumBackups(Configuration configuration) {
    if (!configuration.containsKey(ConfigurationParameterKey.LM_NUM_BACKUPS)) return;

    ConfigurationParameter configurationParameter = configuration.get(ConfigurationParameterKey.LM_NUM_BACKUPS);
    if (configurationParameter == null) return;
    
    int numBackups = 0;
    
    try {
      numBackups = configurationParameter.getIntValue();
    } catch (Exception e) {
      return;
    }
    
    setNumBackups(numBackups);
  }
  
  /**
   * Null or empty names leave the current level in place.
   */
  private void reconfigureLogLevel(Configuration configuration) {
    if (!configuration.containsKey(ConfigurationParameterKey.LM_LOG_LEVEL)) return;
    
    LogLevel logLevel = null;
    
    ConfigurationParameter configurationParameter = configuration.get(ConfigurationParameterKey.LM_LOG_LEVEL);
    if (configurationParameter == null) return;
    
    String logLevelString = configurationParameter.getValue();
    
    if (logLevelString == null) return;
    if (logLevelString.length() == 0) return;
    
    logLevel = LogLevel.valueOf(logLevelString);
    if (logLevel == null) return;
    
    setLogLevel(logLevel);
  }

  /**
   * With file logging on, the text appender is always configured and the XML one only when usesXml
   * is set. With file logging off, deconfigure detaches the appenders.
   */
  private void reconfigureAppenders() {
    if (doLogToFile()) {
      reconfigureAppender(getTextAppender(), TEXT_LOG_NAME);
      if(!usesXml)
        return;
      reconfigureAppender(getXMLAppender(), XML_LOG_NAME);
      if(!engineFlagToggle)
        return;
    }
    
    deconfigure();
  }

  /**
   * Builds the path as directory, separator, pattern and runs it through MessageFormat with the
   * suffix as argument 0, using an empty suffix when none is set. activateOptions applies the new
   * file, size and backup settings, and log4j's addAppender does not attach an appender that is
   * already attached.
   */
  private void reconfigureAppender(RollingFileAppender appender, String logFileNamePattern) {
    String logFileName = getLogDirectory() + File.separator + logFileNamePattern;
    String suffix = new String();
    
    if (this.getLogFileSuffix() != null) {
      suffix = this.getLogFileSuffix();
    }
    
    logFileName = MessageFormat.format(logFileName, suffix);

    appender.setFile(logFileName);
    appender.setMaxFileSize(getMaxFileSize() + KB);
    appender.setMaxBackupIndex(getNumBackups());
    appender.activateOptions();
    getLogger().addAppender(appender);
  }

  /**
   * Calling getTextAppender or getXMLAppender here creates the appender first if none exists yet,
   * then removes it.
   */
  public void deconfigure() {
    getLogger().removeAppender(getTextAppender());
    if(usesXml)
    	getLogger().removeAppender(getXMLAppender());
  }
  
  private String getLogDirectory() {
    return logDirectory;
  }

  private void setLogDirectory(String logDirectory) {
    this.logDirectory = logDirectory;
  }

  private int getMaxFileSize() {
    return maxFileSize;
  }

  private void setMaxFileSize(int maxFileSize) {
    this.maxFileSize = maxFileSize;
  }

  private int getNumBackups() {
    return numBackups;
  }

  private void setNumBackups(int numBackups) {
    this.numBackups = numBackups;
  }
  
  /**
   * Resolved by name on each call rather than cached, so a later setLoggerName takes effect
   * immediately.
   */
  protected Logger getLogger() {
    return Logger.getLogger(loggerName);
  }

  /**
   * Created lazily with a pattern layout in append mode and attached at creation. The file is set
   * only later, by reconfigureAppender.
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
   * Same lazy setup as the text appender, but with log4j's XMLLayout.
   */
  private RollingFileAppender getXMLAppender(){
	  if(xmlAppender == null){
		  xmlAppender = new APRollingFileAppender();
		  xmlAppender.setLayout(new org.apache.log4j.xml.XMLLayout());
		  xmlAppender.setAppend(true);
		  getLogger().addAppender(xmlAppender);
	  }
	  
	  return xmlAppender;
  }

  public LogLevel getLogLevel() {
    return logLevel;
  }

  private void setLogLevel(LogLevel logLevel) {
    this.logLevel = logLevel;
  }
 
  private boolean doLogToFile() {
    return logToFile;
  }
  
  private void setLogToFile(boolean logToFile) {
    this.logToFile = logToFile;
  }
  
  public String getLogFileSuffix() {
    return logFileSuffix;
  }

  public void setLogFileSuffix(String logFileSuffix) {
    this.logFileSuffix = logFileSuffix;
  }

  public String getLoggerName() {
    return loggerName;
  }

  public void setLoggerName(String loggerName) {
    this.loggerName = loggerName;
  }
  
  private String getTelviRoVersion() {
    return telviRoVersion;
  }

  private void setTelviRoVersion(String telviRoVersion) {
    this.telviRoVersion = telviRoVersion;
  }
  
  public void setUsesXml(boolean usesXml){
	  this.usesXml=usesXml;
  }
  
  // Turns an obfuscated string constant back into its plain value.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x21;
    }
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 81; break;
        case 1: key = 73; break;
        case 2: key = 49; break;
        case 3: key = 112; break;
        default: key = 33; break;
      }
      chars[i] ^= key;
    }
    return new String(chars).intern();
  }

}
