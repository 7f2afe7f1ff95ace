/*
 * Rewrites one script line in up to three passes: sign runs, a sign before a '$' variable, then
 * '=' followed by a sign. Each pass runs only if the whole line matches its own pattern. Each pass
 * works from the previous pass's buffer when that buffer holds text, so later passes see earlier
 * rewrites. The patterns and replacement pieces are held as encoded constants that are decoded
 * once when the class loads.
 */
package com.mitebex.foundation.interpreter.invoqscript.parser;

import com.mitebex.foundation.FoundationObject;

class ScriptParserHelper 
extends FoundationObject
{
	/**
	 * Each pattern gates one pass of preprocessLine and must match the entire line, because
	 * String.matches is used.
	 */
	private final static String 
	REG_EX = decode(""),
	REG_EX_EX1 = decode(""),
	REG_EX_EX2 = decode("");
	
	/**
	 * Replacement text: passes two and three emit these elements in place of consumed characters.
	 */
	private final static String strings[] = { decode(""), decode(""), decode("") };
	
	// Strings are stored XOR-encoded with a repeating five-value key
	private static String decode (String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++)
		{
			int key;
			// The key repeats every five characters, so positions 0, 5, 10 share a key; because
			// XOR is its own inverse, encoding and decoding are the same operation.
			switch (index % 5)
			{
				case 0:
					key = 69;
					break;
				case 1:
					key = 41;
					break;
				case 2:
					key = 20;
					break;
				case 3:
					key = 110;
					break;
				default:
					key = 8;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
	
	String preprocessLine (String line)
	{	
		// Stays the untouched input when no pass appends anything to the buffer.
		String newLine = line;
		StringBuffer buffer = new StringBuffer ();

		boolean finished = (line.matches(REG_EX));
		if (finished)
		{
			// Here we are going to make sure that we do not have consecutive '+' symbols
			int total = line.length();
			int index = 0;
			int offset2 = 0;
		
			// then check for "-+" and "+-" with zero or more spaces between the characters
			while (index < total)
			{
				// A '-' in the last position fails this test and is copied as ordinary text, while
				// a '+' always enters the branch.
				if ((line.charAt(index) == '+') ||
					((line.charAt(index) == '-') && ((index + 1) < total)))
				{
					buffer.append(line.charAt(index));
					offset2 = index+1;
					while (Character.isWhitespace(line.charAt(offset2)))
					{
						++offset2;
					}
					// Example "a+ +b": after "a+", the space is skipped, the second '+' is
					// followed by 'b' rather than '$', so one space is emitted and that '+' is
					// dropped, giving "a+ b".
					if ((line.charAt(offset2) == '+') &&
						((offset2 + 1) < total) && 
						(line.charAt(offset2+1) != '$'))
					{
						
						buffer.append (" ");
						++offset2;
					}
					else if (((line.charAt(offset2) == '-') || (offset2 != (index+1))) && 
						((offset2 + 1) < total) && 
						(line.charAt(offset2+1) != '$'))
					{
						// Whitespace that was skipped, or a '-', collapses to a single space; the
						// character at offset2 is kept for the next iteration.
						buffer.append (" ");
					}
					index = offset2;
				}
				else
				{
					buffer.append(line.charAt(index++));
				}
			}
		}

		finished = (line.matches(REG_EX_EX1));
		if (finished)
		{
			if (buffer.length() > 0)
			{
				// Start from the first pass's output rather than the raw line.
				line = buffer.toString();
				buffer.setLength(0);
			}
			int total = line.length();
			int index = 0;
			int offset2 = 0;
		
			// replace a second sign that directly precedes a '$' variable
			while (index < total)
			{
				if ((line.charAt(index) == '+') ||
					((line.charAt(index) == '-') && ((index + 1) < total)))
				{
					buffer.append(line.charAt(index));
					offset2 = index+1;
					// Unlike pass one, each whitespace character is kept as a space here.
					while(Character.isWhitespace(line.charAt (offset2)))
					{
						buffer.append (" ");
						++offset2;
					}
					if ((line.charAt(offset2) == '+') &&
						((offset2 + 1) < total) && 
						(line.charAt(offset2+1) == '$'))
					{
						
						// The '+' before '$' is consumed and strings[2] is written in its place.
						buffer.append (strings[2]);
						++offset2;
					}
					else if (((line.charAt(offset2) == '-') || (offset2 != (index+1))) && 
						((offset2 + 1) < total) && 
						(line.charAt(offset2+1) == '$'))
					{
						// The character at offset2 is consumed and strings[0] is written in its
						// place.
						buffer.append (strings[0]);
						++offset2;
					}
					index = offset2;
				}
				else
				{
					buffer.append(line.charAt(index++));
				}
			}
		}
		
		finished = (line.matches(REG_EX_EX2));
		if (finished)
		{
			if (buffer.length() > 0)
			{
				line = buffer.toString();
				buffer.setLength(0);
			}
			int total = line.length();
			int index = 0;
			int offset2 = 0;
		
			// after each '=', drop whitespace and separate a following sign with a space
			while (index < total)
			{
				if ((line.charAt(index) == '='))
				{
					// Each '=' is replaced by strings[1], and the whitespace after it is dropped.
					buffer.append(strings[1]);
					offset2 = index+1;
					while(Character.isWhitespace(line.charAt (offset2)))
					{
						++offset2;
					}
					// Example "x= -y": the output is strings[1], then "- y", with the sign
					// separated from its operand.
					if (((offset2 < total) && (line.charAt(offset2) == '+')) ||
						(line.charAt(offset2) == '-'))
					{
						buffer.append (line.charAt(offset2));
						buffer.append(" ");
						++offset2;
					}
					index = offset2;
				}
				else
				{
					buffer.append(line.charAt(index++));
				}
			}
		}

		// The line is replaced only when some pass produced output.
		if (buffer.length() > 0)
		{
			newLine = buffer.toString();
		}

		return newLine;
	}
}
