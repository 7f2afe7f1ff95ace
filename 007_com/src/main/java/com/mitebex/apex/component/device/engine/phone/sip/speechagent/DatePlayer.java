/*
 * Speaks a date and time on a SIP call. play reads the text as epoch milliseconds, then as a
 * full-style date/time, and otherwise speaks the text unchanged. A parsed date goes to
 * playDateWithRecordings, which branches on the language code. In the English branch the format
 * string is split into tokens, each token queues recording names for the day, month, year, hour,
 * minute or second, and each name is played from a file under a per-language folder below the
 * phone install directory when that file exists, or spoken as text when it does not. The other
 * branch formats the date with SimpleDateFormat and speaks numbers as text, while all names and
 * markers come from static tables built at class load by prepare and unmask.
 */
package com.mitebex.apex.component.device.engine.phone.sip.speechagent;

import com.mitebex.apex.component.device.engine.phone.PlayType;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipCall;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Plays a date and time according to a formatting string, using
 * prerecorded files where they exist and the plain text otherwise.
 */
class DatePlayer extends AbstractPlayer 
{
	/**
	 * Stores the install directory, which is the root that getSipDatePath builds on, and the
	 * default format, which replaces an empty format string in both date branches.
	 */
	DatePlayer( String phoneInstallDir, String defaultPlayDateFormat, SipCall call )
	{
		super( call );
		m_defaultPlayDateFormat = defaultPlayDateFormat;
		m_phoneInstallDir = phoneInstallDir;
	}
	
	/**
	 * @param text - the date as milliseconds or as a full date/time string;
	 * 		an empty string plays the current date
	 */
	@Override
	@SuppressExceptionLogging
	void play( final Map<String, AbstractPlayer> playerMap, final PlayType playType, final String text, final String type, 
			final String voice, final String languageCode, boolean isInterruptable ) throws TelviroMediaException
	{
		// d stays null when both parse attempts fail, and the check at the end uses that to skip
		// the recordings because the raw text has already been spoken.
		Date d = null;
		
		// A null text throws NullPointerException here, so callers must pass an empty string to
		// play the current moment.
		if ( text.length() > 0 ) {
			try
			{
				// Any text that parses as a long is taken as milliseconds since the epoch, so "0"
				// plays the epoch itself and negative values play earlier dates.
				long ticks = Long.parseLong(text);
				d = new Date(ticks);
			}
			catch ( NumberFormatException e )
			{
				// The failure is only logged; control falls through to the full date/time parse
				// below.
				logWarn (LogMessages.FAILED_TO_PARSE_LONG);
			}
			
			if (d==null) 
			{
				// Uses FULL style for both date and time in the default locale, so the text must
				// begin with a date and time written in that style or parse throws ParseException.
				DateFormat dfFull = DateFormat.getDateTimeInstance ( DateFormat.FULL, DateFormat.FULL);
				
				try
				{
					d = dfFull.parse (text);
				}
				catch ( ParseException e )
				{
					// not a date, play the text as it is
					getCall().play( text, isInterruptable );
				}
			}
		}
		else {
			// An empty text plays the current moment.
			d = new Date();
		}

		if (d!=null) 
		{
			// The type argument serves as the format string, and a null time zone makes the later
			// steps use the JVM default zone.
			playDateWithRecordings(playerMap, d, null, type, voice, languageCode, isInterruptable );
		}
	}

