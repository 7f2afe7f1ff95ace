package com.mitebex.apex.component;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.channels.FileChannel;

import org.apache.LoggingOutputStream;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Redirects the System.out and System.err streams from the console to files.
 */
public abstract class AbstractStartUpLogger
{
	/**
	 * Captured when the class loads, so resetStdOutAndErr restores whatever streams were active at
	 * that moment.
	 */
	public static final PrintStream stdErrBackup =  System.err;
	public static final PrintStream stdOutBackup =  System.out;
	public static final String STARTUP_LOG_FILE_NAME_OUT_SUFFIX = ".out.log";
	public static final String STARTUP_LOG_FILE_NAME_ERR_SUFFIX = ".err.log";
	
	/* -------------------------------------------
	 * Methods to override in derived class
	 * -------------------------------------------*/
	public abstract String getLogDir();
	public abstract String getRootFileName();
	
	public static class TeeStream extends PrintStream
	{
		private final PrintStream out;
		private final FileChannel fileChannel;
		/**
		 * The file copy stops once the channel position reaches 10000000 bytes. The console still
		 * receives all output.
		 */
		private long maxFileSize = 10000000;
		
		/**
		 * Create a new stream with a file stream and a mirrored output console/stream.
		 * 
		 * @param console
		 * @param file
		 * @param fileChannel
		 */
		public TeeStream(PrintStream console, PrintStream file, FileChannel fileChannel)
		{
			super(console);
			this.out = file;
			this.fileChannel = fileChannel;
		}
		
		public long getMaxFileSize()
		{
			return (maxFileSize);
		}
		
		public void setMaxFileSize(long maxFileSize)
		{
			this.maxFileSize = maxFileSize;
		}
		
		@Override
		public void write(byte[] buf, int off, int len)
		{
			try
			{
				super.write(buf, off, len);
				
				// Position is checked before writing, so the last write can push the file past the
				// limit by up to len bytes.
				if (fileChannel.position() < this.maxFileSize) {
					out.write(buf, off, len);
				}
			}
			catch (Exception e) {
				// write failures are ignored
			}
		}
		
		@Override
		public void flush()
		{
			// Flushes the file first, then the console.
			out.flush();
			super.flush();
		}
	}
	
	protected void redirectSystemStreamsToLog()
	{
		final String logDir = getLogDir();
		StringBuilder rootPath = new StringBuilder();
		
		// first add the logPath
		if ((logDir != null) && (logDir.length() > 0)) {
			// A directory path without a trailing slash or backslash gets a backslash appended.
			if ((logDir.charAt(logDir.length() - 1) == '\\') || (logDir.charAt(logDir.length() - 1) == '/')) {
				rootPath.append(logDir);
			} else {
				rootPath.append(logDir);
				rootPath.append('\\');
			}
		}
		
		// then add the rootFileName
		rootPath.append(getRootFileName());
		
		PrintStream oldOut = System.out;   // Remember the original system out if our log files fail to open.
		try
		{
			@SuppressWarnings("resource")
			FileOutputStream fileStream = new FileOutputStream(rootPath.toString() + STARTUP_LOG_FILE_NAME_OUT_SUFFIX);
			PrintStream out = new PrintStream(fileStream);
			// The current System.out becomes the console side of the tee, so output still reaches
			// the console as well as the file.
			PrintStream tee = new TeeStream(System.out, out, fileStream.getChannel());
			System.setOut(tee);
		}
		catch (FileNotFoundException e) {
			oldOut.print(e.getMessage());
		}
		
		try
		{
			@SuppressWarnings("resource")
			FileOutputStream fileStream = new FileOutputStream(rootPath.toString() + STARTUP_LOG_FILE_NAME_ERR_SUFFIX);
			PrintStream out = new PrintStream(fileStream);
			// stdout and stderr are redirected separately. If one file fails to open, the other
			// redirection still happens, and the error is printed to the original out.
			PrintStream tee = new TeeStream(System.err, out, fileStream.getChannel());
			System.setErr(tee);
		}
		catch (FileNotFoundException e) {
			oldOut.print(e.getMessage());
		}
	}
	

	/**
     * Redirect the System streams to the log4j root logger.
     */
    protected void redirectSystemStreamsToLog4J()
    {
    	// Autoflush is on, so each println is passed to the root logger straight away.
    	System.setErr(new PrintStream(new LoggingOutputStream(Logger.getRootLogger(),Level.WARN),true));
    	System.setOut(new PrintStream(new LoggingOutputStream(Logger.getRootLogger(),Level.INFO),true));
    }
    
    public static void resetStdOutAndErr() {
    	System.setOut(stdOutBackup);
    	System.setErr(stdErrBackup);
    }
    
}
