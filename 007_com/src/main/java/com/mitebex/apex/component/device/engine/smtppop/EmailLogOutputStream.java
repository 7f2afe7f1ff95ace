/*
 * Collects the bytes a mail session writes into a growable buffer and, on flush, writes them as
 * one debug log entry with credentials masked. write appends under the object lock. flush takes
 * the trimmed buffer and resets the count inside a synchronized block. It then applies the POP and
 * IMAP masking outside the lock and logs the result through a LogProxy that is created on first
 * use.
 */
package com.mitebex.apex.component.device.engine.smtppop;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.foundation.log.LogProxy;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Class is responsible for providing an output stream to business classes.
 */
public class EmailLogOutputStream extends OutputStream
{

	public static boolean z;
	private static final String PASSWORD_PREFIX = decode("");
	private static final String LOGIN_PREFIX = decode("");
	/**
	 * Starting capacity only; write grows the buffer past it.
	 */
	private static final int MAX_BUFFER_SIZE = 1024;

	private byte[] buf;
	private int count;
	private transient LogProxy logger;
	/**
	 * Stream constructor initialized byte buffer.
	 */
	public EmailLogOutputStream()
	{
		buf = new byte[MAX_BUFFER_SIZE];
		count = 0;
	}

	// Reverses the XOR applied to the stored string literals.
	private static String decode(String encoded)
	{
		// The same position-modulo-5 XOR scheme as in the configuration agent, with a different
		// set of masks.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++){
			int mask;
			switch (i % 5){
				case 0:
					mask = 121;
					break;
				case 1:
					mask = 125;
					break;
				case 2:
					mask = 13;
					break;
				case 3:
					mask = 108;
					break;
				default:
					mask = 29;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * Synchronized so that concurrent first calls create only one LogProxy.
	 */
	private synchronized LogProxy getLogger()
	{
		if (logger == null){
			logger = new LogProxy(getClass());
		}

		return logger;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void write(int character) throws IOException
	{
		// resize buffer if needed
		int newcount = count + 1;
		// Capacity doubles, or grows to newcount if that is larger: when a full 1024-byte buffer
		// gets its 1025th byte, the bytes move into a 2048-byte array.
		if (newcount > buf.length){
			byte b[] = new byte[Math.max(buf.length << 1, newcount)];
			System.arraycopy(buf, 0, b, 0, count);
			buf = b;
		}

		// Only the low eight bits of character are kept.
		buf[count] = (byte) character;
		count = newcount;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Responsible for masking the password that follows <code>PASSWORD_PREFIX</code> or <code>LOGIN_PREFIX</code> in
	 * the buffered mail session output before it is written to the debug log.
 	 */
	@Override
	public void flush() throws IOException
	{
		super.flush();

		String bufStr = null;
		synchronized (this) {
			// Resetting count in the same block means bytes written after this snapshot start the
			// next log entry.
			bufStr = (new String(buf, 0, count)).trim();
			count = 0;
		}

		// Output that is empty or only whitespace logs nothing.
		if ((bufStr != null) && (bufStr.length() > 0)){

			// POP masking runs before IMAP masking, and each step handles only the first
			// occurrence of its prefix.
			bufStr = getPOPLogString(bufStr);
			bufStr = getIMAPLogString(bufStr);

			getLogger().logDebug(LogMessages.EMAIL_SIMPLE_MESSAGE, new Object[] {bufStr});
		}
	}

	private String getPOPLogString(String logStr)
	{
		// Text from after the prefix up to the next newline is replaced by MASK, and the newline
		// and the rest are kept: "A\nPFXsecret\nB" becomes "A\nPFX" + MASK + "\nB".
		int prefixLoc = logStr.indexOf(PASSWORD_PREFIX);
		if (prefixLoc >= 0){
			String start = logStr.substring(0, prefixLoc);
			String end;
			int lineEndLoc;
			for (lineEndLoc = prefixLoc + PASSWORD_PREFIX.length();
					(lineEndLoc < logStr.length())   &&
					(logStr.charAt(lineEndLoc) != '\n');
					lineEndLoc++);

			end = logStr.substring(lineEndLoc, logStr.length());
			logStr = start + PASSWORD_PREFIX + MASK + end;
		}

		return logStr;
	}

	private String getIMAPLogString(String logStr)
	{
		// Keeps the text after the prefix up to and including the last space before the line end,
		// appends MASK, and drops everything after it, later lines included: "PFXuser pw\nnext"
		// becomes "PFXuser " + MASK. With no space, only the prefix plus MASK remains.
		int loginLoc = logStr.indexOf(LOGIN_PREFIX);
		if (loginLoc >= 0){
			String start = logStr.substring(0, loginLoc);
			String end = "";
			int passwdLoc;
			for (passwdLoc = loginLoc + LOGIN_PREFIX.length();
					(passwdLoc < logStr.length())  &&
					(logStr.charAt(passwdLoc) != '\n') ;
					passwdLoc++){
				if (logStr.charAt(passwdLoc) == ' '){
					end = logStr.substring(loginLoc + LOGIN_PREFIX.length(), passwdLoc + 1);

				}
			}

			end = end + MASK;
			logStr = start + LOGIN_PREFIX + end;
		}

		return logStr;
	}
	
	/**
	 * As a static field it is set when the class initialises, before any flush can use it.
	 */
	private static final String MASK = decode("");
}
