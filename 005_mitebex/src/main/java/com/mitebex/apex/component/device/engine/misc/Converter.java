package com.mitebex.apex.component.device.engine.misc;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.engines.providers.PagerServiceProvider;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * The converter is responsible for converting the API standard format based on the engine/pager service
 * provider specific requirement. 
 *
 */
public final class Converter extends TelviRoObject 
{
    private final static String[]           strings;

    private static Converter                instance = null;

    static
    {
        strings = new String[] { decode(""), decode("") };
    }

    /**
     * Restores a masked string constant.
     */
    private static String decode(final String encoded)
    {
        final char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            final int mask;
            switch (index % 5)
            {
                case 0:
                    mask = 5;
                    break;
                case 1:
                    mask = 59;
                    break;
                case 2:
                    mask = 77;
                    break;
                case 3:
                    mask = 21;
                    break;
                default:
                    mask = 27;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    private Converter()
    {

    }

    /**
     * Get a single instance of Converter..
     * @return The shared Converter instance.
     */
    public static synchronized Converter getInstance()
    {
        if (instance == null)
        {
            instance = new Converter();
        }

        return instance;
    }

    /**
     * Convert timestamp into the WCTP format in GMT. The given date is shifted
     * by the local time zone offset.
     * 
     * @param valueDate The timestamp in the reference time zone. This must not be null.
     * @return The timestamp string in WCTP Timezone format.
     */
    public String convert2WctpTimestampString(final Date valueDate)
    {

        final StringBuilder strBuf = new StringBuilder();

        final Formatter fmt = new Formatter(strBuf, Locale.US);

        final Calendar cal = new GregorianCalendar();

        cal.setTime(valueDate);

        final int offset = cal.getTimeZone().getOffset(valueDate.getTime());

        valueDate.setTime(valueDate.getTime() - offset);

        cal.setTime(valueDate);

        fmt.format(strings[1] , cal);

        return strBuf.toString(); 

    }

    /**
     * Converts timestamp into the RFC1123 format in GMT. The given date is shifted
     * by the local time zone offset.
     * 
     * @param timestamp Date object to convert, may be null.
     * @return The timestamp string in RFC1123 format or empty string if date is null.
     */
    public String convert2Rfc1123TimestampString(final Date timestamp)
    {
        String rfc1123Timestamp="";

        if(timestamp!= null){

            final StringBuilder strBuf = new StringBuilder();

            final Formatter fmt = new Formatter(strBuf, Locale.US);

            final Calendar cal = new GregorianCalendar();

            cal.setTime(timestamp);

            final int offset = cal.getTimeZone().getOffset(timestamp.getTime());

            timestamp.setTime(timestamp.getTime() - offset);

            cal.setTime(timestamp);

            fmt.format(strings[0] , cal);

            rfc1123Timestamp= strBuf.toString(); 
        }

        return rfc1123Timestamp;
    }

    /**
     * Convert the pager id or PIN to the format specific to the ASP.
     * 
     * @param pin The pager id or PIN.
     * @param serviceProvider ASP.
     * @return The pager id or PIN in proper format frm the perspective of the ASP.
     */
    public String convertPIN(final String pin, final PagerServiceProvider serviceProvider)
    {
        String convertedPIN = pin;

        if(serviceProvider.isMaxPINLengthSet()){
            int deltaLength= convertedPIN.length()- serviceProvider.getMaxPINLength();
            if(deltaLength >0) convertedPIN=pin.substring(deltaLength);
        }
        return convertedPIN;
    }

    /**
     * Converts the {@code recipientId } for the send email operation to the
     * format specific to the email server type.
     * 
     * @param recipientId The email address.
     * @param serviceProviderId The suffix appended to recipients without an address part.
     * @param emailServer The email server type.
     * @return The email address formatted to the requirement of the email server.
     */
    public String convertEmailAccount(final String recipientId, final String serviceProviderId, final int emailServer)
    {
        String convertedEmailAccount = recipientId;

        if(!StringUtility.isEmptyString(recipientId) && emailServer==2){
            int index=recipientId.indexOf('@');
            if(index>0) convertedEmailAccount=recipientId.substring(0, index);

            if(convertedEmailAccount.startsWith("")&& convertedEmailAccount.endsWith("")){
                convertedEmailAccount=convertedEmailAccount.substring(1, convertedEmailAccount.length()-2);
            }
        }

        if(!StringUtility.isEmptyString(recipientId) && emailServer==3){
            int index=recipientId.indexOf('@');
            if(index>0) convertedEmailAccount=recipientId.substring(0, index);

            if(!convertedEmailAccount.startsWith("")||! convertedEmailAccount.endsWith(""))
                convertedEmailAccount="" + convertedEmailAccount +"";
        }

        if(!StringUtility.isEmptyString(recipientId) &&!StringUtility.isEmptyString(serviceProviderId)){
            if(emailServer==1 && recipientId.indexOf('@')<0){
                convertedEmailAccount=recipientId+""+serviceProviderId;
            }
        }

        return convertedEmailAccount;
    }
}