	/**
	 * Plays the date using the recordings of the given language.
	 * 
	 * @param d The date to play.  
	 * @param tz The TimeZone to use to play the date.  If null 
	 * 		will use the Java default TimeZone.
	 * @param formatString The formatString used to 
	 * 		output the information; empty for the default format.
	 * @throws TelviroMediaException
	 * 
	 * @param isInterruptable
	 */
	void playDateWithRecordings(final Map<String, AbstractPlayer> playerMap, final Date d, final TimeZone tz, 
			final String formatString, final String voice, final String languageCode, boolean isInterruptable ) throws TelviroMediaException
	{
		// The comparison ignores case, so any casing of the English code takes the recordings
		// branch; a null languageCode throws NullPointerException.
		if ( languageCode.equalsIgnoreCase( LANG_EN ) )
		{
			playEnglishDateWithRecordings( playerMap, d, tz, formatString, voice, languageCode, isInterruptable );
			return;
		}
		
		playNonEnglishDateWithRecordings( playerMap, d, tz, formatString, voice, languageCode, isInterruptable );
		
	}
	/**
	 * Plays the time using the recordings of the given language.
	 * 
	 * @param d The date to play.  
	 * @param tz The TimeZone to use to play the date.
	 * @param formatString The formatString used to 
	 * 		output the information.
	 * @throws TelviroMediaException
	 * 
	 * @param isInterruptable
	 */
	void playTime(  final Date d , final TimeZone tz, 
			final String formatString, final String languageCode, boolean isInterruptable ) throws TelviroMediaException {
		if ( languageCode.equalsIgnoreCase( LANG_EN ) )
		{
			playEnglishTime( d, tz, formatString, languageCode, isInterruptable );
			return;
		}
		
		// The non-English time path takes no language code because it speaks numbers as plain text
		// instead of looking up recordings.
		playNonEnglishTime( d, tz, formatString, isInterruptable );
	}

	/**
	 * Collects the day, month and year recordings named by the format string,
	 * plays them and then plays the time.
	 */
	private void playEnglishDateWithRecordings( final Map<String, AbstractPlayer> playerMap, final Date d, final TimeZone tz, final String f, 
			final String voice, final String languageCode, boolean isInterruptable ) throws TelviroMediaException
	{
		String formatString = f;
		// An empty format falls back to the default given to the constructor.
		if ( formatString.length() == 0 ) {
			formatString = getDefaultPlayDateFormat();
		}
		
		TimeZone lTz = tz;
		if (lTz==null) {
			lTz = TimeZone.getDefault(); 
		}
		
		// Each marker is replaced with a space so the split below yields one token per date field.
		String markersToReplace[] 
		                  = {    "", "" };
		
		String cleanFormat = formatString;
		
		for ( String str : markersToReplace ) {
			cleanFormat = cleanFormat.replace( str, " " );
		}
		
		String[] cleanFormatArray = cleanFormat.split( " " );
		
		String mainString = cleanFormatArray[0];
		int firstFormatIndex = 0;
		
		
		// When the first token is the phrase prefix, the date formatted with PHRASE_DATE_FORMAT is
		// first handed to the PHRASE player from playerMap and the field loop starts at the second
		// token; playerMap must hold that entry or the call throws NullPointerException.
		if ( mainString.trim().equalsIgnoreCase( PHRASE_PREFIX ) ) {
			
			SimpleDateFormat sdf = new SimpleDateFormat( PHRASE_DATE_FORMAT );
			sdf.setTimeZone( lTz );
			String playString = sdf.format( d );
			
			// play this string formatted
			AbstractPlayer recPlayer = playerMap.get(PlayType.PHRASE.name());
			recPlayer.play( playerMap, PlayType.PHRASE, playString, "", voice, languageCode, isInterruptable );
			firstFormatIndex = 1;
			// Drops the first three characters of the format and trims it, so the pause check and
			// the time step below see the format without the prefix.
			formatString = formatString.substring( 3 ).trim();
		}
		
		// The calendar uses the chosen zone so the day, month and year fields match the zone the
		// caller asked for.
		GregorianCalendar gc = new GregorianCalendar( lTz );
		gc.setTime( d );
		
		List<String> list = new ArrayList<String>();
		
		// Each token is tested for day, then month, then year, and only the first match adds
		// names, so a token matching several markers yields one field.
		for ( int i = firstFormatIndex; i < cleanFormatArray.length; i++ ) {
			String theDay = cleanFormatArray[i].trim();
			// This should be dayOfMonth
			if ( cleanFormatArray[i].trim().contains( "" ) ) {
				addDayFile( list, gc, theDay );
			}
			
			// This should be month
			else if ( cleanFormatArray[i].trim().contains( "" ) ) {
				addMonthFile( list, gc, theDay );
			}
			
			// This should be Year
			else if ( cleanFormatArray[i].trim().contains( YEAR ) ) {
				addYearFile( list, gc, theDay );
			}
		}
		
		// The folder is computed once and shared by every queued name.
		String sipDatePath = getSipDatePath( getPhoneInstallDir(), languageCode );
		
		for ( Iterator<String> iterator = list.iterator(); iterator.hasNext(); )
		{
			
			String playString = iterator.next();
			
			// The file name is the folder, the recording name and FILE_EXTENSION joined without
			// separators, which is why getSipDatePath ends with a separator.
			String fileName = sipDatePath + playString + "" + FILE_EXTENSION;
			
			File fileToPlay = new File( fileName );
			
			// An IOException on an existing file is only logged and the loop moves on, so one
			// broken recording leaves a gap instead of stopping the rest.
			if ( fileToPlay.exists() ) {
				try
				{
					getCall().play( fileToPlay, isInterruptable );
				}
				catch ( IOException e )
				{
					logError( LogMessages.IO_EXCEPTION, e.getMessage() );
				}
			}
			else {
				// no recording, play the text instead
				getCall().play( playString, isInterruptable );
			}
		}
		
		// pause between the date and the time
		if ( list.size() > 0 ) {
			
			// The 500 ms pause happens only when some date name was queued and the format also
			// holds a time marker; it blocks the calling thread.
			if ( formatString.contains("") || formatString.contains("") || formatString.contains("") ) {
				
				try
				{
					Thread.sleep( 500 );
				}
				catch ( InterruptedException e )
				{
					// ignored, the time is played anyway
				}
			}
		}
		
		// playEnglishTime reads its own tokens from the same format and queues only hour, minute
		// and second names, so the date fields are not repeated.
		playEnglishTime(d, lTz, formatString, languageCode, isInterruptable);
	}

