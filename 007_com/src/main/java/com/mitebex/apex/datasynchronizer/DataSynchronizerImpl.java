package com.mitebex.apex.datasynchronizer;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncLevelType;
import com.mitebex.apex.audit.TelviRoSyncStatusType;
import com.mitebex.apex.audit.SynchronizerAuditEvent;
import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.dao.TelviRoDataSource;
import com.mitebex.apex.datasynchronizer.configuration.ConfigurationUtil;
import com.mitebex.apex.datasynchronizer.configuration.ConfigurationValidator;
import com.mitebex.apex.datasynchronizer.configuration.ConfigurationValidatorImpl;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoMissingPropertyException;
import com.mitebex.apex.datasynchronizer.processor.Synchronizer;
import com.mitebex.apex.datasynchronizer.reporting.ReportKeeper;
import com.mitebex.apex.datasynchronizer.reporting.TableSummaryReportHandler;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoRuntimeException;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;

/**
 * The Data Synchronizer class
 * 
 */
public class DataSynchronizerImpl extends TelviRoObject implements DataSynchronizer {

	/**
	 * Limits how many nested BeansException causes process unwraps for the audit message.
	 */
	private static final int DEPTH_TO_DIG_EXCEPTION = 5;

	private InputStream configStream;
	private String configString;
	private Synchronizer synchronizer;

	private static DataSynchronizerLogManager dsLogManager;
	/**
	 * Static and shared by the whole run. Once setFailure clears it, nothing sets it back, and
	 * main reports it in the SYSTEM_COMPLETE event.
	 */
	private static boolean successful = true;
	public static Vector<DataSynchronizerFlag> requiredFlags;// grouped required arguments
	public static Vector<DataSynchronizerFlag> stagingFlags;// staging flags are another group

	/**
	 * Default constructor
	 */
	public DataSynchronizerImpl() {
	}

	/**
	 * Constructor to set the configuration stream
	 * 
	 * @param configStream
	 *            the inputstream from the config file
	 * @throws IOException
	 */
	public DataSynchronizerImpl(InputStream configStream) throws IOException {
		setConfigStream(configStream);
	}

	/**
	 * Processor which contains the logic to synchronize the data source to
	 * TelviRo
	 */
	@SuppressExceptionLogging
	@SuppressWarnings("unchecked")	   
	public Set<ReportKeeper> process(String synchronizationName) {
		String configValidationMessage = null;
		boolean isValid = false, isEmptyConfig = false;
		Set<ReportKeeper> reportKeepers = new HashSet<ReportKeeper>();

		if (StringUtility.isEmptyString(getConfigString())) {
			isEmptyConfig = true;
		}

		if (isEmptyConfig) {
			getDSLogManager().logError(
					SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.SYNCHRONIZER,
							TelviRoSyncAuditEventType.EMPTY_CONFIG));
			throw new TelviRoMissingPropertyException("Config String is null.");
		}

		ConfigurationValidator validator = new ConfigurationValidatorImpl();
		isValid = validator.isValidBySchema(getConfigString());
		if (!isValid) {
			String errorMessage = validator.validateBySchema(getConfigString());
			throw new TelviRoInvalidArgumentException(String.format("Config Stream is invalid : %s", errorMessage));
		}

		try {
			configValidationMessage = validator.checkStagingInfo(configString);
			if (!StringUtility.isEmptyString(configValidationMessage))
				throw new TelviRoMissingPropertyException(configValidationMessage);
		} catch (Exception e) {
			if (e instanceof TelviRoMissingPropertyException) {
			    TelviRoMissingPropertyException apmpe = (TelviRoMissingPropertyException) e;
				throw apmpe;
			} else {
				throw new TelviRoRuntimeException(e);
			}
		}

		ConfigurationParsingService parser = new ConfigurationParsingServiceImpl();

