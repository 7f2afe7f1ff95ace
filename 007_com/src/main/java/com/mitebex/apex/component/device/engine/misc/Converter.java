/*
 * Formats dates as WCTP and RFC 1123 timestamp text and rewrites subscriber PINs and e-mail
 * account ids for a pager provider. One shared instance comes from getInstance, and apart from it
 * the class keeps no state beyond the two format patterns, which are unmasked once when the class
 * loads. Both timestamp methods shift the time back by the default zone's offset before
 * formatting, so the calendar fields print UTC wall-clock time. The PIN and account methods return
 * the input unchanged whenever none of their conditions match.
 */
package com.mitebex.apex.component.device.engine.misc;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.engines.providers.PagerServiceProvider;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Locale;

/*
 * Singleton helper for timestamp, PIN and e-mail account conversions.
 */
public final class Converter extends TelviRoObject {

    private static final String WCTP_TIME_STAMP_FORMAT = decode("");
    private static final String RFC_1123_TIME_STAMP_FORMAT = decode("");

    private Converter()
    {
        //static access
    }
    
    private static Converter instance = null;
    /**
     * Synchronized so that two threads calling for the first time cannot each create an instance.
     */
    public synchronized static Converter getInstance()
    {
        if (instance == null)
        {
            instance = new Converter();
        }
        return instance;
    }

    public String convert2WctpTimestampString(Date date)
    {
        StringBuilder timeStamp = new StringBuilder();
        Formatter formatter = new Formatter(timeStamp, Locale.US); 
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date);
        // getOffset includes daylight saving at that instant; in a zone at UTC+2, 14:00 local
        // becomes 12:00 in the calendar fields.
        int offset = cal.getTimeZone().getOffset(date.getTime());
        date.setTime(date.getTime() - offset);
        cal.setTime(date);
        // Any locale-dependent text in the output follows US conventions whatever the JVM default
        // locale is.
        formatter.format(WCTP_TIME_STAMP_FORMAT, cal);
        String t1 = timeStamp.toString();
        
        return t1;        
    }

    public String convert2Rfc1123TimestampString(Date date)
    {
        String t1 = "";
        // A null date yields an empty string here, while the WCTP variant has no null check.
        if (date != null)
        {
            StringBuilder timeStamp = new StringBuilder();
            Formatter formatter = new Formatter(timeStamp, Locale.US); 
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(date);
            int offset = cal.getTimeZone().getOffset(date.getTime());
            date.setTime(date.getTime() - offset);
            cal.setTime(date);
            formatter.format(RFC_1123_TIME_STAMP_FORMAT, cal);
            t1 = timeStamp.toString();
        }
        
        return t1;        
    }
    

    /**
     * Trims the subscriber PIN to the provider's maximum length, keeping its last characters
     * 
     * @param subscriberPIN
     * @param pagerServiceProvider
     * @return PIN
     */
    public String convertPIN(String subscriberPIN, PagerServiceProvider pagerServiceProvider) 
    {
        String modPIN = subscriberPIN;
        if (pagerServiceProvider.isMaxPINLengthSet())
        {
            // A PIN "123456789" with a maximum of 6 gives excludeCnt 3 and returns "456789"; a PIN
            // no longer than the maximum is returned unchanged.
            int excludeCnt = subscriberPIN.length() - pagerServiceProvider.getMaxPINLength();
            if (excludeCnt > 0)
            {
                modPIN = subscriberPIN.substring(excludeCnt);
            }
        }
        return modPIN;
    }
    
    /*
     * Format subscriberPIN in accordance with the specified subscriber id format
     */
    public String convertEmailAccount(String subscriberPin, String serialNumberStr, int subscriberIdFormat) 
    {
        // Each branch tests the original subscriberPin, so a null or empty PIN comes back as
        // given, as does any format other than 1, 2 or 3.
        String modPin = subscriberPin;
        if (!StringUtility.isEmptyString(subscriberPin) && 
                subscriberIdFormat == 2)
        {
            int atSignLoc = subscriberPin.indexOf('@');
            // With '@' at index 0 nothing is cut, so "@host" stays whole, while "5551234@host"
            // becomes "5551234".
            if (atSignLoc > 0) //do not exclude invalid emails - only extract
            {
                    modPin = subscriberPin.substring(0, atSignLoc);
            }
            if (modPin.startsWith("") && modPin.endsWith(""))
            {
                modPin = modPin.substring(1, modPin.length() - 2);
            }
        }
        if (!StringUtility.isEmptyString(subscriberPin) && 
                subscriberIdFormat == 3)
        {
            int atSignLoc = subscriberPin.indexOf('@');
            if (atSignLoc > 0) //do not exclude invalid emails - only extract
            {
                    modPin = subscriberPin.substring(0, atSignLoc);
            }
            if (!(modPin.startsWith("") && modPin.endsWith("")))
            {
                modPin = "" + modPin + "";
            }
        }
        if (!StringUtility.isEmptyString(subscriberPin) && 
                !StringUtility.isEmptyString(serialNumberStr) && 
                subscriberIdFormat == 1)
        {
            // Format 1 also needs a non-empty serial number, and a PIN without '@' then ends with
            // serialNumberStr.
            if (subscriberPin.indexOf('@') < 0) //dont re-append domain if already there
            {
                modPin = subscriberPin + "" + serialNumberStr;
            }
        }
        return modPin; 
    }   

    /*
     * Strings are stored XOR-masked and unmasked on class load
     */
    private static String decode(String masked)
    {
        // Same repeating XOR as in MapiWrapper but without its one-character special case, using
        // this class's own key values.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] = (char) (chars[i] ^ maskAt(i));
        }
        return new String(chars).intern();
    }

    private static int maskAt(int index)
    {
        switch (index % 5)
        {
            case 0:
                return 88;
            case 1:
                return 112;
            case 2:
                return 108;
            case 3:
                return 82;
            default:
                return 43;
        }
    }
}
