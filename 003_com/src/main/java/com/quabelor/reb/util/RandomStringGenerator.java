/*
 * Builds strings by drawing each character uniformly from a 37-symbol table filled once when the
 * class loads.
 */
package com.quabelor.reb.util;

import java.util.Random;

/**
 * Generates a random string of digits, lowercase letters a-z and spaces, using java.util.Random.
 */
public class RandomStringGenerator
{
	/**
	 * Index layout: 0-9 hold digits, 10-35 hold 'a' to 'z', and 36 holds the space.
	 */
	private static final char[] SYMBOLS = new char[10 + 26 + 1];

	static
	{
		for (int idx = 0; idx < 10; ++idx)
		{
			SYMBOLS[idx] = (char) ('0' + idx);
		}

		for (int idx = 10; idx < 36; ++idx)
		{
			SYMBOLS[idx] = (char) ('a' + idx - 10);
		}

		SYMBOLS[36] = ' ';
	}

	private final Random numberGenerator = new Random();

	public String generate(int length)
	{
		if (length < 0)
		{
			throw new IllegalArgumentException("length < 0: " + length);
		}

		char[] buf = new char[length];

		for (int i = 0; i < buf.length; ++i)
		{
			// nextInt(37) returns 0 to 36, so every draw is a valid index; a length of 0 gives the
			// empty string.
			buf[i] = SYMBOLS[numberGenerator.nextInt(SYMBOLS.length)];
		}

		return new String(buf);
	}
}