		ApplicationContext ctx = null;
		try {
			String definition;
			try {
				definition = parser.transform(getConfigString());
				ctx = parser.getContext(definition);
				setSynchronizer((Synchronizer) (ctx.getBean("synchronizerImpl")));
			} catch (Exception e) {
			    Exception cause = e;
				SynchronizerAuditEvent sae = SynchronizerAuditEventFactory.getAuditEvent(
						TelviRoSyncLevelType.SYNCHRONIZER, TelviRoSyncAuditEventType.FAILED_TO_BUILD_CONTEXT_FILE);
				// unwrap Spring exceptions to reach the underlying cause
				int depth = DEPTH_TO_DIG_EXCEPTION;
				// Unwrapping stops at the first non-Spring cause, when there is no further
				// Exception cause, or after five steps. For example, six nested BeansExceptions
				// use up the depth, and the audit message is then empty.
				while ((cause instanceof BeansException) && (cause.getCause() instanceof Exception) && depth > 0) {
					cause = (Exception) (cause.getCause());
					depth--;
				}
				sae.setAuditMessage(depth > 0 ? cause.getMessage() : "");
				getDSLogManager().logError(sae);

				// This rethrow is caught by the outer handler below, so it never leaves process.
				// It only leads to setFailure.
				throw cause;
			}

			getSynchronizer().setDataSynchronizerLogManager(DataSynchronizerLogContext.getDataSynchronizerLogManager());
			getSynchronizer().process();
		} catch (Exception e) {
			// fail until here is considered to be system failure!
			setFailure();
		}

		// The synchronizer may be set even when its processing failed, so partial reports are
		// still returned.
		Synchronizer synchronizer = getSynchronizer();
		if (synchronizer != null) {
			reportKeepers = synchronizer.getReportKeepers();
		}

