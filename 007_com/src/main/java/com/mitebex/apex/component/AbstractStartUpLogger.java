package com.mitebex.apex.component;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.apache.LoggingOutputStream;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import java.nio.channels.FileChannel;

public abstract class AbstractStartUpLogger {
	
	public abstract String getLogDir();
	
	public abstract String getRootFileName();
	
	/***********************************************************************
	 * redirectSystemStreamsToLog
	 * 
	 * Replaces	Console stdout and stderr with streams that output to
     * .out/.err files. The streams are tee'd so that existing System.out 
     * and err streams still print out to console.
	 */
	protected void redirectSystemStreamsToLog()
	{
		String logDirectory = getLogDir();
		StringBuilder bldr = new StringBuilder();
		if (logDirectory != null && logDirectory.length() > 0)
		{
			if ((logDirectory.charAt(logDirectory.length() - 1) == '\\')
					|| (logDirectory.charAt(logDirectory.length() - 1) == '/'))
			{
				bldr.append(logDirectory);
			}
			else
			{
				bldr.append(logDirectory);
				bldr.append('\\');		
			}
		}

		bldr.append(getRootFileName());
		
		try {
			FileOutputStream outFileStream = new FileOutputStream(bldr.toString() + STARTUP_LOG_FILE_NAME_OUT_SUFFIX);
			PrintStream fileOutPs = new PrintStream(outFileStream);
	        System.setOut(new TeeStream(System.out, fileOutPs, outFileStream.getChannel()));
		} catch (FileNotFoundException e) {
			System.out.print(e.getMessage());
		}
		
        try {
			FileOutputStream errFileStream = new FileOutputStream(bldr.toString() + STARTUP_LOG_FILE_NAME_ERR_SUFFIX);
			PrintStream fileErrPs = new PrintStream(errFileStream);
	        System.setErr(new TeeStream(System.err, fileErrPs, errFileStream.getChannel()));
		} catch (FileNotFoundException e) {
			System.out.print(e.getMessage());
		}
	}
	
	/***********************************************************************
	 * redirectSystemStreamsToLog4J 
     * Redirects stderr and stdout to the log4j layer
	 * 
	 */
	protected void redirectSystemStreamsToLog4J()
	{
		// Redirect system streams to log4j
        Logger l = Logger.getRootLogger();
        System.setErr(new PrintStream(new LoggingOutputStream(l, Level.WARN), true));
        System.setOut(new PrintStream(new LoggingOutputStream(l, Level.INFO), true));		
	}
	
	/***********************************************************************
	 * resetStdOutAndErr
	 * 
	 * Sets stdOut and stdErr to the Console streams
	 */
	public static void resetStdOutAndErr()
	{
		System.setOut(stdOutBackup);
		System.setErr(stdErrBackup);
	}
	
	public final static PrintStream stdErrBackup = System.err;
	public final static PrintStream stdOutBackup = System.out;
	
	
	public final static String STARTUP_LOG_FILE_NAME_OUT_SUFFIX = ".out.log";
	public final static String STARTUP_LOG_FILE_NAME_ERR_SUFFIX = ".err.log";

/**
 *
 * A stream that writes to two other streams, like the Unix tee command
 *
 */
public static class TeeStream extends PrintStream
	{
		private PrintStream out;
		private FileChannel fileChannel;
		private long maxFileSize = 10000000;
		
		
		
		/***********************************************************************
		 * TeeStream
		 * 
		 * TeeStream class constructor
		 */
		public TeeStream(PrintStream console, PrintStream file, FileChannel channel)
		{
			super(console);
			out = file;
			fileChannel = channel;
		}
		
		/***********************************************************************
		 * getMaxFileSize
		 * 
		 * Retrieves the maximum size of the log file
		 *
		 * @return Maximum size of the log file
		 */
		public long getMaxFileSize()
		{
			return maxFileSize;
		}

		/***********************************************************************
		 * setMaxFileSize
		 * 
		 * Sets the maximum size of the log file
		 *
		 * @param maxFileSize Maximum size of the log file
		 */
		public void setMaxFileSize(long maxFileSize)
		{
			this.maxFileSize = maxFileSize;
		}

	    /**
	     * Writes only if the file size is under the max
	     * Otherwise ignores
		 */
		@Override
		@SuppressExceptionLogging
	    public void write(byte[] buf, int off, int len)
	    {
			 try {
				 super.write(buf, off, len);
				 if (fileChannel.position() < maxFileSize)
				 {
					 out.write(buf, off, len);
				 }
			} catch (Throwable t) {
				t.printStackTrace();
			}
	    }

		@Override
	    public void flush()
	    {
	        super.flush();
	        out.flush();
	    }
	    

	}
}