	/**
	 * Plays the date part with the date formatter and the time part
	 * through {@link #playTime}.
	 */
	private void playNonEnglishDateWithRecordings( final Map<String, AbstractPlayer> playerMap, final Date d , final TimeZone tz,
			final String f, final String voice, final String languageCode, boolean isInterruptable ) throws TelviroMediaException
	{

		String formatString = f;
			if ( formatString.length() == 0 ) {
				formatString = getDefaultPlayDateFormat();
			}
			
			TimeZone lTz = tz;
			if (lTz==null) {
				lTz = TimeZone.getDefault(); 
			}
			
			boolean isPlayedDate = false;
			
			// Unlike the English branch, which compares the first token ignoring case, this branch
			// lower-cases the whole format and checks its start.
			if ( formatString.toLowerCase().startsWith( PHRASE_PREFIX ) ) {
				SimpleDateFormat sdf = new SimpleDateFormat( PHRASE_DATE_FORMAT );
				sdf.setTimeZone( lTz );
				String playString = sdf.format( d );
				
				// play this string formatted
				AbstractPlayer recPlayer = playerMap.get(PlayType.PHRASE.name());
				recPlayer.play( playerMap, PlayType.PHRASE, playString, "", voice, languageCode, isInterruptable );
				formatString = formatString.substring( 3 ).trim();
			}

			// When any date marker is present the format is rewritten into a SimpleDateFormat
			// pattern and spoken as one formatted string by playDate.
			if ( formatString.contains( "" ) || formatString.contains( "" ) || formatString.contains( "" ) )
			{
				isPlayedDate = true;
				String playDateFormat = formatString.replace( "", DATE_FORMAT_REPLACEMENT );
				playDateFormat = playDateFormat.replace( "", "" );
				playDate( d , lTz, playDateFormat, isInterruptable );
			}
			// The time part is played only when a time marker is present, and the pause before it
			// happens only if a date was spoken first.
			if ( formatString.contains( "" ) || formatString.contains( "" ) || formatString.contains( "" ) )
			{
				if ( isPlayedDate ) {
					// pause between the date and the time
					try
					{
						Thread.sleep( 500 );
					}
					catch ( InterruptedException e )
					{
						// ignored, the time is played anyway
					}
				}
				
				String playTimeFormat = formatString.replace ( "", "" );
				// playTime checks the language again; on this path the code is not English, so it
				// reaches playNonEnglishTime.
				playTime( d , lTz, playTimeFormat, languageCode, isInterruptable );
			}
	}
	
