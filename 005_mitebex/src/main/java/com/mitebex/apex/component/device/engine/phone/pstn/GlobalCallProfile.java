/*
 * Reads a line-based call profile from a fixed file name under a configuration directory and turns
 * it into a configuration map keyed by integer ids. initialize must be called first: it creates
 * the three maps and then runs parseFile, which tracks the current section through header lines
 * and hands every other line to that section's parser. The value and register-id sections fill
 * name lookup tables. The configuration section then resolves each key through the register ids
 * and each value through the named values, falling back to a literal number, so those two sections
 * must come earlier in the file. A feature section can turn on the shouldUseFeature flag.
 */
package com.mitebex.apex.component.device.engine.phone.pstn;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper class for parsing the global call profile.
 *
 */
public class GlobalCallProfile extends TelviRoObject
{
    /**
     * The file name and the section header markers are kept as encoded literals and decoded by
     * unscrambleString when the class loads.
     */
    private static final String ISDN_FILE_NAME = unscrambleString(scrambleChars(""));

    private static final String ENABLE = unscrambleString(scrambleChars(""));

    private static final String FEATURE_SECTION = unscrambleString(scrambleChars(""));

    private static final String VALUE_SECTION = unscrambleString(scrambleChars(""));

    private static final String REGISTER_ID_SECTION = unscrambleString(scrambleChars(""));

    private static final String CONFIG_SECTION = unscrambleString(scrambleChars(""));

    /**
     * Maps a name to a number, filled from the value section. The field is transient, so Java
     * serialization skips it.
     */
    private transient Map<String, Integer> values;

    /**
     * Maps a name to a register id, filled from the register-id section.
     */
    private transient Map<String, Integer> registerIds;

    /**
     * Maps a register id to a value. This is the only map exposed, through getConfiguration.
     */
    private transient Map<Integer, Object> config;

    /**
     * Set to true only by parseFeature. initialize never resets it, so once it is on it stays on
     * across later initialize calls.
     */
    private boolean shouldUseFeature;

    /**
     * Loads the file in the given directory and parses its contents.
     * @param configDir
     */
    public void initialize(String configDir)
    {
        // With no directory, the method logs and returns without touching the maps, so they stay
        // null on a first call.
        if (StringUtility.isEmptyString(configDir) == true)
        {
            logWarn(LogMessages.PHONE_INVALID_CONFIG_DIR);
            return;

        }

        // The maps are rebuilt on every call, so a second initialize drops the results of the
        // earlier parse.
        values = new HashMap<String, Integer>();
        registerIds = new HashMap<String, Integer>();
        config = new HashMap<Integer, Object>();

        // The path is the directory, then the value of a system property whose key is held in
        // class_strings, then the fixed file name.
        String fileName = configDir + System.getProperty(class_strings[0]) +
                                                                ISDN_FILE_NAME;

        parseFile(fileName);
    }

    /**
     * Should use the feature support specified in the file ?
     * @return
     */
    public boolean isShouldUseFeature()
    {
        return shouldUseFeature;
    }

    /**
     * Get the configuration map.
     * @return
     */
    public Map<Integer, Object> getConfiguration()
    {
        // Returns the live map, not a copy, so changes a caller makes show up in the profile.
        return config;
    }

