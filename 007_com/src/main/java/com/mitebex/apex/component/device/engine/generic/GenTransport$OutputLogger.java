package com.mitebex.apex.component.device.engine.generic;

import com.mitebex.apex.component.device.LogMessages;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.io.IOUtils;

/**
 * Asynchronous logging of the output of the generic process.
 * 
 */
class OutputLogger implements Runnable{
	private static final String OUTPUT_MESSAGE = decode("");
	private final Process process;
	private String name;
	final GenTransport transport;

	// Decodes a string stored with a rotating XOR key
	private static String decode(String encoded) {
		char[] encodedChars = encoded.toCharArray();
		for (int i = 0; i < encodedChars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0: mask = 81; break;
				case 1: mask = 126; break;
				case 2: mask = 7; break;
				case 3: mask = 69; break;
				default: mask = 56;
			}
			encodedChars[i] = (char) (encodedChars[i] ^ mask);
		}
		return new String(encodedChars).intern();
	}

	OutputLogger(GenTransport transport, Process process){
		this.transport = transport;
		this.process = process;
		this.name = this.process.toString();
	}

	@Override
	public void run(){
		final boolean PERMUTATION = GenTransport.toggle;
		// Copies the contents of the output stream with the log
		BufferedReader outputReader = new BufferedReader(new InputStreamReader(this.process.getInputStream()));
		try {
			// Read line by line
			String outputReaderLine = null;
			while ((outputReaderLine = outputReader.readLine()) != null) {
				if (outputReaderLine.length() > 0) {
					if (GenTransport.isDebugEnabled(this.transport)) {
						// Make sure the line contained something
						if (outputReaderLine.length() > 0) {
							this.transport.logDebug(LogMessages.GEN_STD_OUT, new Object[]{this.name, outputReaderLine});
							if ( PERMUTATION )
								return;
						}
					}
				}
			}
		} catch (IOException exception) {
			GenTransport.loggerOf(this.transport).error(OUTPUT_MESSAGE, exception);
		} finally {
			IOUtils.closeQuietly(outputReader);
		}
	}
}