	private void addDayFile( List<String> list, Calendar gc, String day )
	{
		// DAY_OF_MONTH runs from 1 to 31, so day 1 is DAYS[0] and day 31 is DAYS[30]; the token
		// text is not used.
		int fieldValue = gc.get( Calendar.DAY_OF_MONTH );
		list.add( DAYS[fieldValue-1] );
	}

	private void addMonthFile( List<String> list, Calendar gc, String dateFormat )
	{
		// Calendar.MONTH is zero-based, January being 0, so it indexes MONTHES directly.
		int fieldValue = gc.get( Calendar.MONTH );
		list.add( MONTHES[fieldValue] );
	}

	private void addYearFile( List<String> list, Calendar gc, String dateFormat )
	{
		// Splits the year into its last two digits and its century part: 2023 gives hundredth 23
		// and thousandth 20, 1905 gives 5 and 19.
		int year = gc.get( Calendar.YEAR );
		// last two digits of the year
		int hundredth = year%100;
		// century part of the year
		int thousandth = (year-hundredth)/100;
		
		// A token equal to YEAR plays only the last two digits: 2000 queues NUMBERS[0] twice, 2005
		// queues NUMBERS[0] then NUMBERS[5], and 2023 queues NUMBERS[23].
		if ( dateFormat.equalsIgnoreCase( YEAR ) )
		{
			// only the last two digits
			if ( hundredth == 0 )
			{
				list.add( NUMBERS[ hundredth ] );
				list.add( NUMBERS[ hundredth ] );
				return;
			}
			if ( hundredth < 10 )
			{
				list.add( NUMBERS[ 0 ] );
				list.add( NUMBERS[ hundredth ] );
				return;
			}
			list.add( NUMBERS[ hundredth ] );
			return;
		}
		
		// A century part ending in zero is read as thousands: 2023 gives NUMBERS[2], THOUSAND,
		// AND, NUMBERS[23], and 2000 ends with NUMBERS[0].
		if ( thousandth%10 == 0 )
		{
			list.add( NUMBERS[ thousandth/10 ] );
			
			list.add( THOUSAND );
			
			list.add( AND );
			
			list.add( NUMBERS[ hundredth ] );
			return;
		}

		// Otherwise the year is read as two pairs: 1999 gives NUMBERS[19] and NUMBERS[99], while
		// 1905 puts O between NUMBERS[19] and NUMBERS[5].
		list.add( NUMBERS[ thousandth ] );
		
		if ( hundredth < 10 )
		{
			list.add( O );
			
			list.add( NUMBERS[ hundredth ] );
			return;
		}
		
		list.add( NUMBERS[hundredth] );
	}

	
	private void playEnglishTime( final Date d , final TimeZone tz,
			final String formatString, final String languageCode, boolean isInterruptable ) throws TelviroMediaException
	{
		// Falls back to the default zone because playTime can be called directly with a null zone.
		TimeZone lTz = tz;
		if (lTz==null) {
			lTz = TimeZone.getDefault(); 
		}
		
		// As in the date branch, each time marker becomes a space so every field ends up as its
		// own token.
		String markersToReplace[] 
		                  = {    "", "", 
				"" };
		
		String cleanFormat = formatString;
		
		for ( String str : markersToReplace ) {
			cleanFormat = cleanFormat.replace( str, " " );
		}
		
		String[] cleanFormatArray = cleanFormat.split( " " );
		
		int firstFormatIndex = 0;
		
		GregorianCalendar gc = new GregorianCalendar( lTz );
		gc.setTime( d );
		List<String> list = new ArrayList<String>();
		
		for ( int i = firstFormatIndex; i < cleanFormatArray.length; i++ ) {
			String theDay = cleanFormatArray[i].trim();
			// This should be hour
			if ( cleanFormatArray[i].trim().contains( "" ) ) {
				// The 12-hour layout is chosen when the whole format contains HOUR_12, and the
				// second flag, also read from the whole format, suppresses the AM/PM name after
				// the hour.
				addHourFile( list, gc, theDay, formatString.contains( HOUR_12 ), formatString.contains( "" ) );
			}
			
			// This should be minute
			else if ( cleanFormatArray[i].trim().contains( "" ) ) {
				// The minute gets the same 12-hour flag but no skip flag.
				addMinuteFile( list, gc, theDay, formatString.contains( HOUR_12 ) );
			}
			
			// This should be second
			else if ( cleanFormatArray[i].trim().contains( "" ) ) {
				addSecondFile( list, gc, theDay );
			}
		}
		
		String sipDatePath = getSipDatePath( getPhoneInstallDir(), languageCode );
		
		for ( Iterator<String> iterator = list.iterator(); iterator.hasNext(); )
		{
			
			String playString = iterator.next();
			
			String fileName = sipDatePath + playString + "" + FILE_EXTENSION;
			
			File fileToPlay = new File( fileName );
			
			if ( fileToPlay.exists() ) {
				try
				{
					getCall().play( fileToPlay, isInterruptable );
				}
				catch ( IOException e )
				{
					logError( LogMessages.IO_EXCEPTION, e.getMessage() );
				}
			}
			else {
				// no recording, play the text instead
				getCall().play( playString, isInterruptable );
			}
		}
	}
	
