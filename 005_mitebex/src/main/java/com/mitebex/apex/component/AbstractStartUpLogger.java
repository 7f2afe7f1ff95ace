/*
 * Routes the JVM's standard output and error either to log files alongside the console or to the
 * log4j root logger. The file route builds a path from the subclass's directory and base name,
 * then installs a TeeStream for each stream that copies to its file up to a size limit. The
 * streams present when the class is initialized are kept so resetStdOutAndErr can restore them.
 */
package com.mitebex.apex.component;

import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.channels.FileChannel;

import org.apache.LoggingOutputStream;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public abstract class AbstractStartUpLogger {
	public abstract String getLogDir();

	public abstract String getRootFileName();

	public static final String STARTUP_LOG_FILE_NAME_OUT_SUFFIX = ".out.log";
	public static final String STARTUP_LOG_FILE_NAME_ERR_SUFFIX = ".err.log";

	protected void redirectSystemStreamsToLog() {
		String logDir = getLogDir();

		StringBuilder rootPath = new StringBuilder();

		// A null or empty directory gives just the file name; directory "logs" with root "app"
		// gives "logs\app", and "logs/" gives "logs/app".
		if (logDir != null && logDir.length() > 0 ) {
			if (logDir.charAt(logDir.length() - 1) == '\\' || logDir.charAt(logDir.length() -
					1) == '/')
				rootPath.append(logDir);
			else {
				rootPath.append(logDir);
				rootPath.append('\\');
			}
		}
		rootPath.append(getRootFileName());

		try {
			FileOutputStream fileStream = new FileOutputStream(rootPath.toString() +
					STARTUP_LOG_FILE_NAME_OUT_SUFFIX);
			PrintStream out = new PrintStream(fileStream);
			// Wraps the current System.out, so calling this a second time chains a new tee onto
			// the first one.
			TeeStream tee = new TeeStream(System.out, out, fileStream.getChannel());
			System.setOut(tee);
		} catch (FileNotFoundException e) {
			// If the file cannot be opened, this stream stays unchanged and the error file is
			// still tried below.
			System.out.print(e.getMessage());
		}
		try {
			FileOutputStream fileStream = new FileOutputStream(rootPath.toString() +
					STARTUP_LOG_FILE_NAME_ERR_SUFFIX);
			PrintStream out = new PrintStream(fileStream);
			TeeStream tee = new TeeStream(System.err, out, fileStream.getChannel());
			System.setErr(tee);
		} catch (FileNotFoundException e) {
			System.out.print(e.getMessage());
		}
	}

	protected void redirectSystemStreamsToLog4J() {
		System.setErr(new PrintStream(new LoggingOutputStream(Logger.getRootLogger(), Level.WARN), true));
		System.setOut(new PrintStream(new LoggingOutputStream(Logger.getRootLogger(), Level.INFO), true));
	}

	public static class TeeStream extends PrintStream {

		private PrintStream out;
		private FileChannel fileChannel;

		/**
		 * Measured in bytes against the file channel's position: 10,000,000.
		 */
		private long maxFileSize = 10 * 1000 * 1000;

		public TeeStream(PrintStream console, PrintStream out,
						 FileChannel fileChannel) {
			super(console);
			this.out = out;
			this.fileChannel = fileChannel;
		}

		public long getMaxFileSize() {
			return maxFileSize;
		}

		public void setMaxFileSize(long maxFileSize) {
			this.maxFileSize = maxFileSize;
		}

		@SuppressExceptionLogging
		public void write(byte buf[], int off, int len) {
			// The console gets every write. The limit is tested on the position before this write,
			// so a write that starts under it is copied whole. Any throwable is caught and
			// printed, so the caller never sees a failure.
			try {
				super.write(buf, off, len);
				// Stop copying to the file once it has reached the size limit
				if (fileChannel.position() < maxFileSize)
					out.write(buf, off, len);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		public void flush() {
			super.flush();
			out.flush();
		}
	}
	
	/**
	 * Set once when the class is initialized, which happens before any redirect made through its
	 * methods.
	 */
	public static final PrintStream stdErrBackup;
	public static final PrintStream stdOutBackup;
	
	static {
			stdErrBackup = System.err;
			stdOutBackup = System.out;
	}
	
	public static void resetStdOutAndErr() {
		System.setOut(stdOutBackup);
		System.setErr(stdErrBackup);
	}
}
