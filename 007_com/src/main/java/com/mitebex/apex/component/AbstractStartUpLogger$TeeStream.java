package com.mitebex.apex.component;

import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.io.PrintStream;
import java.nio.channels.FileChannel;

/**
 *
 * A stream that writes to two other streams, like the Unix tee command
 *
 */
public class AbstractStartUpLogger$TeeStream extends PrintStream
	{
		private PrintStream out;
		private FileChannel fileChannel;
		private long maxFileSize = 10000000;
		
		
		
		/***********************************************************************
		 * TeeStream
		 * 
		 * TeeStream class constructor
		 */
		public AbstractStartUpLogger$TeeStream(PrintStream console, PrintStream file, FileChannel channel)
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