	private void playNonEnglishTime( final Date d , final TimeZone tz,
			final String formatString, boolean isInterruptable ) throws TelviroMediaException
	{
		// Each field is formatted with its own pattern and parsed back into an int, so a pattern
		// giving non-digit text throws NumberFormatException; parsing also drops leading zeros, so
		// minute "05" is spoken as "5".
		DateFormat df = new SimpleDateFormat( HOUR_STR );
		df.setTimeZone( tz );
		int fieldValue = new Integer(df.format (d));
		logDebug( LogMessages.PLAY_HOUR, d.toString(), fieldValue);
		// Hour and minute are always spoken, each as a separate text play.
		getCall().play(Integer.toString(fieldValue), isInterruptable );
		
		df = new SimpleDateFormat( MINUTE_STR );
		df.setTimeZone( tz );
		fieldValue = new Integer(df.format (d));
		logDebug( LogMessages.PLAY_MINU, d.toString(), fieldValue);
		getCall().play(Integer.toString(fieldValue), isInterruptable );
		
		df = new SimpleDateFormat( SECOND_STR );
		df.setTimeZone( tz );
		fieldValue = new Integer(df.format (d));
		// The seconds are always formatted, but they are spoken only when the format holds the
		// seconds marker.
		if ( formatString.contains( "" ) )
		{
			logDebug( LogMessages.PLAY_SEC, d.toString(), fieldValue);
			getCall().play(Integer.toString(fieldValue), isInterruptable );
		}
	}
	