    /**
     * Parse the file and update the configuration.
     * @param fileName
     */
    @SuppressExceptionLogging
    private void parseFile(String fileName)
    {
        // Counts lines so that parse errors can report where they happened.
        int lineNumber = 0;
        try
        {
            // A missing or unreadable file goes to the IOException handler below, which leaves the
            // maps empty.
            BufferedReader reader = new BufferedReader(new FileReader(fileName));
            // After a header line exactly one of these flags is true. Before the first header all
            // of them are false, so those lines are ignored.
            boolean parseFeature = false;
            boolean parseValue = false;
            boolean parseRegisterIds = false;
            boolean parseConfiguration = false;

            String line;
            // One-element arrays act as out-parameters, letting paseOneLine hand back both key and
            // value. The same arrays are reused for every line.
            String[] k = new String[1];
            String[] v = new String[1];
            while ((line = reader.readLine()) != null) // while loop begins here
            {
                lineNumber++;

                // The line is trimmed before the header checks so that indented headers still
                // match.
                line = line.trim();
                // A header line switches the active section and is not parsed as data.
                if (line.startsWith(FEATURE_SECTION) == true)
                {
                    parseFeature = true;
                    parseValue = false;
                    parseRegisterIds = false;
                    parseConfiguration = false;
                    continue;
                }

                if (line.startsWith(VALUE_SECTION) == true)
                {
                    parseFeature = false;
                    parseValue = true;
                    parseRegisterIds = false;
                    parseConfiguration = false;
                    continue;
                }

                if (line.startsWith(REGISTER_ID_SECTION) == true)
                {
                    parseFeature = false;
                    parseValue = false;
                    parseRegisterIds = true;
                    parseConfiguration = false;
                    continue;
                }

                if (line.startsWith(CONFIG_SECTION) == true)
                {
                    parseFeature = false;
                    parseValue = false;
                    parseRegisterIds = false;
                    parseConfiguration = true;
                    continue;
                }

                // A bad line, such as a non-numeric value that throws NumberFormatException, is
                // logged with its line number and skipped, and parsing goes on.
                try
                {
                    if (parseFeature == true)
                    {
                        parseFeature(line, k, v);
                    }
                    if (parseValue == true)
                    {
                        parseValue(line, k, v);
                    }
                    if (parseRegisterIds == true)
                    {
                        parseRegisterId(line, k, v);
                    }
                    if (parseConfiguration == true)
                    {
                        parseConfiguration(line, k, v);
                    }
                }
                catch(Exception e)
                {
                    logError(LogMessages.PHONE_GLOBALCALL_PARSE_ERROR,
                             lineNumber,
                             e.toString());
                }

            } // end of while loop
        }
        catch (IOException e)
        {
            // A read failure is logged at info level rather than thrown, and lines read before the
            // failure stay applied.
            logInfo(LogMessages.PHONE_GLOBALCALL_READ_FAILED, e.
                                                                 getMessage());
        }
    }

    /**
     * Parses the feature support section of the file.
     * @param line
     * @param k
     * @param v
     * @throws IOException
     */
    private void parseFeature(String line, String[] k, String[] v) throws
                                                                   IOException
    {
        // Both slots are cleared first because the arrays still hold the previous line's key and
        // value.
        k[0] = null;
        v[0] = null;

        if (paseOneLine(line, k, v) == true)
        {
            if (k[0] == null || v[0] == null)
            {
                return;
            }

            // Only the key equal to ENABLE counts. If its value starts with either of two accepted
            // prefixes the flag is turned on, and nothing here ever turns it off.
            if (k[0].equals(ENABLE) == true)
            {
                if (v[0].startsWith("") == true || v[0].startsWith("") == true)
                {
                    shouldUseFeature = true;
                }
            }
        }
    }

    /**
     * Parses the value section of the file.
     * @param line
     * @param k
     * @param v
     * @throws IOException
     */
    private void parseValue(String line, String[] k, String[] v) throws
                                                                 IOException
    {
        k[0] = null;
        v[0] = null;

        if (paseOneLine(line, k, v) == true)
        {
            if (v[0] == null)
            {
                return;
            }

            // Accepts hex with a 0x prefix or plain decimal. A bad number throws, and parseFile
            // logs that line.
            Integer num = parseInt(v[0]);
            // A later entry with the same name overwrites an earlier one.
            values.put(k[0], num);
        }
    }

    /**
     * Parses the register Id section of the file.
     * @param line
     * @param k
     * @param v
     * @throws IOException
     */
    private void parseRegisterId(String line, String[] k, String[] v) throws
                                                                      IOException
    {
        k[0] = null;
        v[0] = null;

        if (paseOneLine(line, k, v) == true)
        {
            if (v[0] == null)
            {
                return;
            }

            Integer num = parseInt(v[0]);
            registerIds.put(k[0], num);
        }
    }

