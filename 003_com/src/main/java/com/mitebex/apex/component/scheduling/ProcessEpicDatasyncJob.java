/*
 * Launches a separate Java process that runs the import command against the install directory,
 * waits for it, and reports problems as messages on the bus. A run goes ahead only if the install
 * directory exists, which is checked once per instance, and the HAS_EPIC component is licensed.
 * The command line is built from java.home, optional options in a classpath resource, and a
 * classpath made from the configured directories. While it runs, the JobMXHolder epic flag is set
 * and two gobbler threads drain the child's output. The job polls every five seconds, posts a
 * timeout message each time the configured minutes pass, and reports some non-zero exit codes.
 */
package com.mitebex.apex.component.scheduling;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.model.EpicJob;
import com.mitebex.apex.services.messaging.EpicDatasyncErrorMessage;
import com.mitebex.apex.services.view.EpicJobService;
import com.mitebex.apex.services.view.LicenseService;
import com.mitebex.foundation.component.communication.MessageBus;
import com.mitebex.foundation.utility.StreamGobbler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.StatefulJob;

/**
 * This class Processes EPIC Datasync messages. EPIC Datasync processes are run
 * in a separate VM.
 * 
 */
public class ProcessEpicDatasyncJob extends TelviRoObject implements
		StatefulJob {

	private static final Logger LOGGER = Logger
			.getLogger(ProcessEpicDatasyncJob.class);
	private static final String EPIC_SERVER_CLASS = "com.quabelor.epic.control.server.Main";
	private static final String PATH_SEPARATOR = System
			.getProperty("path.separator");
	private static final String JAVA_OPTS_PROPERTY = "java-opts";
	/**
	 * One minute in milliseconds; a timeout of 30 minutes becomes 30 × 60,000 = 1,800,000 ms, and
	 * the long operand keeps the product from overflowing int.
	 */
	private static final long MIN_IN_MS = 1000 * 60;
	private static final int SLEEP_TIME_IN_MS = 5000;
	private static final String HMA_DATE_FORMAT = "yyyy-MM-dd' 'HH:mm:ss";
	/**
	 * Upper bound, in characters, on the process output posted to the bus on failure.
	 */
	public static final int MAX_MESSAGE_SIZE = 2000;

	private LicenseService licenseService;
	private EpicJobService epicJobService;
	private MessageBus messageBus;
	private String epicInstallDirectory;
	private String commonDirectory;
	private String assetsDirectory;
	private int timeoutInMins;

	/**
	 * Null until the first run checks the directory; after that the cached result decides every
	 * later run.
	 */
	private Boolean isEpicInstalled;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute(JobExecutionContext context) {

		File epicInstall = new File(epicInstallDirectory);

		// verify the epic installation only if not verified before.
		if (isEpicInstalled == null) {
			// On the first run, a missing directory is logged and posted once. Later runs reach
			// the next check and return with only an info log.
			isEpicInstalled = epicInstall.isDirectory();

			if (!isEpicInstalled) {
				String msg = "Unable to find EPIC Server installation located at specified path: "
						+ epicInstallDirectory;
				logError(LogMessages.PROCESS_EPIC_DATASYNC_ERROR);
				messageBus.post(new EpicDatasyncErrorMessage(msg));
				return;
			}
		}

		if (!isEpicInstalled) {
			logInfo(LogMessages.PROCESS_EPIC_DATASYNC_DISABLED);
			return;
		}

		if (!licenseService.getAllLicensedComponents().contains(
				LicensedComponent.HAS_EPIC)) {
			logTrace(LogMessages.PROCESS_EPIC_DATASYNC_UNLICENSED);
			return;
		}

		logInfo(LogMessages.PROCESS_EPIC_DATASYNC_START, new Date());
		// This is the base for the timeout measurement, and it is reset after each timeout
		// message.
		long checkStartTime = System.currentTimeMillis();
		// Set before launch and cleared at the end, after the try/catch, so both normal and
		// caught-exception paths clear it.
		JobMXHolder.instance.setRunningEpic(true);
		// we will run 'java -cp [epic-classpath] com.quabelor.epic.control.server.Main
		// import [installFolderPath]'

		String epicInstallDir = epicInstall.getAbsolutePath();
		String javaHome = System.getProperty("java.home");
		String classPath = epicInstallDirectory + PATH_SEPARATOR
				+ epicInstallDirectory + File.separator + "conf"
				+ PATH_SEPARATOR + epicInstallDirectory + File.separator
				+ "assets" + PATH_SEPARATOR + epicInstallDirectory
				+ File.separator + "assets" + File.separator + "resources"
				+ PATH_SEPARATOR + commonDirectory + PATH_SEPARATOR
				+ assetsDirectory + PATH_SEPARATOR + epicInstallDirectory
				+ File.separator + "lib" + File.separator + "*";

		// The properties resource is optional; if it is absent or fails to load, no extra JVM
		// options are added.
		InputStream is = getClass().getClassLoader()
				.getResourceAsStream("epic-server-args.properties");
		Properties p = new Properties();
		if (is != null) {
			try {
				p.load(is);
			} catch (IOException ex) {
				LOGGER.debug(
						"Warning: Unable to load additional arguments for launching epic server.",
						ex);
			} finally {
				IOUtils.closeQuietly(is);
			}
		}

		List<String> arguments = new ArrayList<String>();
		arguments.add(javaHome + File.separator + "bin" + File.separator
				+ "java");
		// Options are split on ';', so "-Xmx512m;-Dx=y" becomes two arguments, placed before the
		// timezone and classpath arguments.
		if (p.containsKey(JAVA_OPTS_PROPERTY)) {
			Collections.addAll(arguments,
					p.getProperty(JAVA_OPTS_PROPERTY).split(";"));
		}
		arguments.add("-Duser.timezone=GMT");
		arguments.add("-cp");
		arguments.add(classPath);
		arguments.add(EPIC_SERVER_CLASS);
		arguments.add("import");
		arguments.add(epicInstallDir);

		try {
			// create the process and consume its error and output streams.
			String[] args = arguments.toArray(new String[arguments.size()]);
			logInfo(LogMessages.PROCESS_EPIC_DATASYNC_LAUNCH_PROCESS,
					ArrayUtils.toString(args));
			// ProcessBuilder passes each element as a separate argument without shell parsing, so
			// paths containing spaces need no quoting.
			Process process = new ProcessBuilder(args).start();

			// Both streams are drained on their own threads; an undrained pipe can fill its OS
			// buffer and block the child.
			StreamGobbler errorGobbler = new StreamGobbler(
					process.getErrorStream(), "ERROR");
			StreamGobbler outputGobbler = new StreamGobbler(
					process.getInputStream(), "OUTPUT");

			// now gobble into the streams..
			errorGobbler.start();
			outputGobbler.start();

			int exitValue = -1;
			boolean done = false;
			while (!done) {
				try {
					// exitValue throws IllegalThreadStateException while the child is still
					// running, which drives the polling loop.
					exitValue = process.exitValue();
					done = true;
				} catch (IllegalThreadStateException e) {
					// if the process timed out.
					if ((System.currentTimeMillis() - checkStartTime) > timeoutInMins
							* MIN_IN_MS) {
						logError(LogMessages.PROCESS_EPIC_DATASYNC_TIMEOUT);
						// No job may be in progress; in that case the generic timeout text is
						// used.
						EpicJob epicJob = epicJobService.getInProgressJob();
						String message;
						if (epicJob != null) {
							DateFormat format = new SimpleDateFormat(
									HMA_DATE_FORMAT);
							message = new StringBuilder()
									.append("EPIC Job ID ")
									.append(epicJob.getId())
									.append(" started at ")
									.append(format
											.format(epicJob.getJobStarted()))
									.append(" for Company ")
									.append(epicJob.getOrganization().getName())
									.append(" has timed out. ")
									.append(" Process is left running in state: ")
									.append(epicJob.getStatus()).toString();
						} else {
							message = "EPIC Job has timed out. Process is left running. ";
						}
						messageBus.post(new EpicDatasyncErrorMessage(message));
						// Resetting the base means one message per interval while the child keeps
						// running. With a 30-minute timeout, messages are posted at about 30, 60
						// and 90 minutes, and the process is not stopped.
						checkStartTime = System.currentTimeMillis(); 
					}
					// An InterruptedException from sleep escapes to the outer catch, which posts
					// an error and ends the wait.
					Thread.sleep(SLEEP_TIME_IN_MS); // sleep for 5 secs and try
													// again
				}
			}

			// if the exit code was not zero, report the error.
			if (exitValue != 0) {
				StringBuilder error = new StringBuilder();
				boolean hasOutput = outputGobbler.getResult().length() > 0;
				boolean hasError = errorGobbler.getResult().length() > 0;
				// Section headers appear only when both streams have text; a single stream's text
				// is appended bare.
				if (hasError && hasOutput) {
					error.append("\n\n*********stdout***********\n");
				}
				if (hasOutput) {
					error.append(outputGobbler.getResult());
				}
				if (hasError && hasOutput) {
					error.append("\n\n**********stderr************\n");
				}
				if (hasError) {
					error.append(errorGobbler.getResult());
				}
				logError(LogMessages.PROCESS_EPIC_DATASYNC_ERROR);
				
				// Only these two exit codes post to the bus; other non-zero codes are only logged.
				// For example, 5,000 characters of output would be cut to the first 2,000.
				if ((exitValue == -1) || (exitValue == 255)) {
					int length = error.length();
					String sizeBoundError = error.substring(0, Math.min(length,
							MAX_MESSAGE_SIZE));
					messageBus.post(new EpicDatasyncErrorMessage(sizeBoundError));
				}

			}

		} catch (Exception e) {
			logThrowable(e, LogMessages.PROCESS_EPIC_DATASYNC_ERROR);
			// This catches launch failures, interrupts and errors while building the report; the
			// exception itself goes into the posted message.
			messageBus.post(new EpicDatasyncErrorMessage(e));
		}

		JobMXHolder.instance.setRunningEpic(false);
		logInfo(LogMessages.PROCESS_EPIC_DATASYNC_END, new Date());
	}

	/**
	 * 
	 * @param epicInstallDirectory
	 *            - Set the directory where the epic installation is present
	 */
	public void setEpicInstallDirectory(String epicInstallDirectory) {
		this.epicInstallDirectory = epicInstallDirectory;
	}

	/**
	 * 
	 * @param commonDirectory
	 *            - directory with common epic related resources, added to the
	 *            classpath of the epic process
	 */
	public void setCommonDirectory(String commonDirectory) {
		this.commonDirectory = commonDirectory;
	}

	/**
	 * 
	 * @param messageBus
	 *            - messageBus to send messages
	 */
	public void setMessageBus(MessageBus messageBus) {
		this.messageBus = messageBus;
	}

	/**
	 * 
	 * @param timeoutInMins
	 *            - Process timeout in mins
	 */
	public void setTimeoutInMins(int timeoutInMins) {
		this.timeoutInMins = timeoutInMins;
	}

	/**
	 * 
	 * @param licenseService
	 *            - license service to use to determine the license
	 */
	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	/**
	 * 
	 * @param epicJobService
	 *            - epic job service used to look up the job in progress
	 */
	public void setEpicJobService(EpicJobService epicJobService) {
		this.epicJobService = epicJobService;
	}

	/**
	 * sets the assets directory
	 * 
	 * @param assetsDirectory
	 */
	public void setAssetsDirectory(String assetsDirectory) {
		this.assetsDirectory = assetsDirectory;
	}
}
