package com.mitebex.installer.support.string;

import java.util.StringTokenizer;

/**
 * Utilities for String parsing.
 *
 */
public class StringUtils
{
	static final char CHAR_SINGLE_QUOTE = '\'';
	static final char CHAR_DOUBLE_QUOTE = '"';
	static final char CHAR_SEMICOLON = ';';
	static final char CHAR_FWDSLASH = '/';
	static final char CHAR_ASTERISK = '*';
	static final char CHAR_DASH = '-';
	static final char CHAR_LF = '\n';
	static final char CHAR_CR = '\r';
	static final char CHAR_FF = '\f';
	static final char CHAR_BKSP = '\b';
	static final char CHAR_TAB = '\t';
	static final char CHAR_SPACE = ' ';

	private StringUtils()
	{

	}

	/**
	 * Perform a look behind for a particular character.
	 * Start at the start position and work backwards to the beginning
	 * of the sql.  You hit the char you asked for with only whitespace
	 * in between.
	 * @return true if the separator was found.
	 * @param startPos	Where to start searching.
	 * @param theSeparator The char to look for.
	 * @param ignoreWhitespaceFlag Ignore spaces in between lookbehind.
	 * @param noInvalidIsValid If we search to the start of the string without finding
	 * an invalid character consider this valid.
	 */
	public static boolean SeparatorLookBehind( String theString, int startPos, char theSeparator,
			boolean ignoreWhitespaceFlag, boolean noInvalidIsValid )
	{
		// startPos must be below the string length or charAt throws. A negative startPos skips the
		// loop, and the result is just noInvalidIsValid.
		int intIndex = 0;

		// look backwards
		for( intIndex = startPos; intIndex >= 0; intIndex-- )
		{
			// The separator test comes first, so a whitespace separator still matches. CR, LF,
			// tab, form feed and backspace are always skipped; a space is skipped only when
			// ignoreWhitespaceFlag is set.
			char theChar = theString.charAt( intIndex );

			// found the thing we wanted - we're done
			if( theChar == theSeparator )
			{
				// we found the declaration end
				return( true );
			}
			else if( ( !ignoreWhitespaceFlag || theChar != CHAR_SPACE ) &&
					// not the thing we wanted and not whitespace we can skip
					theChar != CHAR_CR && theChar != CHAR_LF && theChar != CHAR_TAB &&
                    theChar != CHAR_FF && theChar != CHAR_BKSP )
			{
				// something bad we don't like
				break;
			}
		}

		// do we allow ins to -1
		if( noInvalidIsValid && intIndex < 0 )
		{
			return( true );
		}

		return( false );
	}

	/**
	 * Perform a look ahead for a particular character.
	 * Start at the start position and work forwards to the end
	 * of the sql.  You hit the char you asked for with only whitespace
	 * in between.
	 * @param startPos	Where to start searching.
	 * @param theSeparator The char to look for.
	 * @param ignoreWhitespaceFlag Ignore spaces in between lookahead.
	 * @param noInvalidIsValid If we search to the end of the string without finding
	 * an invalid character consider this valid.
	 */
	public static boolean SeparatorLookAhead( String theString, int startPos, char theSeparator,
			boolean ignoreWhitespaceFlag, boolean noInvalidIsValid )
	{
		// A startPos at or past the end skips the loop and returns noInvalidIsValid. A negative
		// startPos makes charAt throw.
		int intIndex = 0;

		// look ahead
		for( intIndex = startPos; intIndex < theString.length(); intIndex++ )
		{
			char theChar = theString.charAt( intIndex );

			// found the thing we wanted - we're done
			if( theChar == theSeparator )
			{
				// we found the declaration end
				return( true );
			}
			else if( ( !ignoreWhitespaceFlag || theChar != CHAR_SPACE ) &&
					// not the thing we wanted and not whitespace we can skip
					theChar != CHAR_CR && theChar != CHAR_LF && theChar != CHAR_TAB &&
			        theChar != CHAR_FF && theChar != CHAR_BKSP )
			{
				// something bad we don't like
				break;
			}
		}

		// do we allow ins to the length of the string
		if( noInvalidIsValid && intIndex >= theString.length() )
		{
			return( true );
		}

		return( false );
 	}

	public static String wrapString( String theString, int maxLength )
		throws Exception
	{
		// Local variables
		String lineSeparator = System.getProperty("line.separator");	// System line separator
		String outputString = "";			// String at output
		int columnCount = 0;				// Character column count

		// Splits on spaces only, so newlines stay inside words and are handled below.
		StringTokenizer theTokenizer = new StringTokenizer( theString, " " );
				// Tokenizer to break up the Stirng

		while( theTokenizer.hasMoreTokens() )
		{

			// The +1 counts the space before the word. With maxLength 10 and "hello world": hello
			// gives 0+5+1=6, leaving the column at 5. world gives 5+5+1=11, which is over 10, so
			// world starts a new line and the column ends at 5.
			String nextWord = theTokenizer.nextToken();	// Grab the next item to test

			// will this word cause us to go over the column limit
			if( ( columnCount + nextWord.length() + 1 ) > maxLength )
			{
				// yes - newline - reset column count
				outputString += lineSeparator;
				columnCount = 0;
			}
			else if( outputString.length() > 0 )
			{
				// not newlining and there is something ahead of us - add a space
				outputString += " ";
				columnCount++;
			}

			// add the word and update column
			outputString += nextWord;
			columnCount += nextWord.length();

			// does the word contain a newline
			int findIndex = nextWord.indexOf( lineSeparator );
			// The column restarts after the separator. For "ab", separator, "cd", the count
			// becomes the length of "cd", which is 2.
			if( findIndex != -1 )
			{

				if( nextWord.endsWith( lineSeparator ) )
				{
					// at the end - reset count
					columnCount = 0;
				}
				else
				{
					// somewhere not at the end - set column count after it
					columnCount = nextWord.length() - (findIndex + lineSeparator.length());
				}
			}

		}

		return( outputString );
	}
}
