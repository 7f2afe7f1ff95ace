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
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * This class is used to play a date to a SIP phone. If recordings of dates are available on the file system, these
 * are played. Otherwise the name of the missing recording is passed to
 * {@link SipCall#play(String, boolean)} for playback.
 */
class DatePlayer 
    extends AbstractPlayer
{
    private String defaultPlayDateFormat;
    private String phoneInstallDir;

    static String[] DAYS;
    static String[] MONTHES;
    static String[] NUMBERS;
    static String THOUSAND;
    static String AND;
    static String O;
    static String AM;
    static String PM;
    static String SECOND;
    static String SECONDS;

    /* constants decoded when the class is loaded */
    private static final String[] STRINGS;

    static 
    {
        STRINGS = new String[17];
        STRINGS[0] = decode(prepare(""));
        STRINGS[1] = decode(prepare(""));
        STRINGS[2] = decode(prepare(""));
        STRINGS[3] = decode(prepare(""));
        STRINGS[4] = decode(prepare(""));
        STRINGS[5] = decode(prepare(""));
        STRINGS[6] = decode(prepare(""));
        STRINGS[7] = decode(prepare(""));
        STRINGS[8] = decode(prepare(""));
        STRINGS[9] = decode(prepare(""));
        STRINGS[10] = decode(prepare(""));
        STRINGS[11] = decode(prepare(""));
        STRINGS[12] = decode(prepare(""));
        STRINGS[13] = decode(prepare(""));
        STRINGS[14] = decode(prepare(""));
        STRINGS[15] = decode(prepare(""));
        STRINGS[16] = decode(prepare(""));

        int i = 0;
        
        /* setup the days */
        DAYS = new String[39];
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        DAYS[i++] = decode(prepare(""));
        
        /* setup the months */
        MONTHES = new String[12];
        i = 0;
        MONTHES[i++] = decode(prepare(""));
        MONTHES[i++] = decode(prepare(""));
        MONTHES[i++] = decode(prepare(""));
        MONTHES[i++] = decode(prepare(""));
        MONTHES[i++] = decode(prepare(""));
        MONTHES[i++] = decode(prepare(""));
        MONTHES[i++] = decode(prepare(""));
        MONTHES[i++] = decode(prepare(""));
        MONTHES[i++] = decode(prepare(""));
        MONTHES[i++] = decode(prepare(""));
        MONTHES[i++] = decode(prepare(""));
        MONTHES[i++] = decode(prepare(""));
        
        /* setup the numbers */
        NUMBERS = new String[100];
        i = 0;
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        NUMBERS[i++] = decode(prepare(""));
        
        THOUSAND = decode(prepare(""));
        AND = decode(prepare(""));
        O = "";
        AM = decode(prepare(""));
        PM = decode(prepare(""));
        SECOND = decode(prepare(""));
        SECONDS = decode(prepare(""));
        
    }
    
    /**
     * Create an instance of this class.
     * 
     * @param phoneInstallDir The phone_install_dir are we playing this for.
     * @param defaultPlayDateFormat The default play_date_format to use if the play_date_format variable isn't used.
     * @param instance the call to play to.
     */
    DatePlayer(String phoneInstallDir, String defaultPlayDateFormat, 
                    SipCall instance)
    {
        super(instance);
        
        this.defaultPlayDateFormat = defaultPlayDateFormat;
        this.phoneInstallDir = phoneInstallDir;
    }
    
    /**
     * Play a date.
     * 
     * This date could be a number of milliseconds or a formatted String object.
     * @param playerMap the map of PlayTypes to player objects; the PlayType is the key in the map, 
     * and key is an instance of the player.
     * @param playType the type of element to play.
     * @param dateString the String object with the date and time. A number of milliseconds since 1/1/1970
     * or another format {@link DateFormat#getDateTimeInstance(int, int)} : (use date style full, time style full)
     * @param playDateFormat the format of the date to be played.
     * @param recordingPath the path to the recordings directory.
     * @param language the playback language.
     * @param async True to play asynchronously.
     * @return whether the player's play() method was successful.
     * @throws TelviroMediaException 
     */
    @Override
    @SuppressExceptionLogging
    boolean play(Map<String, AbstractPlayer> playerMap, PlayType playType, String dateString, String playDateFormat, 
                    String recordingPath, String language, boolean async) throws TelviroMediaException
    {
        Date date = null;

        if (dateString.length() > 0)
        {
            try
            {
                long dateLong = Long.parseLong(dateString);
                date = new Date(dateLong);
            }
            catch(NumberFormatException nfe)
            {
                logWarn(LogMessages.FAILED_TO_PARSE_LONG, new Object[0]);
            }
            
            if (date == null)
            {
                DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
                try
                {
                    date = df.parse(dateString);
                }
                catch (ParseException exc)
                {
                    /* if the parse fails then just use the string verbatim
                     * that the user sent us
                     */
                    getCall().play(dateString, async);
                }
            }
        }
        else
        {
            date = new Date();
        }
        
        if (date != null) 
        {
            this.playDateWithRecordings(playerMap, date, null, playDateFormat, 
                                        recordingPath, language, async);
        }
        return true;
    }
    
    /**
     * Utility method to play a {@link Date} object using recordings. <b>Note</b> this
     * method does not open or close the {@link SipCall} uri.
     * 
     * @param playerMap the map of PlayTypes to player objects; the PlayType is the key in the map, 
     * and key is an instance of the player.
     * @param date the date to play.
     * @param timeZone the timezone for the date.
     * @param playDateFormat the format of the date to be played.
     * @param recordingPath the path to the recordings directory.
     * @param language the playback language.
     * @param async True to play asynchronously.
     * @throws TelviroMediaException if an exception occurs playing the date.
     */
    void playDateWithRecordings(Map<String, AbstractPlayer> playerMap, Date date, TimeZone timeZone, 
                    String playDateFormat, String recordingPath, String language, boolean async)
        throws TelviroMediaException
    {
        if (language.equalsIgnoreCase(STRINGS[0]))
        {
            playEnglishDateWithRecordings(playerMap, date, timeZone, playDateFormat, 
                            recordingPath, language, async);
        }
        else
        {
            playNonEnglishDateWithRecordings( playerMap, date, timeZone, playDateFormat, 
                            recordingPath, language, async);
        }
    }
    
    /**
     * Utility method to play the time of a {@link Date} object. <b>Note</b> this
     * method does not open or close the {@link SipCall} uri.
     * 
     * @param date the date to play.
     * @param timeZone the timezone for the date.
     * @param dateFormat the format of the time to be played.
     * @param language the playback language.
     * @param async True to play asynchronously.
     * @throws TelviroMediaException if an exception occurs playing the time.
     */
    void playTime(Date date, TimeZone timeZone, String dateFormat, 
                    String language, boolean async)
        throws TelviroMediaException
    {
        if (language.equalsIgnoreCase(STRINGS[0]))
        {
            playEnglishTime( date, timeZone, dateFormat, language, async);
        }
        else
        {
            playNonEnglishTime(date, timeZone, dateFormat, async);
        }
    }
    
    /**
     * Private utility method to play a {@link Date} object using
     * recordings.
     * @param playerMap the map of PlayTypes to player objects; the PlayType is the key in the map, 
     * and key is an instance of the player.
     * @param date the date to play.
     * @param timeZone the timezone for the date.
     * @param playDateFormat the format of the date to be played.
     * @param recordingPath the path to the recordings directory.
     * @param language the playback language.
     * @param async True to play asynchronously.
     * @throws TelviroMediaException if an exception occurs playing the date.
     */
    private void playEnglishDateWithRecordings(Map<String, AbstractPlayer> playerMap, Date date, TimeZone timeZone, 
                    String playDateFormat, String recordingPath, String language, boolean async) 
        throws TelviroMediaException
    {
        String datePart;

        if (playDateFormat.length() == 0)
        {
            playDateFormat = this.getDefaultPlayDateFormat();
        }

        if(timeZone == null)
        {
            timeZone = TimeZone.getDefault();
        }

        /* first tokenized the split parts of the format. We are only interested in
         * the date parts not the time parts.
         */
        datePart = playDateFormat.replace("", " ");
        datePart = datePart.replace("", " ");
        String tokens[] = datePart.split(" ");

        /* if the first token is the time then play it in it's correct position */
        int startIndex = 0;
        if (tokens[0].trim().equalsIgnoreCase(STRINGS[3]))
        {
            SimpleDateFormat hourMinuteFormat = new SimpleDateFormat(STRINGS[1]);
            hourMinuteFormat.setTimeZone(timeZone);
            String timeString = hourMinuteFormat.format(date);

            /* play in the time */
            AbstractPlayer timePlayer = playerMap.get(PlayType.PHRASE.name());
            timePlayer.play(playerMap, PlayType.PHRASE, timeString, "", recordingPath, language, async);

            /* now trim off the time from the play_date_format and continue as normal */
            playDateFormat = playDateFormat.substring(3).trim();
            startIndex++;
        }

        /* need the GregorianCalender so that we play the correct month, correct days, etc */
        Calendar calendar = new GregorianCalendar(timeZone);
        calendar.setTime(date);
        List<String> sipFileList  = new ArrayList<String>();

        /* now iterate the the remaining play date format pieces so that we can play
         * the date correct.
         */
        for (int i = startIndex; i < tokens.length; i++)
        {
            if (tokens[i].trim().contains(""))
            {
                this.addDayFile(sipFileList, calendar, tokens[i].trim());
            }
            else if (tokens[i].trim().contains(""))
            {
                this.addMonthFile(sipFileList, calendar, tokens[i].trim());
            }
            else if (tokens[i].trim().contains(STRINGS[7]))
            {
                this.addYearFile(sipFileList, calendar, tokens[i].trim());
            }
        }
        
        String sipDatePath = this.getSipDatePath(this.getPhoneInstallDir(), language);
        for (String month : sipFileList)
        {
            File sipFile = new File(sipDatePath + month + "" + STRINGS[8]);
            if (sipFile.exists())
            {
                try
                {
                    getCall().play(sipFile, async);
                }
                catch (IOException ioException)
                {
                    logError(LogMessages.IO_EXCEPTION, new Object[]{ioException.getMessage()});
                }
                continue;
            }
            
            /* no recording, so play the name instead */
            getCall().play(month, async);
        }

        if (sipFileList.size() > 0)
        {
            /* sleep for a bit before playing the time */
            if (playDateFormat.contains("") ||
                playDateFormat.contains("") ||
                playDateFormat.contains("") )
            {
                try
                {
                    Thread.sleep(500); //sleep for 1/2 a second
                }
                catch (InterruptedException exc)
                {
                    /* just continue - let the exception log catch it */
                }
            }
        }
        
        //This is where we play the time - after the date is played.
        playEnglishTime(date, timeZone, playDateFormat, language, async);
    }

    /**
     * Private utility method to play a {@link Date} object using
     * recordings. This is for all languages that aren't english.
     * @param playerMap the map of PlayTypes to player objects; the PlayType is the key in the map, 
     * and key is an instance of the player.
     * @param date the date to play.
     * @param tz the timezone for the date.
     * @param playDateFormat the format of the date to be played.
     * @param recordingPath the path to the recordings directory.
     * @param language the playback language.
     * @param async True to play asynchronously.
     * @throws TelviroMediaException if an exception occurs playing the date.
     */
    private void playNonEnglishDateWithRecordings(Map<String, AbstractPlayer> playerMap, Date date, TimeZone tz, 
                    String playDateFormat, String recordingPath, String language, boolean async) 
        throws TelviroMediaException
    {
        boolean sleep = false;
        
        if (playDateFormat.length() == 0)
        {
            playDateFormat = getDefaultPlayDateFormat();
        }

        if(tz == null)
        {
            tz = TimeZone.getDefault();
        }

        if (playDateFormat.toLowerCase().startsWith(STRINGS[3]))
        {
            SimpleDateFormat hourMinuteFormat = new SimpleDateFormat(STRINGS[1]);
            
            hourMinuteFormat.setTimeZone(tz);
            String timeString = hourMinuteFormat.format(date);
            
            /* play in the time */
            AbstractPlayer timePlayer = playerMap.get(PlayType.PHRASE.name()); 
            timePlayer.play(playerMap, PlayType.PHRASE, timeString, "", recordingPath, language, async);
            
            /* now trim off the time from the play_date_format and continue as normal... */
            playDateFormat = playDateFormat.substring(3).trim();
        }
        
        /* play the date part of the format */
        if (playDateFormat.contains("") ||
            playDateFormat.contains("") ||
            playDateFormat.contains(""))
        {
            sleep = true;
            playDate(date, tz, playDateFormat.replace("", STRINGS[2]).replace("", ""), async);
        }
        
        
        /* play the time part of the format */
        if (playDateFormat.contains("") ||
            playDateFormat.contains("") ||
            playDateFormat.contains(""))
        {
            if (sleep)
            {
                try
                {
                    Thread.sleep(500);
                }
                catch (InterruptedException exc)
                {
                    // just continue
                }
            }
            playDateFormat = playDateFormat.replace("", "");
            playTime(date, tz, playDateFormat, language, async);
        }
    }

    /**
     * Add the file name for the day of the month.
     * @param sipFileList the list of sip files.
     * @param calendar the calendar to base the day on.
     * @param token the parsed token.
     */
    private void addDayFile(List<String> sipFileList, Calendar calendar, String token)
    {
        /* get the day of the month of the event. Calendar.DAY_OF_MONTH is the value that
         * is portable so that we can handle different locales being displayed.
         */
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        
        /* the day of the month starts at 1, the array at 0 */
        sipFileList.add(DAYS[day - 1]); 
    }

    /**
     * Add the file name for the month.
     * @param sipFileList the list of sip files.
     * @param calendar the calendar to base the day on.
     * @param token the parsed token.
     */
    private void addMonthFile(List<String> sipFileList, Calendar calendar, String token)
    {
        /* the Calendar version months are zero based... so the months are
         * January as Calendar.JANUARY
         * February as Calendar.FEBRUARY
         * March as Calendar.MARCH
         * April as Calendar.APRIL
         * May as Calendar.MAY
         * June as Calendar.JUNE
         * July as Calendar.JULY
         * August as Calendar.AUGUST
         * September as Calendar.SEPTEMBER
         * October as Calendar.OCTOBER
         * November as Calendar.NOVEMBER
         * December as Calendar.DECEMBER
         * Undecimber (if needed) Calendar.UNDECIMBER
         */
        int month = calendar.get(Calendar.MONTH);
        sipFileList.add(MONTHES[month]);
    }
    
    /**
     * Add the file names for the year.
     * @param sipFileList the list of sip files.
     * @param calendar the calendar to base the day on.
     * @param token the parsed token.
     */
    private void addYearFile(List<String> sipFileList,
                                    Calendar calendar, String token)
    {
        int year = calendar.get(Calendar.YEAR);
        int yearDigits = year % 100;
        int extraZerosCount = (year - yearDigits)/100;
        
        if (token.equalsIgnoreCase(STRINGS[7]))
        {
            /* then we play the year in digit form */
            if (yearDigits == 0)
            {
                /* this is the last two digits of the year, for example 2000 would have a
                 * last two digits of 00.
                 */
                sipFileList.add(NUMBERS[yearDigits]);
                sipFileList.add(NUMBERS[yearDigits]);
            }
            else if (yearDigits < 10)
            {
                sipFileList.add(NUMBERS[0]);
                sipFileList.add(NUMBERS[yearDigits]);
            }
            else
            {
                /* otherwise just play the year */
                sipFileList.add(NUMBERS[yearDigits]);
            }
            
            return;
        }
       
        /* the only token it can be at this point it's the long format,
         * for example nineteen hundred eighty six
         * for the year 1986
         */
        if (extraZerosCount%10 == 0)
        {
            /* a round number of centuries is played as thousands */
            sipFileList.add(NUMBERS[extraZerosCount/10]);
            sipFileList.add(THOUSAND);
            sipFileList.add(AND);
            sipFileList.add(NUMBERS[yearDigits]);
            return;
        }
        
        /* the century part of the year */
        sipFileList.add(NUMBERS[extraZerosCount]);

        if (yearDigits < 10)
        {
            sipFileList.add(O); 
            sipFileList.add(NUMBERS[yearDigits]);
            return;
        }

        /* the last two digits of the year */
        sipFileList.add(NUMBERS[yearDigits]);
    }

    /**
     * Play an english time to the SIP phone.
     * 
     * @param date The date and time to play.
     * @param tz The timezone the date is in.
     * @param dateFormat The dateFormat to use for formatting.
     * @param language The language.
     * @param async True to play asynchronously.
     * @throws TelviroMediaException Thrown upon failure to play the time.
     */
    private void playEnglishTime(Date date, TimeZone tz, String dateFormat,
                                    String language, boolean async)
        throws TelviroMediaException
    {
        if(tz == null)
        {
            tz = TimeZone.getDefault();
        }
        
        String datePart = dateFormat.replace("", " ");
        datePart = datePart.replace("", " ");
        datePart = datePart.replace("", " "); 
        String tokens[] = datePart.split(" ");
        
        Calendar calendar = new GregorianCalendar(tz);
        calendar.setTime(date);
        
        /* the recordings work on a pretty basic idea. They get there hour, minute and second 
         * file names. So what we do is parse the elements of the calendar based on the values 
         * we get from parsing the date format. Finally have a constructed list of file names. 
         * Once we have rated all the tokens we dump all the files in the order they already are orderd in.
         */
        List<String> sipFileList = new ArrayList<String>();
        
        for (int i = 0; i < tokens.length; i++)
        {
            if (tokens[i].trim().contains(""))
            {
                this.addHourFile(sipFileList, calendar, tokens[i].trim(),
                                 dateFormat.contains(STRINGS[9]), dateFormat.contains(""));
            }
            else if (tokens[i].trim().contains(""))
            {
                this.addMinuteFile(sipFileList, calendar, tokens[i].trim(),
                                   dateFormat.contains(STRINGS[9]));
            }
            else if (tokens[i].trim().contains(""))
            {
                this.addSecondFile(sipFileList, calendar, tokens[i].trim());
            }
        }
        
        String sipDatePath = this.getSipDatePath(this.getPhoneInstallDir(), language);
        for (String month : sipFileList)
        {
            File sipFile = new File(sipDatePath + month + "" + STRINGS[8]);
            
            if (sipFile.exists())
            {
                try
                {
                    getCall().play(sipFile, async);
                }
                catch (IOException ioException)
                {
                    logError(LogMessages.IO_EXCEPTION, new Object[]{ioException.getMessage()});
                }
                continue;
            }

            /* no recording, so play the name instead */
            getCall().play(month, async);
        }
    }

    /**
     * Play the time in a non-english language: the hour, the minute and,
     * when the format asks for it, the second.
     * 
     * @param date the date.
     * @param tz the timezone for the date.
     * @param dateFormat the format of the date.
     * @param async Asynchronous play?
     * @throws TelviroMediaException if the play fails.
     */
    private void playNonEnglishTime(Date date, TimeZone tz,
                                    String dateFormat, boolean async)
        throws TelviroMediaException
    {
        /* play the hour */
        SimpleDateFormat dateFormatter = new SimpleDateFormat(STRINGS[4]);
        dateFormatter.setTimeZone(tz);
        int hour = new Integer(dateFormatter.format(date)).intValue();
        
        logDebug(LogMessages.PLAY_HOUR, new Object[]{date.toString(), hour});
        getCall().play(Integer.toString(hour), async);
        
        /* play the minute section */
        dateFormatter = new SimpleDateFormat(STRINGS[5]);
        dateFormatter.setTimeZone(tz);
        int minute = new Integer(dateFormatter.format(date)).intValue();
        logDebug(LogMessages.PLAY_MINU, new Object[]{date.toString(), minute});
        getCall().play(Integer.toString(minute), async);
       
        /* play the second section */
        dateFormatter = new SimpleDateFormat(STRINGS[6]);
        dateFormatter.setTimeZone(tz);
        int second = new Integer(dateFormatter.format(date)).intValue();

        if (dateFormat.contains(""))
        {
            logDebug(LogMessages.PLAY_SEC, new Object[]{date.toString(), second});
            getCall().play(Integer.toString(second), async);
        }
    }

    /**
     * Add the correct file names for the correct hour.
     * 
     * @param fileNames A list of file names to add to.
     * @param calendar The date we're working witch.
     * @param format THe token this session represents.
     * @param increasedDigitSet True to use the 12 hour clock followed by am/pm.
     * @param onTheHour When set, don't play the am/pm.
     */
    private void addHourFile(List<String> fileNames, Calendar calendar, String format, 
                                    boolean increasedDigitSet, boolean onTheHour)
    {
        int hour = calendar.get((increasedDigitSet) ? Calendar.HOUR : Calendar.HOUR_OF_DAY);
        
        /* on the 12 hour clock noon and midnight are twelve, not zero */
        if (increasedDigitSet && hour == 0)
        {
            hour = 12;
        }
        
        /* on the 24 hour clock an hour of one digit is preceded by a zero */
        if (!increasedDigitSet && hour == 0)
        {
            fileNames.add(NUMBERS[0]);
            fileNames.add(NUMBERS[0]);
        }
        else if (!increasedDigitSet && hour < 10)
        {
            fileNames.add(NUMBERS[0]);
            fileNames.add(NUMBERS[hour]);
        }
        else
        {
            fileNames.add(NUMBERS[hour]);
        }
        
        if (!onTheHour && increasedDigitSet)
        {
            /* check the am or pm */
            int hours = calendar.get(Calendar.HOUR_OF_DAY);
            if (hours < 12)
            {
                fileNames.add(AM);
            }
            else
            {
                fileNames.add(PM);
            }
        }
    }

    /**
     * Add the correct file names for the minute.
     * @param fileNames A list of file names to add to.
     * @param calendar The date we're working witch.
     * @param token THe token this session represents.
     * @param onTheHour When set, play the am/pm after the minute.
     */
    private void addMinuteFile(List<String> fileNames, Calendar calendar, String token, boolean onTheHour)
    {
        int minute = calendar.get(Calendar.MINUTE);

        /* a minute of one digit is preceded by a zero */
        if (minute < 10)
        {
            fileNames.add(NUMBERS[0]);
            fileNames.add(NUMBERS[minute]);
        }
        else
        {
            fileNames.add(NUMBERS[minute]); 
        }
       
        if (onTheHour)
        {
            /* check the am or pm */
            int hours = calendar.get(Calendar.HOUR_OF_DAY);
            if (hours < 12)
            {
                fileNames.add(AM);
            }
            else
            {
                fileNames.add(PM);
            }
        }
    }

    /**
     * Add the correct file names for the second.
     * @param fileNames A list of file names to add to.
     * @param calendar The date we're working witch.
     * @param token THe token this session represents.
     */
    private void addSecondFile(List<String> fileNames, Calendar calendar, String token)
    {
        int second = calendar.get(Calendar.SECOND);

        fileNames.add(AND);
        fileNames.add(NUMBERS[second]);
        
        if (second <= 1)
        {
            fileNames.add(SECOND);
        }
        else
        {
            fileNames.add(SECONDS);
        }
    }

    /**
     * Play the date.
     * 
     * @param date The date to play.
     * @param timeZone The timezone to use.
     * @param dateFormat The dateFormat to use.
     * @param async True to play asynchronously.
     * @throws TelviroMediaException Thrown upon failure to play the date.
     *  */
    private void playDate(Date date, TimeZone timeZone, String dateFormat, boolean async)
        throws TelviroMediaException
    {
        if(timeZone == null)
        {
            timeZone = TimeZone.getDefault();
        }
        
        DateFormat dateFormatter = new SimpleDateFormat(dateFormat);
        dateFormatter.setTimeZone(timeZone);
        String dateString = dateFormatter.format(date);
        
        logDebug(LogMessages.PLAY_DATE, new Object[]{date.toString(), dateString});
        getCall().play(dateString, async);
    }
    
    /**
     * Utility method to build up the SIP file path...
     * 
     * @param phoneInstallDir the path to the phone install directory.
     * @param languagePath the language, used in lower case as a directory name.
     * @return The directory holding the date recordings.
     */
    private String getSipDatePath(String phoneInstallDir, String languagePath)
    {
        String fileSeparator = System.getProperty(STRINGS[12]);
        StringBuffer sipPath = new StringBuffer();
        
        sipPath.append(phoneInstallDir); 
        sipPath.append(fileSeparator);
        sipPath.append(STRINGS[13]);  
        sipPath.append(fileSeparator);
        sipPath.append(STRINGS[10]);  
        sipPath.append(fileSeparator);
        sipPath.append(STRINGS[14]); 
        sipPath.append(fileSeparator);
        sipPath.append(languagePath.toLowerCase()); 
        sipPath.append(fileSeparator);
        sipPath.append(STRINGS[11]); 
        sipPath.append(fileSeparator);
        return sipPath.toString();
    }
    
    /**
     * If no format is specified, this is used as the default.
     * @return The pattern that will be used to format dates and times.
     */
    private String getDefaultPlayDateFormat()
    {
        return this.defaultPlayDateFormat;
    }

    /**
     * @return The path where the phone is locally installed.
     */
    private String getPhoneInstallDir()
    {
        return this.phoneInstallDir;
    }

    /* first step of decoding a constant: a single character is unmasked on its own */
    private static char[] prepare(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 8;
        }
        return chars;
    }

    /* second step of decoding a constant: each character is unmasked by its position */
    private static String decode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 20;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 121;
                    break;
                default:
                    key = 8;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
