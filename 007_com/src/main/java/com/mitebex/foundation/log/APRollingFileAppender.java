/*
 * Extends log4j's size-based rolling file appender so that each rollover renames the live file to
 * a dated backup next to it, rather than numbering it, and then deletes backups beyond
 * maxBackupIndex. Backups are found with a regex built from the live file's base name, a
 * separator, the date pattern and the extension, and they are ordered by reverse name before
 * pruning. Version values from a classpath properties resource and two system properties are
 * written as INFO header lines each time activateOptions opens the file or rollOver reopens it.
 * Swallowed I/O errors are left to the ExceptionLogging aspect to record.
 */
package com.mitebex.foundation.log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;

public class APRollingFileAppender extends RollingFileAppender {

	public static final String VERSION_FILE = "";

	public static final String DATE_FORMAT = "";

	/**
	 * Built from DATE_FORMAT's length, so the two constants have to be changed together.
	 */
	public static final String DATE_REGEX = ""
			+ DATE_FORMAT.length() + "";

	private SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);

	private String telviRoVersion;
	private String svnVersion;

	public APRollingFileAppender() {
		// A missing or unreadable resource gives empty properties, so both versions fall back to
		// the getProperty defaults.
		Properties p = loadPropertiesFromClasspath();
		setTelviRoVersion(p.getProperty("", ""));
		setSvnVersion(p.getProperty("", ""));
	}

	public APRollingFileAppender(String telviRoVersion) {
		setTelviRoVersion(telviRoVersion);
		// Only the telviRo version comes from the caller; the svn version is still read from the
		// classpath resource.
		setSvnVersion(loadSVNVersionFromClasspath());
	} 

	@Override
	public void rollOver() {
		// When maxBackupIndex is zero or less, no backup is kept: the file is not renamed, and the
		// reopen below truncates it in place.
		if (this.maxBackupIndex > 0) {
			// Close me out.
			this.closeFile();

			// Move original file to backup of today's date.
			File fileToRollover = new File(this.fileName);
			// Example: fileName logs/app.log gives logs/ + app + separator + formatted date +
			// .log. The result of renameTo is ignored, so if the rename fails the file stays in
			// place and the reopen truncates it.
			fileToRollover.renameTo(new File(this.getLogDirectory()
					+ this.getBaseName() + "" + this.dateFormat.format(new Date()) + this.getExtension()));

			// Prune out the excess backup files
			pruneExcessBackups();
		}

		// Reopen the log file.
		try {
			// Reopens the same path with append set to false, which gives an empty file that then
			// receives the header.
			this.setFile(this.fileName, false, this.bufferedIO,
					this.bufferSize);

			// write stamp.
			this.outputHeader();
		} catch (IOException e) {
			// Logged by the ExceptionLogging aspect.
		}
	}

	/**
	 * Used to setup the appender by the super class initially.
	 */
	@Override
	public void activateOptions() {
		// The superclass opens the file first; the header has to come after that, because
		// subAppend writes through the open writer.
		super.activateOptions();

		//write stamp
		this.outputHeader();
	}

	private void pruneExcessBackups() {

		File currentFile = new File(this.fileName);
		File logDir = currentFile.getAbsoluteFile().getParentFile();
		// Backups are looked for in the live file's absolute parent directory; if there is no
		// parent, pruning is skipped.
		File[] backupFiles = logDir == null ? null : logDir.listFiles(new BackupFileFilter(this));

		// Don't sort and such unless the count of files is greater than the allowed threshold.
		if (backupFiles == null || backupFiles.length <= this.maxBackupIndex) {
			return;
		}

		// Sorts in reverse name order, so the names that sort last lexically come first and are
		// the ones kept.
		Arrays.sort(backupFiles, new BackupFileComparitor());

		// Example: maxBackupIndex 3 with 5 matches deletes sorted entries 3 and 4; a failed delete
		// is ignored.
		for (int i = this.maxBackupIndex; i < backupFiles.length; i++) {
			backupFiles[i].delete();
		}
	}

	/**
	 * Writes a header to the file output.
	 *
	 */
	private void outputHeader() {
		/**
		 * Header. Written by appender initialization and rollover.
		 */
		this.subAppend(createLoggingEvent(""
				+ "" + this.getTelviRoVersion()));
		// subAppend writes straight through the layout and skips the threshold and filters that
		// doAppend applies, so the header lines appear whatever level is configured.
		this.subAppend(createLoggingEvent(""
				+ "" + System.getProperty("")));
		this.subAppend(createLoggingEvent(""
				+ "" + System.getProperty("")));

	}

	private LoggingEvent createLoggingEvent(String message) {
		// The category is this appender's class, the level is INFO and there is no throwable; the
		// timestamp is the time of creation.
		return new LoggingEvent(
				this.getClass().getCanonicalName(),
				Logger.getLogger(this.getClass()), Level.INFO, message, null);
	}

	private String getTelviRoVersion() {
		return this.telviRoVersion;
	}

	private void setTelviRoVersion(String telviRoVersion) {
		this.telviRoVersion = telviRoVersion;
	}

	private String getLogDirectory() {
		String path = "";

		// Example: logs/app.log gives logs/, separator included. A name with no separator gives an
		// empty string, so the backup is created relative to the working directory.
		int indexOfLastSeparator = this.fileName.lastIndexOf(File.separatorChar);
		if (indexOfLastSeparator != -1) {
			path = this.fileName.substring(0, indexOfLastSeparator + 1);
		}

		return path;
	}

	/**
	 * Return just the file name.
	 *
	 * @return Just the filename.
	 */
	String getBaseName() {
		String name = this.fileName;

		int indexOfLastSeparator = this.fileName.lastIndexOf(File.separatorChar);
		int indexOfLastDot = 0;

		if (indexOfLastSeparator != -1) {
			name = name.substring(indexOfLastSeparator + 1);
		}

		// Cuts at the first dot, not the last: app.log.1 gives the base app.
		indexOfLastDot = name.indexOf('.');

		if (indexOfLastDot != -1) {
			name = name.substring(0, indexOfLastDot);
		}

		return name;
	}

	/**
	 * Returns just the file extension.
	 *
	 * @return Jus the file extension.
	 */
	String getExtension() {
		String name = this.fileName;

		int indexOfLastSeparator = this.fileName
				.lastIndexOf(File.separatorChar);
		int indexOfLastDot;

		if (indexOfLastSeparator != -1) {
			name = name.substring(indexOfLastSeparator + 1);
		}

		// Also uses the first dot, so app.log.1 gives the extension .log.1, with its leading dot
		// kept.
		indexOfLastDot = name.indexOf('.');

		if (indexOfLastDot != -1) {
			name = name.substring(indexOfLastDot);
		}

		return name;
	}

	private String getSvnVersion() {
		return this.svnVersion;
	}

	private void setSvnVersion(String svnVersion) {
		this.svnVersion = svnVersion;
	}

	private String loadSVNVersionFromClasspath() {

		Properties p = loadPropertiesFromClasspath();

		return p.getProperty("", "");

	}

	private Properties loadPropertiesFromClasspath() {  

		Properties p = new Properties();

		InputStream propertiesInputStream = null;

		try {
			// Resolved through this class's loader; a null stream means the resource is absent,
			// and empty properties are returned.
			propertiesInputStream = this.getClass().getClassLoader().getResourceAsStream(VERSION_FILE);
			if (propertiesInputStream != null)
				p.load(propertiesInputStream);
		} catch (Exception e) {
			// Load failures are printed to standard error, and the properties object is still
			// returned.
			e.printStackTrace();

		} finally {
			try {
				if (propertiesInputStream != null)
					propertiesInputStream.close();
			} catch (IOException e) {
				// Logged by the ExceptionLogging aspect.
			}
		}

		return p; 
	}

	public static class BackupFileFilter implements FilenameFilter {
		final APRollingFileAppender appender;

		public BackupFileFilter(APRollingFileAppender appender) {
			this.appender = appender;
		}

		private final static String SEPARATOR = "";

		public boolean accept(File dir, String name) {
			// The regex is rebuilt from the appender's current fileName on every call. The base
			// name and extension are inserted as regex text, and the rename in rollOver uses its
			// own separator literal, which has to agree with SEPARATOR for backups to be found.
			return name.matches(this.appender.getBaseName() + SEPARATOR + DATE_REGEX + this.appender.getExtension());
		}
	}

	private static class BackupFileComparitor implements Comparator<File> {
		public int compare(File first, File second) {
			// Negated so that the sort runs in descending name order.
			return -first.getName().compareTo(second.getName());
		}
	}
}