	private void addHourFile( List<String> list, Calendar gc,
			String string, boolean is12layout, boolean skipAmPm )
	{
		// Calendar.HOUR runs from 0 to 11 and HOUR_OF_DAY from 0 to 23, so the 12-hour layout maps
		// 0 to 12 for noon and midnight.
		int fieldValue = gc.get( is12layout ? Calendar.HOUR : Calendar.HOUR_OF_DAY );
		
		// on the 12 hour clock noon and midnight are twelve, not zero
		if ( is12layout && fieldValue == 0 )
		{
			fieldValue = 12;
		}
		
		// On the 24-hour clock hours below ten are read digit by digit: 0 queues NUMBERS[0] twice,
		// 7 queues NUMBERS[0] then NUMBERS[7], and 15 queues NUMBERS[15].
		if ( !is12layout && fieldValue == 0 )
		{
			list.add( NUMBERS[ 0 ] );
			list.add( NUMBERS[ 0 ] );
		}
		else if ( !is12layout && fieldValue < 10 )
		{
			list.add( NUMBERS[ 0 ] );
			list.add( NUMBERS[ fieldValue ] );
		}
		else
		{
			list.add( NUMBERS[fieldValue] );
		}
		
		// AM or PM is added only on the 12-hour clock and only when not skipped; HOUR_OF_DAY below
		// 12 selects AM, so 00:30 is AM and 12:30 is PM.
		if ( skipAmPm || !is12layout )
		{
			return;
		}
		
		if ( gc.get( Calendar.HOUR_OF_DAY ) < 12 )
		{
			list.add( AM );
		}
		else
		{
			list.add( PM );
		}
	}
	
	private void addMinuteFile( List<String> list, Calendar gc,
			String string, boolean is12layout )
	{
		int fieldValue = gc.get( Calendar.MINUTE );
		
		// Minutes below ten get a leading zero name: 5 queues NUMBERS[0] then NUMBERS[5], while 42
		// queues NUMBERS[42].
		if ( fieldValue < 10 )
		{
			list.add( NUMBERS[ 0 ] );
			list.add( NUMBERS[ fieldValue ] );
		}
		else
		{
			list.add( NUMBERS[fieldValue] );
		}
		
		// On the 12-hour clock the minute always adds AM or PM, using the same HOUR_OF_DAY rule as
		// addHourFile.
		if ( !is12layout )
		{
			return;
		}
		
		if ( gc.get( Calendar.HOUR_OF_DAY ) < 12 )
		{
			list.add( AM );
		}
		else
		{
			list.add( PM );
		}
	}

	private void addSecondFile( List<String> list, Calendar gc, String string )
	{
		// Queues AND, the number and a unit; 0 and 1 both take SECOND and 2 to 59 take SECONDS, so
		// NUMBERS must reach index 59.
		int fieldValue = gc.get( Calendar.SECOND );
		
		list.add( AND );
		list.add( NUMBERS[fieldValue] );
		if ( fieldValue <= 1 )
		{
			list.add( SECOND );
		}
		else
		{
			list.add( SECONDS );
		}
	}
	
	private void playDate( final Date d , final TimeZone tz, final String formatString, boolean isInterruptable ) throws TelviroMediaException
	{
		TimeZone lTz = tz;
		if (lTz==null) {
			lTz = TimeZone.getDefault(); 
		}

		// The whole date is spoken as one formatted string rather than through recordings.
		DateFormat df = new SimpleDateFormat( formatString );
		df.setTimeZone (lTz);
		
		String str = df.format (d);
		logDebug( LogMessages.PLAY_DATE, d.toString(), str);
		getCall().play( str, isInterruptable );
	}

	private String getSipDatePath( final String phoneInstallDir, final String languageCode )
	{
		// The separator is read from the system property named by SEPARATOR_PROPERTY.
		final String fs = System.getProperty( SEPARATOR_PROPERTY );
		StringBuffer sb = new StringBuffer();
		sb.append( phoneInstallDir );
		sb.append( fs ).append( FOLDER_1 );
		sb.append( fs ).append( FOLDER_2 );
		sb.append( fs ).append( FOLDER_3 );
		// The language code is lower-cased so each language's recordings sit in one folder
		// whatever casing the caller uses.
		sb.append( fs ).append( languageCode.toLowerCase() );
		sb.append( fs ).append( FOLDER_4 );
		// The trailing separator lets callers append a recording name directly.
		sb.append( fs );
		return sb.toString();
	}
	private String getDefaultPlayDateFormat()
	{
		return m_defaultPlayDateFormat;
	}

	private String getPhoneInstallDir()
	{
		return m_phoneInstallDir;
	}

