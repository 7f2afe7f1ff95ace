/*
 * Static string helpers cover blank checks and whitespace cleanup, printable rendering of bytes
 * and chars, Base64, salted hashing and keyed MACs, random salts, short URL aliases for eight-byte
 * values, request-string parsing and character-range classification. Many methods read constants
 * from the private strings table and the DIGITS_EXP pattern. A static initializer fills both by
 * decoding stored values when the class loads, so those methods depend on that block completing.
 * The printable lookup table is built earlier by its own field initializer, using the same decode
 * helpers. Exceptions caught in matching, hashing and MAC code are passed to the ExceptionLogging
 * aspect together with a join-point descriptor that the same static block creates.
 */
package com.mitebex.foundation.utility;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.aspectj.runtime.reflect.Factory;

public class StringUtility
{
    /**
     * Pattern that isDigits matches against; it is assigned only in the static initializer, so it
     * is null until that block runs.
     */
    private static String DIGITS_EXP;
    /**
     * Compares a cleaned actual value against an expected template whose group references are
     * filled from the first regexpr match in response. It returns the case-insensitive result and
     * optionally reports both compared strings through matches and a note through message. Any
     * exception, for example a null actualValue or an invalid regexpr, is logged and ends in
     * false, with the exception text in message[0].
     */
    @SuppressExceptionLogging
    public static boolean stringMatch
    (
        String                      regexpr
        ,String                     expectedValue
        ,String                     actualValue
        ,String                     response
        ,String[]                   matches
        ,String[]                   message
    )
    {
        try
        {
            // Matches of two stored patterns are removed from actualValue before comparison; this
            // cleaned string is also what matches[0] reports.
            String       tmpString1 = actualValue.replaceAll(strings[2], "");
            String       tmpString2 = tmpString1.replaceAll(strings[3], "");

            // The pattern is compiled on every call; a PatternSyntaxException falls to the handler
            // below and yields false.
            Pattern              pattern = Pattern.compile(regexpr);
            Matcher              matcher = pattern.matcher(response);
            
            
            // Only the first match is used; with no match, expectedValue is compared as passed in.
            if (matcher.find())
            {
                // groupCount excludes group 0, the whole match, hence the extra slot; the
                // substitution loop below stops before index 0, so the whole match itself is never
                // substituted.
                String[] groups = new String[matcher.groupCount()+1];
                
                for (int counter = 0; counter <= matcher.groupCount(); ++counter)
                    groups[counter] = matcher.group(counter);

                // Substitute the captured groups into the expected value, highest index first
                for (int counter = groups.length-1; counter > 0; --counter)
                    expectedValue = expectedValue.replace("" + counter, groups[counter]);
            }

            // Output slots are written only when the caller supplies at least two; index 0 gets
            // the cleaned actual value, index 1 the resolved expectation.
            if (matches != null && matches.length >= 2)
            {
                matches[0] = tmpString2;
                matches[1] = expectedValue;
            }

            if (expectedValue.contains("") && (message != null && message.length > 0))
                message[0] = strings[1];
                                            
            // Case is ignored, so a cleaned actual value "OK" matches a resolved expectation "ok".
            return(tmpString2.equalsIgnoreCase(expectedValue));
        }
        catch (Exception e)
        {
            // The stringMatch join-point descriptor goes to the logging aspect before the error
            // text is copied out for the caller.
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_2);
            
            if (message != null && message.length > 0)
                message[0] = e.getMessage();
            return(false);
        }
    }

    /**
     * Renders the first len bytes as text; len larger than the array length throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getPrintableString
            (
              byte[]        string
            , int           len
            )
    {
        StringBuffer temp = new StringBuffer();

        for (int one = 0; one < len; ++one)
        {
            // Java bytes are signed, so only the negative test can hold here; (byte)0xFF is -1,
            // widens to int -1 and is written as "ffffffff".
            if (string[one] > 127 || string[one] < 0)
            {
                temp.append("");
                temp.append(Integer.toHexString((int)string[one]));
                temp.append("");
                continue;
            }
            // Values 0 to 127 index the printable table directly.
            temp.append(printable[string[one]]);
        }

        return temp.toString();
    }

    public static String getPrintableString
            (
                byte[]        string
            )
    {
        // Renders the whole array through the length-limited overload.
        return(getPrintableString(string, string.length));
    }

    public static String getPrintableString
            (
                String        string
            )
    {
        StringBuffer temp = new StringBuffer();

        for (int one = 0; one < string.length(); ++one)
        {
            // A char is unsigned, so only values above 127 take the hex branch; 'é' (0xE9) is
            // written as "e9", and each half of a surrogate pair gets its own hex.
            if (string.charAt(one) > 127 || string.charAt(one) < 0)
            {
                temp.append("");
                temp.append(Integer.toHexString((int)string.charAt(one)));
                temp.append("");
                continue;
            }
            temp.append(printable[string.charAt(one)]);
        }

        return temp.toString();
    }

    public static boolean isEmptyString
            (
                String                  string
            )
    {
        // The trim test also treats control characters at or below U+0020 as blank, so "\t\n"
        // counts as empty.
        if (string == null || string.length() == 0 || string.trim().length() == 0)
            return true;

        return false;
    }
    
    /**
     * Throws the caller's own exception instance when the string is null, empty or blank.
     */
    public static void checkEmptyString
            (
                String                  string, 
                RuntimeException        exception
            )
    {
        if (string == null || string.length() == 0 || string.trim().length() == 0)
            throw exception;
    }    
    
    /**
     * Same test as above, but it builds a new RuntimeException carrying errorMessage.
     */
    public static void checkEmptyString
            (
                String                  string, 
                String                  errorMessage
            )
    {
        if (string == null || string.length() == 0 || string.trim().length() == 0)
            throw new RuntimeException(errorMessage);
    }

    /**
     * Collapses every run of spaces, tabs, CR and LF into one space and trims the ends; "  a \t
     * b\n" gives "a b".
     */
    public static String removeExtraSpaces
            (
                String                  string
            )
    {
        StringBuffer        rc = new StringBuffer();

        for (int counter = 0; counter < string.length(); ++counter)
        {
            if (string.charAt(counter) == ' ' || string.charAt(counter) == '\t' ||
                  string.charAt(counter) == '\r' || string.charAt(counter) == '\n')
            {
                // A whitespace char is turned into a space only when the buffer already has text
                // and does not end in a space; this drops leading runs and collapses inner ones.
                if (rc.length() > 0 && rc.charAt(rc.length() - 1) != ' ')
                {
                    rc.append(' ');
                }
            }
            else
            {
                rc.append(string.charAt(counter));
            }
        }

        // The final trim removes the one space a trailing whitespace run can leave.
        return(rc.toString().trim());
    }

    /**
     * Like removeExtraSpaces but only CR and LF are collapsed; tabs and spaces are kept, so
     * "a\r\nb" gives "a b" and "a \nb" also gives "a b".
     */
    public static String removeNewLines
            (
                String                  string
            )
    {
        StringBuffer        rc = new StringBuffer();

        for (int counter = 0; counter < string.length(); ++counter)
        {
            if (string.charAt(counter) == '\r' || string.charAt(counter) == '\n')
            {
                // No space is added after an existing space, so a line ending in a space does not
                // gain a second one.
                if (rc.length() > 0 && rc.charAt(rc.length() - 1) != ' ')
                {
                    rc.append(' ');
                }
            }
            else
            {
                rc.append(string.charAt(counter));
            }
        }

        return(rc.toString().trim());
    }

    /**
     * Static field initializers and static blocks run in textual order, so this table is built
     * before the static block that fills strings; generatePrintable uses only the decode helpers,
     * not strings.
     */
    private static String[] printable = generatePrintable();


    /**
     * Builds the 128-entry lookup that getPrintableString uses for chars 0 to 127. Entry 32 is a
     * plain space, and the control range 0 to 31 and entry 127 come from decoded values.
     */
    private static String[] generatePrintable()
    {
        String[] rc = new String[128];
        rc[0] = decodeString(decodeChars(""));
        rc[1] = decodeString(decodeChars(""));
        rc[2] = decodeString(decodeChars(""));
        rc[3] = decodeString(decodeChars(""));
        rc[4] = decodeString(decodeChars(""));
        rc[5] = decodeString(decodeChars(""));
        rc[6] = decodeString(decodeChars(""));
        rc[7] = decodeString(decodeChars(""));
        rc[8] = decodeString(decodeChars(""));
        rc[9] = decodeString(decodeChars(""));
        rc[10] = decodeString(decodeChars(""));
        rc[11] = decodeString(decodeChars(""));
        rc[12] = decodeString(decodeChars(""));
        rc[13] = decodeString(decodeChars(""));
        rc[14] = decodeString(decodeChars(""));
        rc[15] = decodeString(decodeChars(""));
        rc[16] = decodeString(decodeChars(""));
        rc[17] = decodeString(decodeChars(""));
        rc[18] = decodeString(decodeChars(""));
        rc[19] = decodeString(decodeChars(""));
        rc[20] = decodeString(decodeChars(""));
        rc[21] = decodeString(decodeChars(""));
        rc[22] = decodeString(decodeChars(""));
        rc[23] = decodeString(decodeChars(""));
        rc[24] = decodeString(decodeChars(""));
        rc[25] = decodeString(decodeChars(""));
        rc[26] = decodeString(decodeChars(""));
        rc[27] = decodeString(decodeChars(""));
        rc[28] = decodeString(decodeChars(""));
        rc[29] = decodeString(decodeChars(""));
        rc[30] = decodeString(decodeChars(""));
        rc[31] = decodeString(decodeChars(""));
        rc[32] = ' '+"";
        rc[33] = "";
        rc[34] = "";
        rc[35] = "";
        rc[36] = "";
        rc[37] = "";
        rc[38] = "";
        rc[39] = "";
        rc[40] = "";
        rc[41] = "";
        rc[42] = "";
        rc[43] = "";
        rc[44] = "";
        rc[45] = "";
        rc[46] = "";
        rc[47] = "";
        rc[48] = "";
        rc[49] = "";
        rc[50] = "";
        rc[51] = "";
        rc[52] = "";
        rc[53] = "";
        rc[54] = "";
        rc[55] = "";
        rc[56] = "";
        rc[57] = "";
        rc[58] = "";
        rc[59] = "";
        rc[60] = "";
        rc[61] = "";
        rc[62] = "";
        rc[63] = "";
        rc[64] = "";
        rc[65] = "";
        rc[66] = "";
        rc[67] = "";
        rc[68] = "";
        rc[69] = "";
        rc[70] = "";
        rc[71] = "";
        rc[72] = "";
        rc[73] = "";
        rc[74] = "";
        rc[75] = "";
        rc[76] = "";
        rc[77] = "";
        rc[78] = "";
        rc[79] = "";
        rc[80] = "";
        rc[81] = "";
        rc[82] = "";
        rc[83] = "";
        rc[84] = "";
        rc[85] = "";
        rc[86] = "";
        rc[87] = "";
        rc[88] = "";
        rc[89] = "";
        rc[90] = "";
        rc[91] = "";
        rc[92] = "";
        rc[93] = "";
        rc[94] = "";
        rc[95] = "";
        rc[96] = "";
        rc[97] = "";
        rc[98] = "";
        rc[99] = "";
        rc[100] = "";
        rc[101] = "";
        rc[102] = "";
        rc[103] = "";
        rc[104] = "";
        rc[105] = "";
        rc[106] = "";
        rc[107] = "";
        rc[108] = "";
        rc[109] = "";
        rc[110] = "";
        rc[111] = "";
        rc[112] = "";
        rc[113] = "";
        rc[114] = "";
        rc[115] = "";
        rc[116] = "";
        rc[117] = "";
        rc[118] = "";
        rc[119] = "";
        rc[120] = "";
        rc[121] = "";
        rc[122] = "";
        rc[123] = "";
        rc[124] = "";
        rc[125] = "";
        rc[126] = "";
        rc[127] = decodeString(decodeChars(""));

        return(rc);
    }

    /**
     * Lower-cases the whole string, then upper-cases only its first char: "hELLO wORLD" gives
     * "Hello world". Null is returned as null.
     */
    public static String initialUpperCase(String displayString)
    {
        String      returnValue = null;

        if (displayString != null)
        {
            char[]    buffer = displayString.toLowerCase().toCharArray();
            buffer[0] = Character.toUpperCase(buffer[0]);

            returnValue = new String(buffer);
        }

        return(returnValue);
    }

    /**
     * Turns every underscore into a hyphen: "a_b_c" gives "a-b-c". Null passes through unchanged.
     */
    public static String replaceUnderScore(String displayString)
    {
        if (displayString != null)
            displayString = displayString.replace('_', '-');
        return (displayString);

    }

    /**
     * Keeps, in their original order, only the characters found in the stored allowed set
     * strings[9], then trims the result.
     */
    public static String stripPhoneNumber
            (
                String      phoneNumber
            )
    {
        StringBuffer    buffer = new StringBuffer();
        String          allowed = strings[9];

        for (int i = 0; i < phoneNumber.length(); i++)
        {
            char      c = phoneNumber.charAt(i);

            if (allowed.indexOf(c) >= 0)
                buffer.append(c);
        }

        return(buffer.toString().trim());
    }

    public static String unquote
            (
                String          input
            )
    {
        // When both the prefix test and the suffix test pass, the first and last characters are
        // removed.
        if (input.startsWith(""))
        {
            if (input.endsWith(""))
            {
                return input.substring(1, input.length() - 1);
            }
        }
        return input;
    }

    /**
     * toReplace is joined to a stored prefix and used as a regular expression, so metacharacters
     * such as '.' in it act as regex syntax, and '$' or '\' in replacement are treated specially
     * by replaceAll.
     */
    public static String caseInsensitiveReplace(String string, String toReplace, String replacement)
        {
            String resultString = string.replaceAll(strings[0]+



                                                    toReplace, replacement);
            return resultString;
        }

    public static String replaceNewLineWithSpace(String orig)
    {
        if (orig != null)
        {
            // The stored sequence in strings[5] is replaced before any lone CR or LF; each
            // remaining CR or LF then becomes its own space. Null passes through.
            orig = orig.replace(strings[5], " ").replace('\r', ' ').replace('\n', ' ');
        }
        return orig;
    }

    /**
     * Joins the lines with the stored separator strings[4]. String.split drops trailing empty
     * strings, so trailing newlines vanish: "a\n\n" gives "a", and "a\nb" gives "a", the
     * separator, then "b".
     */
    public static String escapeNewlines
            (
                String          orig
            )
    {
        StringBuffer    buf = new StringBuffer();
        String[]        list = orig.split("\n");

        for (int i = 0; i < list.length - 1; ++i)
            buf.append(list[i]).append(strings[4]);

        buf.append(list[list.length - 1]);

        return(buf.toString());
    }

    /**
     * Each char above 127 is replaced by the whole replaceWith string: "café" with "?" gives
     * "caf?". A character outside the BMP is two chars and so gets two replacements.
     */
    public static String replaceNonAsciiCharacters
            (
                String          orig,
                String          replaceWith
            )
    {
        StringBuffer        buf = new StringBuffer();

        for (int i = 0; i < orig.length(); ++i)
        {
            if (isAscii(orig.charAt(i)))
            {
                buf.append(orig.charAt(i));
            }
            else
            {
                buf.append(replaceWith);
            }
        }

        return(buf.toString());
    }

    /**
     * True for char values 0 to 127; since char is unsigned, only the upper bound can fail.
     */
    public static boolean isAscii
            (
                char        subject
            )
    {
        boolean result = false;

        // 0x00 to 0x7F. which is equivalent to 0 to 127

        if (((Integer.valueOf (subject)).intValue() >= 0) &&
                ((Integer.valueOf (subject)).intValue() <= 127))
        {
            result = true;
        }
        return(result);
    }

    /**
     * Unsalted form of the digest below.
     */
    public static String encrypt
            (
                String				input
            )
    {
        return(encrypt(input, null));
    }
    
    /**
     * Hashes input with the digest algorithm named by strings[7], after encoding it with the
     * charset named by strings[8], and returns the digest as Base64.
     */
    public static String encrypt
    (
        String				input, 
        byte[]              saltBytes
    )
    {
        MessageDigest   messageDigest = null;
        byte[]          inputBytes = (byte[])null;

        try 
        {
            messageDigest = MessageDigest.getInstance(strings[7]);
            inputBytes = input.getBytes(strings[8]);
        }
        catch (Exception e)
        {
            // A failed algorithm or charset lookup is only logged here.
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
        }

        assert(messageDigest != null);
        assert(inputBytes != null);

        // The reset discards any data left in the digest object before new input is fed.
        messageDigest.reset();

        
        String      rc = null;
        if (saltBytes != null)
        {
            // Feeding the salt first and then passing the input to digest(byte[]) hashes salt
            // followed by input. An empty salt gives the same result as the unsalted branch.
            messageDigest.update(saltBytes);
            rc = encode(messageDigest.digest(inputBytes));
        }
        else
        {
            messageDigest.update(inputBytes);
            rc = encode(messageDigest.digest());
        }
        return(rc);

    }

    /**
     * Standard Base64 alphabet with '=' padding; the ASCII output is turned into a String using
     * the platform default charset.
     */
    public static String encode
            (
                byte[]              bytes
            )
    {
        return(new String(Base64.encodeBase64(bytes)));
    }

    public static byte[] decode
            (
                String              base64
            )
    {
        // The inverse of encode, reading the text's bytes in the platform default charset.
        return(Base64.decodeBase64(base64.getBytes()));
    }

    public static byte[] generateSaltBytes()
    {
        // The default salt length is eight bytes.
        return(generateSaltBytes(8));
    }

    /**
     * A fresh SecureRandom is created for each call. A size of 0 gives an empty array; a negative
     * size throws NegativeArraySizeException.
     */
    public static byte[] generateSaltBytes
            (
                int                 size
            )
    {
        SecureRandom    generator = new SecureRandom();
        byte[]          bytes = new byte[size];

        generator.nextBytes(bytes);

        return(bytes);
    }

    /**
     * Computes a keyed MAC of toEncrypt with the named algorithm and returns it as Base64. Both
     * the key and the message are turned into bytes with the platform default charset.
     */
    public static String encrypt
            (
                    String toEncrypt, String keyString, String algorithm
            )
    {
        try
        {
            byte[] keyBytes = keyString.getBytes();
            byte[] toEncryptBytes = toEncrypt.getBytes();

            Mac mac = null;
            try
            {
                mac = Mac.getInstance(algorithm);
                SecretKeySpec signingKey = new SecretKeySpec(keyBytes, algorithm);
                mac.init(signingKey);
            }
            catch (Exception e)
            {
                // A failure to look up or initialise the MAC is only logged. If getInstance
                // succeeds but init fails, doFinal below throws IllegalStateException, which is
                // logged and turns into null.
                ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_1);
            }

            byte[] rawBytes = mac.doFinal(toEncryptBytes);

            return( new String(Base64.encodeBase64(rawBytes)) );
        }
        catch (IllegalStateException e)
        {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_1);
        }

        return( null );
    }

    /**
     * True only for non-blank input whose trimmed form matches DIGITS_EXP in full, since
     * String.matches tests the whole string.
     */
    public static boolean isDigits
            (
                    String			string
            )
    {
        if (!isEmptyString(string))
        {
            String input = string.trim();
            return(input.matches(DIGITS_EXP));
        }
        return(false);
    }

    /**
     * Lower-cases with the default locale into a new HashSet, so entries differing only in case
     * collapse: ["A", "a"] gives {"a"}.
     */
    public static Set<String> toLowerCase
            (
                Collection<String>                  input
            )
    {
        Set<String>     keySet = new HashSet<String>();
        
        for (String s : input)
            keySet.add(s.toLowerCase());
        
        return(keySet);
    }


    /**
     * Base64-encodes the bytes and makes the text URL-friendly by mapping '/' to '-' and '+' to
     * '_'. It drops '=' and '\n' everywhere, and drops 'A' only at the tail. For eight bytes 01 00
     * 00 00 00 00 00 00, the Base64 form is "AQAAAAAAAAA=" and the result is "AQ".
     */
    public static String makeAliasSafeForUrl
            (
                byte[]              originalBytes
            )
    {
        byte[]                  bytesSourceNotBase64 = Base64.encodeBase64(originalBytes);
        StringBuffer            output = new StringBuffer();
        boolean                 newline = true;
        
        // Walk backwards, dropping padding, line breaks and trailing 'A' characters
        for(int i = bytesSourceNotBase64.length - 1; i >= 0; --i)
        {
            byte        c = bytesSourceNotBase64[i];
            if (c != '=' &&
                    c != '\n' &&
                    (!newline || c != 'A'))
            {
                // The flag is cleared at the first kept char, so an 'A' seen after it, moving
                // toward the front, is kept.
                newline = false;
                if (c == '/')
                {
                    output.insert(0, '-');
                    continue;
                }
                if (c == '+')
                {
                    output.insert(0, '_');
                }
                else
                {
                    output.insert(0, (char)c);
                }
            }
        }
        
        return(output.toString());
    }
    
    /**
     * Reverses makeAliasSafeForUrl for an eight-byte source: it maps '-' and '_' back and pads
     * with 'A' to 11 chars, the unpadded Base64 length of eight bytes. Then it appends the stored
     * suffix strings[6]. "AQ" becomes "AQAAAAAAAAA" plus that suffix.
     */
    public static String decodeAliasFromUrl
            (
                String              alias
            )
    {
        StringBuffer            output = new StringBuffer();

        // Characters after the eleventh are ignored.
        for (int i = 0; i < 11; ++i)
        {
            if (i >= alias.length())
            {
                output.append('A');
                continue;
            }

            char        c = alias.charAt(i);
            if (c == '-')
            {
                output.append('/');
                continue;
            }
            if (c == '_')
            {
                output.append('+');
            }
            else
            {
                    output.append(c);
            }
        }
        
        output.append(strings[6]);
        
        return(output.toString());
    }
    
    /**
     * Base64-decodes the input and reads the bytes from last to first, so the first byte ends up
     * least significant; this is the reverse of longToByteArray. Bytes after the eighth are
     * shifted out of the top.
     */
    public static long byteArrayToLong
        (
        byte[]      bytesSourceNotBase64
        )
        {
        bytesSourceNotBase64 = Base64.decodeBase64(bytesSourceNotBase64);
        long        value = 0;
        for(int i = bytesSourceNotBase64.length - 1; i >= 0; --i)
            {
            // The 0xffL mask stops a negative byte from sign-extending over the higher bits
            // already collected.
            value = (value << 8) | (bytesSourceNotBase64[i] & 0xffL);
            }
        
        return(value);
        }

    /**
     * Writes the value least significant byte first; 0x0102 gives 02 01 00 00 00 00 00 00. The
     * signed shift matters only for bits beyond the eighth byte, which are never written.
     */
    public static byte[] longToByteArray
            (
                long                sourceNumber
            )
    {
        byte[]          value = new byte[8];
        
        for (int i = 0; i < 8; ++i)
        {
            value[i] = (byte)sourceNumber;
            sourceNumber >>= 8;
        }
        
        return(value);
    }
    
    /**
     * preferredSize counts random bytes, not alias characters; trailing 'A's are dropped, so the
     * alias can be shorter than the plain Base64 length.
     */
    public static String generateRandomAliasKey
            (
                int                preferredSize
            )
    {
        return(makeAliasSafeForUrl(generateSaltBytes(preferredSize)));
    }

    
    /**
     * Splits requestString on any of the characters in separator, because StringTokenizer treats
     * each char as a delimiter. Each kept token is split into a key and a value. A repeated key
     * accumulates its values into one String[] stored as the map value. Blank input, or input that
     * yields no entries, returns null.
     */
    public static HashMap<String, Object> getRequestMap
            (
                String          requestString,
                String          separator
            )
    {
        if (!isEmptyString(requestString))
        {
            HashMap<String, Object> map = new HashMap<String, Object>();
            StringTokenizer st = new StringTokenizer(requestString, separator);
            while (st.hasMoreTokens())
            {
                String token = st.nextToken();
                
                if (token.trim().endsWith(""))
                      continue;
                
                StringTokenizer st1 = new StringTokenizer(token, "");
                if (st1.hasMoreTokens())
                {
                    // A key with no value still gets an entry, holding its earlier values or an
                    // empty array.
                    String key = st1.nextToken();
                    ArrayList<String> values = new ArrayList<String>();
                    
                    // The earlier array is copied into a new list, so each repeat replaces the
                    // stored array with a longer one.
                    if (map.get(key) != null)
                        values.addAll(Arrays.asList( (String[])map.get(key)));
                    
                    if (st1.hasMoreTokens())
                    {
                       String value = st1.nextToken();

                       // The value itself may contain the delimiter; join the remaining parts back together
                       while (st1.hasMoreTokens())
                          value = value.concat("" + st1.nextToken());

                       values.add(value);
                    }
                    map.put(key, values.toArray(new String[values.size()]));
                }
            }
            if (!map.isEmpty())
                return(map);
        }
        return(null);
    }

    /**
     * True when trim would change the text, which covers control characters as well as spaces;
     * null gives false.
     */
    public static boolean hasLeadingTrailingWhitespace
            (
                String          text
            )
    {
        if (text != null)
            if (text.trim().length() != text.length())
                return(true);
        return(false);
    }
    
    /**
     * Uses Character.isWhitespace, which counts tabs and line breaks but not the no-break space
     * U+00A0; null gives false.
     */
    public static boolean containsWhitespace
            (
                String          input
            )
    {
        if (input == null)
            return(false);
        
        for (char c : input.toCharArray())
            if (Character.isWhitespace(c))
                return(true);
        
        return(false);
    }
    
    /**
     * Normalizes without debug logging.
     */
    public static String normalize
            (
                String          input
            )
    {
        return(normalize(input, null));
    }
    
    /**
     * Trims input and turns a blank result into null: " x " gives "x", and "  " gives null.
     */
    public static String normalize
            (
                String          input, 
                FoundationObject f
            )
    {
        if (input == null)
            return(null);
        
        String          output = input.trim();
        if (output.length() == 0)
            output = null;
        
        // Logs only when trimming changed something and a logger object is given; blank input is
        // logged as well, since it differs from null.
        if (!input.equals(output) && f != null)
            f.logDebug(LogMessages.STRING_NORMALIZED, input, output);
        
        return(output);
    }


    /**
     * The narrowest character range a text fits, from getEncoding.
     */
    public enum Encoding
    {
        SEVEN_BIT,
        EIGHT_BIT,
        UNICODE
    }

    /**
     * Returns SEVEN_BIT if every char is in U+0000 to U+007F, and EIGHT_BIT if some are in U+0080
     * to U+00FF and none lie beyond. At the first char outside both ranges it returns UNICODE at
     * once. "aé" gives EIGHT_BIT, "a€" gives UNICODE, and an empty string gives SEVEN_BIT.
     */
    public static Encoding getEncoding
            (
                String          text
            )
    {
        Encoding        encoding = Encoding.SEVEN_BIT;
        
        for (int i = 0; i < text.length(); ++i)
        {
            if (Character.UnicodeBlock.of(text.charAt(i)) != 
                    Character.UnicodeBlock.BASIC_LATIN)
            {
                if (Character.UnicodeBlock.of(text.charAt(i)) == 
                        Character.UnicodeBlock.LATIN_1_SUPPLEMENT)
                {
                    encoding = Encoding.EIGHT_BIT;
                    continue;
                }

                encoding = Encoding.UNICODE;
                return(encoding);
            }
        }
        
        return(encoding);
    }
    
    // Constant strings are kept encoded and decoded when the class is loaded
    static {
        // The constants are decoded first, because the Factory and the method signatures below
        // read strings[10] and strings[11].
        try {
            String[] decoded = new String[12];
            decoded[0] = decodeString(decodeChars(""));
            decoded[1] = decodeString(decodeChars(""));
            decoded[2] = decodeString(decodeChars(""));
            decoded[3] = decodeString(decodeChars(""));
            decoded[4] = decodeString(decodeChars(""));
            decoded[5] = decodeString(decodeChars(""));
            decoded[6] = decodeString(decodeChars(""));
            decoded[7] = decodeString(decodeChars(""));
            decoded[8] = decodeString(decodeChars(""));
            decoded[9] = decodeString(decodeChars(""));
            decoded[10] = decodeString(decodeChars(""));
            decoded[11] = decodeString(decodeChars(""));
            strings = decoded;

            // Class.forName must resolve the class named by strings[10]; if it does not, the
            // ClassNotFoundException becomes ExceptionInInitializerError and the class cannot be
            // used.
            Factory factory = new Factory(StringUtility.strings[11], Class.forName(StringUtility.strings[10]));
            // Descriptor for the salted digest's error logging.
            ajc$tjp_0 = factory.makeESJP(decodeString(decodeChars("")),
                    factory.makeMethodSig("", decodeString(decodeChars("")), StringUtility.strings[10],
                            decodeString(decodeChars("")), decodeString(decodeChars("")), "",
                            decodeString(decodeChars(""))), 385);
            // Descriptor for the MAC method's two error handlers.
            ajc$tjp_1 = factory.makeESJP(decodeString(decodeChars("")),
                    factory.makeMethodSig("", decodeString(decodeChars("")), StringUtility.strings[10],
                            decodeString(decodeChars("")), decodeString(decodeChars("")), "",
                            decodeString(decodeChars(""))), 477);
            // Descriptor for the error logging in stringMatch.
            ajc$tjp_2 = factory.makeESJP(decodeString(decodeChars("")),
                    factory.makeMethodSig("", decodeString(decodeChars("")), StringUtility.strings[10],
                            decodeString(decodeChars("")), decodeString(decodeChars("")), "",
                            decodeString(decodeChars(""))), 791);

            DIGITS_EXP = decodeString(decodeChars(""));
        } catch (ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * For input shorter than two characters, the first char is also XORed with 0x78 before
     * decodeString applies its own key.
     */
    private static char[] decodeChars(String encoded)
    {
        char[]      chars = encoded.toCharArray();

        if (chars.length < 2)
            chars[0] ^= 0x78;

        return(chars);
    }

    /**
     * XORs each char with a five-value key that repeats by position: index 0 uses 65, index 1 uses
     * 82, and index 5 uses 65 again. The chars are changed in place and the result is interned.
     */
    private static String decodeString(char[] chars)
    {
        for (int i = 0; i < chars.length; ++i)
        {
            int     key;
            switch (i % 5)
            {
                case 0:
                    key = 65;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 69;
                    break;
                default:
                    key = 120;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }

        return(new String(chars).intern());
    }


    /**
     * Static join-point data passed with exceptions to ExceptionLogging; the three descriptors are
     * created in the static block.
     */
    private static final org.aspectj.lang.JoinPoint.EnclosingStaticPart ajc$tjp_0;


    private static final org.aspectj.lang.JoinPoint.EnclosingStaticPart ajc$tjp_1;


    private static final org.aspectj.lang.JoinPoint.EnclosingStaticPart ajc$tjp_2;


    /**
     * Decoded constant table indexed by the helper methods; it is assigned once in the static
     * block and holds 12 entries.
     */
    private static final String strings[];

}