    /**
     * Parses the configuration section of the file.
     * @param line
     * @param k
     * @param v
     * @throws IOException
     */
    private void parseConfiguration(String line, String[] k, String[] v) throws
                                                                       IOException
    {
        k[0] = null;
        v[0] = null;

        if (paseOneLine(line, k, v) == true)
        {
            if (k[0] == null || v[0] == null)
            {
                return;
            }

            // The key must be a name from the register-id section. An unknown name gives a null
            // id, which HashMap accepts as a key.
            Integer id = registerIds.get(k[0]);
            // The value is first looked up as a named value and parsed as a number only if that
            // lookup fails, so "0x1F" becomes 31.
            Integer value = values.get(v[0]);
            if (value == null)
            {
                value = parseInt(v[0]);
            }

            config.put(id, value);
        }
    }

    /**
     * Parse a line.
     * @param line
     * @param k
     * @param v
     * @return
     */
    private boolean paseOneLine(String line, String[] k, String[] v)
    {
        // A blank line gives no pair.
        if (line == null || line.trim().length() == 0)
        {
            return false;
        }

        // A line starting with either of two markers is not treated as data.
        if (line.trim().startsWith("") == true)
        {
            return false;
        }

        if (line.trim().startsWith("") == true)
        {
            return false;
        }

        // Text from '#' onward is dropped, but only when the '#' comes after the first character.
        int index = line.indexOf('#');
        if (index > 0)
        {
            line = line.substring(0, index).trim();
        }
        // Scans backwards for the last whitespace and splits there, trimming both parts. For "A B
        // C" it stops at index 3, giving key "A B" and value "C". A line with no inner whitespace
        // returns false.
        for (int i = line.length() - 1; i > 0; i--)
        {
            if (Character.isWhitespace(line.charAt(i)) != true)
            {
                continue;
            }

            k[0] = line.substring(0, i + 1).trim();
            v[0] = line.substring(i, line.length()).trim();
            return true;
        }

        return false;
    }

    /**
     * PArses the given string as Integer, using the radix mentioned in the given String.
     * @param text
     * @return
     */
    private Integer parseInt(String text)
    {
        // "0x10" is read in radix 16 and gives 16, while "10" gives 10. A bare "0x" has length 2,
        // so it goes to the decimal branch and throws NumberFormatException.
        int n = -1;
        if (text.length() > 2 &&
            text.charAt(0) == '0' && (text.charAt(1) == 'x' || text.charAt(1) == 'X'))
        {
            text = text.substring(2, text.length());
            n = Integer.parseInt(text, 16);
        }
        else
        {
            n = Integer.parseInt(text, 10);
        }

        return n;
    }

    /**
     * These are needed only at run time by initialize. Static fields are set in source order, so
     * this array is built after the constants above.
     */
    private static final String[] class_strings = {
        unscrambleString(scrambleChars(""))
    };

    /**
     * Second stage of decoding an encoded string.
     * @param array
     * @return
     */
    private static String unscrambleString(char[] array)
    {
        // Works on the array in place, XORing each char with a key picked by its position mod 5,
        // so the key cycle repeats every five characters. The result is interned so that equal
        // decoded strings share one instance.
        int array_i = 0;
        do
        {
            char c = array[array_i];
            switch (array_i % 5)
            {
                case 0: array[array_i] = (char) (c ^ 0x5a); break;
                case 1: array[array_i] = (char) (c ^ 0x24); break;
                case 2: array[array_i] = (char) (c ^ 0x17); break;
                case 3: array[array_i] = (char) (c ^ 0x6f); break;
                default: array[array_i] = (char) (c ^ 0x7e); break;
            }
            array_i++;
        }
        while (array_i < array.length);

        return new String(array).intern();
    }

    /**
     * First stage of decoding an encoded string.
     * @param text
     * @return
     */
    private static char[] scrambleChars(String text)
    {
        // A one-char input has its only char XORed once before the second stage, while longer
        // input passes through unchanged.
        char[] c = text.toCharArray();
        if (c.length < 2)
        {
            c[0] = (char) (c[0] ^ 0x7e);
        }
        return c;
    }

}