	// the first step of the string unmasking
	private static char[] prepare( String masked )
	{
		// Strings of exactly one character get an extra XOR with 0x56 before unmask; longer
		// strings pass through unchanged.
		char[] chars = masked.toCharArray();
		if ( chars.length == 1 )
		{
			chars[0] ^= 0x56;
		}
		return chars;
	}

	// the second step of the string unmasking
	private static String unmask( char[] chars )
	{
		// Each character is XORed with one of five keys chosen by its index modulo 5, so the key
		// sequence repeats every five characters.
		for ( int i = 0; i < chars.length; i++ )
		{
			int key;
			switch ( i % 5 )
			{
			case 0:
				key = 73;
				break;
			case 1:
				key = 33;
				break;
			case 2:
				key = 107;
				break;
			case 3:
				key = 17;
				break;
			default:
				key = 86;
				break;
			}
			chars[i] = (char) ( chars[i] ^ key );
		}
		// Interning gives equal results one shared instance.
		return new String( chars ).intern();
	}

	/**
	 * Format used when a caller passes an empty format string.
	 */
	private String m_defaultPlayDateFormat;
	/**
	 * Root directory under which getSipDatePath builds the per-language recordings folder.
	 */
	private String m_phoneInstallDir;

	/**
	 * Filled once by the static block below; DAYS[0] names the first day of the month.
	 */
	static String [] DAYS;
	/**
	 * Indexed by the zero-based Calendar.MONTH value.
	 */
	static String [] MONTHES;
	/**
	 * NUMBERS[n] names the number n, used for the digits of years, hours, minutes and seconds.
	 */
	static String [] NUMBERS;
	static String THOUSAND;
	static String AND;
	static String AM;
	static String PM;
	static String SECOND;
	static String SECONDS;
	/**
	 * Name placed between the century and a year digit below ten, as in the 1905 example.
	 */
	static String O;
	
	/**
	 * These initializers run in textual order before the static block, which is safe because
	 * prepare and unmask are static methods that touch no other field.
	 */
	private static final String LANG_EN							= unmask( prepare( "" ) );
	private static final String SECOND_STR							= unmask( prepare( "" ) );
	private static final String MINUTE_STR							= unmask( prepare( "" ) );
	private static final String HOUR_STR							= unmask( prepare( "" ) );
	private static final String FOLDER_1							= unmask( prepare( "" ) );
	private static final String FOLDER_4							= unmask( prepare( "" ) );
	private static final String SEPARATOR_PROPERTY					= unmask( prepare( "" ) );
	private static final String FOLDER_3							= unmask( prepare( "" ) );
	private static final String FOLDER_2							= unmask( prepare( "" ) );
	private static final String FILE_EXTENSION						= unmask( prepare( "" ) );
	/**
	 * A token containing YEAR selects the year, and a token equal to it selects the two-digit
	 * form.
	 */
	private static final String YEAR 								= unmask( prepare( "" ) );
	private static final String PHRASE_PREFIX						= unmask( prepare( "" ) );
	private static final String PHRASE_DATE_FORMAT					= unmask( prepare( "" ) );
	/**
	 * The presence of this marker anywhere in the format selects the 12-hour layout.
	 */
	private static final String HOUR_12								= unmask( prepare( "" ) );
	/**
	 * Replacement text that turns the date markers into a pattern SimpleDateFormat understands.
	 */
	private static final String DATE_FORMAT_REPLACEMENT				= unmask( prepare( "" ) );

	static {
		DAYS = new String[] {
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) )
		};

		MONTHES = new String[] {
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) )
		};

		NUMBERS = new String[] {
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) ),
				unmask( prepare( "" ) )
		};

		// The single-word names are built once here along with the tables.
		THOUSAND = unmask( prepare( "" ) );
		AND = unmask( prepare( "" ) );
		AM = unmask( prepare( "" ) );
		PM = unmask( prepare( "" ) );
		SECOND = unmask( prepare( "" ) );
		SECONDS = unmask( prepare( "" ) );
		// O is assigned directly rather than through unmask.
		O = "";
	}
}
