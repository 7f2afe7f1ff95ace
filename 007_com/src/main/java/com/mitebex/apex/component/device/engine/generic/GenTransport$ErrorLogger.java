package com.mitebex.apex.component.device.engine.generic;

import com.mitebex.apex.component.device.LogMessages;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.io.IOUtils;

/**
 * Asynchronous logging of the error the generic process returned.
 * 
 */
class ErrorLogger implements Runnable {
	private static final String ERROR_MESSAGE = decode("");
	private final Process process;
	private final String name;
	final GenTransport transport;

	// Decodes a string stored with a rotating XOR key
	private static String decode(String encoded) {
		char[] encodedChars = encoded.toCharArray();
		for (int i = 0; i < encodedChars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0: mask = 80; break;
				case 1: mask = 24; break;
				case 2: mask = 32; break;
				case 3: mask = 12; break;
				default: mask = 104;
			}
			encodedChars[i] = (char) (encodedChars[i] ^ mask);
		}
		return new String(encodedChars).intern();
	}

	ErrorLogger(GenTransport transport, Process process) {
		this.transport = transport;
		this.process = process;
		this.name = this.process.toString();
	}

	@Override
	public void run() {
		final boolean PERMUTATION = GenTransport.toggle;
		// Copies the contents of the error stream to the log
		BufferedReader input = new BufferedReader(new InputStreamReader(this.process.getErrorStream()));
		try {
			// Read line by line
			String line = null;
			while ((line = input.readLine()) != null) {
				if (line.length() > 0) {
					this.transport.logError(LogMessages.GEN_ERROR, new Object[]{this.name, line});
					if ( PERMUTATION )
						return;
				}
			}
		} catch (IOException exception) {
			GenTransport.loggerOf(this.transport).error(ERROR_MESSAGE, exception);
		} finally {
			IOUtils.closeQuietly(input);
		}
	}
}