		return reportKeepers;
	}

	

	/**
	 * Releases resources injected by the Spring container if needed
	 * 
	 * @param ctx
	 *            ApplicationContext
	 */
	@SuppressExceptionLogging
	private static void releaseResources(ApplicationContext ctx) {
		// A failure to close is wrapped as TelviRoRuntimeException. From main, that lands in
		// the Throwable handler and gives exit status -2.
		TelviRoDataSource ids = (TelviRoDataSource) ctx.getBean("telviRoDataSource");
		if (ids != null) {
			try {
				ids.close();
			} catch (Exception e) {
				throw new TelviRoRuntimeException("Cannot release resources.", e);
			}
		}
	}

	/**
	 * Constructs the message to display to standard out when an init failure occurs.
	 * 
	 * @param message
	 *            the message to display
	 * @return
	 */
	private static String initFailedMessage(String message) {
		return "Initialization Failed:\n\t " + message + "\n\n"
				+ PromptErrorMessages.USAGE_MESSAGE.getMessage();
	}

	/**
	 * Application flag groups initializer
	 */
	protected static void initFlagGroups() {

		// Rebuilds both groups on every call. Both main and checkValidParams call this before the
		// groups are read.
		requiredFlags = new Vector<DataSynchronizerFlag>();
		requiredFlags.add(DataSynchronizerFlag.CONFIG_FILE_FLAG);

		stagingFlags = new Vector<DataSynchronizerFlag>();
		stagingFlags.add(DataSynchronizerFlag.PROPERTIES_FILE);

	}

	/**
	 * Ensure that the given vector of flags contains all of the staging flags
	 * 
	 * @param flags
	 * @return
	 */
	protected static boolean containAllStagingFlags(Collection<DataSynchronizerFlag> flags) {
		// stagingFlags must be initialised by initFlagGroups first.
		return flags.containsAll(stagingFlags);
	}

	/**
	 * Validate which flag is matched
	 * 
	 * @param token
	 *            string flag
	 * @return DataSynchronizerFlag the matched flag
	 */
	protected static DataSynchronizerFlag parseFlag(final String token) {
		DataSynchronizerFlag parsedFlag = DataSynchronizerFlag.INVALID_FLAG;

		// If several constants match, the last one wins. A token that matches nothing yields
		// INVALID_FLAG.
		for (DataSynchronizerFlag flag : DataSynchronizerFlag.values()) {
			if (flag.isType(token)) {
				parsedFlag = flag;
			}
		}

		return parsedFlag;
	}

	/**
	 * Populate a lookup map of the arguments passed in
	 * 
	 * @param args
	 *            command line arguments
	 * @return Map<DataSynchronizerFlag, String> that maps arguments to their respective flags
	 */
	protected static Map<DataSynchronizerFlag, String> parseParameters(final String[] args) {
		Map<DataSynchronizerFlag, String> params = new HashMap<DataSynchronizerFlag, String>();

		DataSynchronizerFlag flag = null;

		// populate the map
		for (String token : args) {

			// An empty token throws here. The flag token itself is stored first and is then
			// overwritten by each following value, so the map keeps the last token. For example,
			// "-f a.xml" maps CONFIG_FILE_FLAG to "a.xml", while a bare "-f" maps it to "-f".
			// Tokens before any flag, or after an unknown flag, are dropped.
			if (token.charAt(0) == '-') {
				// remember the flag the following values belong to
				flag = parseFlag(token);
			}

			// add the current flag and its value into the map
			if (flag != null && flag != DataSynchronizerFlag.INVALID_FLAG)
				params.put(flag, token);

		}
		return params;
	}

	/**
	 * Validate that parameters passed in are valid.
	 * 
	 * @param params
	 *            all passed in parameters
	 * @throws TelviRoInvalidArgumentException
	 */
	protected static void checkValidParams(Map<DataSynchronizerFlag, String> params)
			throws TelviRoInvalidArgumentException {

		initFlagGroups();

		// make sure no parameter is null
		for (String param : params.values()) {
			// parseParameters never stores null, so this only matters for other callers.
			if (param == null) {
				throw new TelviRoInvalidArgumentException(PromptErrorMessages.NULL_PARAM.getMessage());
			}
		}

		// check the number of required flags
		if (!params.keySet().containsAll(requiredFlags))
			throw new TelviRoInvalidArgumentException(PromptErrorMessages.INVALID_NUMBER_OF_PARAM.getMessage());

		// check that all the flags are valid
		for (DataSynchronizerFlag flag : params.keySet()) {
			// CONFIG_FILE_FLAG always passes. PROPERTIES_FILE must resolve as a classpath resource
			// or an openable URL.
			if (!flag.isValid(params.get(flag)))
				throw new TelviRoInvalidArgumentException("Parameter :: " + flag.getDescription() + " :: is invalid.");
		}
	}

	/**
	 * main method
	 * 
	 * @param args
	 *            command line arguments
	 * @throws Exception
	 */
	@SuppressExceptionLogging
	public static void main(String[] args) throws Exception {
		// Exit status is 0 on success, -1 after any handled failure, and -2 when something escapes
		// the inner handlers, such as logging setup or resource release.
		int exitStatus = -1;
		String exitMessage = null;

		initFlagGroups();
		Map<DataSynchronizerFlag, String> parameters = null;

		InputStream configStream = null;

		try {
			setDSLogManager(DataSynchronizerLogContext.getDataSynchronizerLogManager());
			String synchronizationName = UUID.randomUUID().toString();

			SynchronizerAuditEventFactory.setSynchronizationName(synchronizationName);

			getDSLogManager().logInfo(
					SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.SYNCHRONIZER,
							TelviRoSyncAuditEventType.SYSTEM_START));

			// Check number of parameters
			try {
				parameters = parseParameters(args);

				checkValidParams(parameters);

				// check if the flags are from the config file or staging area
				if (containAllStagingFlags((Collection<DataSynchronizerFlag>) parameters.keySet())) {

					StagingAreaInjector injector = new StagingAreaInjector(parameters
							.get(DataSynchronizerFlag.CONFIG_FILE_FLAG), parameters
							.get(DataSynchronizerFlag.PROPERTIES_FILE));

					configStream = injector.inject();
				}

				else // file
				{
					configStream = new FileInputStream(new File(parameters
							.get(DataSynchronizerFlag.CONFIG_FILE_FLAG)));
				}

				getDSLogManager().logInfo(
						new SynchronizerAuditEvent(synchronizationName, TelviRoSyncAuditEventType.FILE,
								parameters.get(DataSynchronizerFlag.CONFIG_FILE_FLAG)));

				// Only the injector path can leave this null.
				if (configStream == null) {
					throw new Exception(PromptErrorMessages.FAILED_TO_CONVERT_CONFIG.getMessage());
				}

				DataSynchronizer ds = new DataSynchronizerImpl(configStream);

				Set<ReportKeeper> reportKeepers = ds.process(synchronizationName);

				for (ReportKeeper rk : reportKeepers) {
					System.out.println(rk.report(new TableSummaryReportHandler(rk.getCompanyName())));
				}

				System.out.flush();
				// Exit status 0 means this point was reached. Failures swallowed inside process
				// show up only in the SYSTEM_COMPLETE status.
				exitStatus = 0; // success!!

			} catch (TelviRoRuntimeException e) {
			    // These handlers run from most to least specific. Anything not matched earlier
			    // falls to the general Exception handler below.
				// failure when the configuration is invalid
				setFailure();
				SynchronizerAuditEvent sae;
				sae = new SynchronizerAuditEvent(synchronizationName, TelviRoSyncAuditEventType.INVALID_CONFIG,
						TelviRoSyncStatusType.FAILURE);
				sae.setAuditMessage(e.getRawMessage());
				getDSLogManager().logError(sae);
				exitMessage = prepareExitMessage(e);
			} catch (IOException e) {
				// failure when the configuration file cannot be loaded
				setFailure();
				getDSLogManager().logError(
						new SynchronizerAuditEvent(synchronizationName,
								TelviRoSyncAuditEventType.FAILED_TO_LOAD_CONFIG_FILE, TelviRoSyncStatusType.FAILURE));
				exitMessage = prepareExitMessage(e);
			} catch (Exception e) {
				// failure when the synchronizer encounters system error
				setFailure();
				exitMessage = initFailedMessage(e.getMessage());
				getDSLogManager().logError(
						new SynchronizerAuditEvent(synchronizationName,
								TelviRoSyncAuditEventType.SYSTEM_FAILED_TO_START, TelviRoSyncStatusType.FAILURE));
			}

			getDSLogManager().logInfo(
					new SynchronizerAuditEvent(synchronizationName, TelviRoSyncAuditEventType.SYSTEM_COMPLETE,
							successful ? TelviRoSyncStatusType.SUCCESS : TelviRoSyncStatusType.FAILURE));
			// Resources are released on every handled path, before the exit message is printed.
			releaseResources(DataSynchronizerLogContext.getLoggerApplicationContext());
			if (exitMessage != null) {
				System.out.print(exitMessage);
			}
		} catch (Throwable e) {
			// Failed to start logging
			e.printStackTrace();
			System.out.print(initFailedMessage(""));
			exitStatus = -2;
		}

		// Ends the JVM with this status whatever other threads are still running.
		System.exit(exitStatus);
	}

	/**
	 * Prepares the exit message
	 * 
	 * @param e
	 *            the exception to use the message for
	 * @return the message to put out to standard out
	 */
	protected static String prepareExitMessage(Exception e) {
		StringBuilder exitMessage = new StringBuilder();
		exitMessage.append(PromptErrorMessages.FAILED_TO_PROCESS_CONFIG.getMessage());
		exitMessage.append("\n");
		// The cause's message is preferred when it is non-empty, so a wrapped IOException shows
		// its own text rather than the wrapper's.
		if (e.getCause() != null && !StringUtility.isEmptyString(e.getCause().getMessage())) {
			exitMessage.append(e.getCause().getMessage());
		} else {
			exitMessage.append(e.getMessage());
		}
		exitMessage.append("\n");
		exitMessage.append(PromptErrorMessages.USAGE_MESSAGE.getMessage());
		return exitMessage.toString();
	}

	/**
	 * Get the configuration stream.
	 * 
	 * @return the stream containing the configuration
	 */
	protected InputStream getConfigStream() {
		return configStream;
	}

	/**
	 * Get the configuration string
	 * 
	 * @return the string containing the configuration
	 */
	protected String getConfigString() {
		return configString;
	}

	/**
	 * Set the configuration string
	 * 
	 * @param configString
	 *            the string containing the configuration
	 */
	protected void setConfigString(String configString) {
		this.configString = configString;
	}

	/**
	 * set the configuration stream
	 * 
	 * @param configStream
	 *            the stream containing the configuration
	 * @throws IOException
	 */
	public void setConfigStream(InputStream configStream) throws IOException {
		this.configStream = configStream;
		// The whole stream is read into configString here. process works only from that string,
		// never from the stream.
		setConfigString(ConfigurationUtil.bufferStream(configStream));
	}

	/**
	 * Get the synchronizer
	 * 
	 * @return the synchronizer
	 */
	public Synchronizer getSynchronizer() {
		return synchronizer;
	}

	/**
	 * Set the synchronizer
	 * 
	 * @param
	 */
	protected void setSynchronizer(Synchronizer synchronizer) {
		this.synchronizer = synchronizer;
	}

	/**
	 * Mark the run as failed
	 */
	public static void setFailure() {
		successful = false;
	}

	/**
	 * Get the Data Synchronizer Log Manager
	 * 
	 * @return
	 */
	public static DataSynchronizerLogManager getDSLogManager() {
		return dsLogManager;
	}

	/**
	 * Set the Data Synchronizer Log Manager
	 * 
	 * @param dsLogManager
	 */
	public static void setDSLogManager(DataSynchronizerLogManager dsLogManager) {
		DataSynchronizerImpl.dsLogManager = dsLogManager;
	}
}
