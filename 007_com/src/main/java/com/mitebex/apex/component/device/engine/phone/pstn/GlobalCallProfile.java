/*
 * Loads a line-based profile file from a configuration directory into three maps and a feature
 * flag. initialize resets the maps and calls parseFile, which tracks the current section from
 * header lines and sends every other line to one section parser. Each section parser splits its
 * line with paseOneLine and converts numbers with parseInt. Value and register-id entries are
 * name-to-number tables that configuration lines use to build the map returned by
 * getConfiguration, so those sections must come before the lines that refer to them.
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

public class GlobalCallProfile extends TelviRoObject {
    private static final String ISDN_FILE_NAME = stringize("");

    private static final String ENABLE = stringize("");

    /**
     * Header prefixes for the four sections; a line starting with one switches parseFile to that
     * section and is not parsed itself.
     */
    private static final String FEATURE_SECTION = stringize("");

    private static final String VALUE_SECTION = stringize("");

    private static final String REGISTER_ID_SECTION = stringize("");

    private static final String CONFIG_SECTION = stringize("");

    /**
     * Named numbers and register ids are lookup tables for configuration lines; as transient
     * fields they are skipped by Java serialization.
     */
    private transient Map<String, Integer> values;
    private transient Map<String, Integer> registerIds;
    private transient Map<Integer, Object> config;

    /**
     * Assigned only true, by parseFeature; nothing resets it, so a later initialize keeps an
     * earlier true.
     */
    private boolean shouldUseFeature = false;

    /**
     * Reads the profile from the given configuration directory.
     * 
     * @param configDir
     */
    public void initialize(String configDir) {
        // With an empty directory nothing is read and the maps keep their prior state, so before
        // any successful call getConfiguration returns null.
        if (StringUtility.isEmptyString(configDir)) {
            logWarn(LogMessages.PHONE_INVALID_CONFIG_DIR, new Object[0]);
            return;
        }
        // Fresh maps on each call discard entries from any earlier initialize.
        this.values = new HashMap<String, Integer>();
        this.registerIds = new HashMap<String, Integer>();
        this.config = new HashMap<Integer, Object>();
        String filename = configDir + System.getProperty(stringize("")) + ISDN_FILE_NAME;
        this.parseFile(filename);
    }

    public boolean isShouldUseFeature() {
        return this.shouldUseFeature;
    }

    public Map<Integer, Object> getConfiguration() {
        return this.config;
    }

    @SuppressExceptionLogging
    private void parseFile(String filename) {
        int lineNo = 0;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(filename));
            boolean foundFeatureSection = false;
            boolean foundValueSection = false;
            boolean foundRegisterIdSection = false;
            boolean foundConfigSection = false;
            String line;
            // One-element arrays serve as out-parameters for paseOneLine, reused for every line;
            // each section parser clears them first so no stale pair carries over.
            String[] key = new String[1];
            String[] value = new String[1];
            while ((line = reader.readLine()) != null) {
                lineNo++;
                line = line.trim();
                // Each header sets its own flag and clears the other three, so exactly one section
                // is active after any header; lines before the first header match no flag and are
                // skipped.
                if (line.startsWith(FEATURE_SECTION)) {
                    foundFeatureSection = true;
                    foundValueSection = false;
                    foundRegisterIdSection = false;
                    foundConfigSection = false;
                    continue;
                }
                if (line.startsWith(VALUE_SECTION)) {
                    foundFeatureSection = false;
                    foundValueSection = true;
                    foundRegisterIdSection = false;
                    foundConfigSection = false;
                    continue;
                }
                if (line.startsWith(REGISTER_ID_SECTION)) {
                    foundFeatureSection = false;
                    foundValueSection = false;
                    foundRegisterIdSection = true;
                    foundConfigSection = false;
                    continue;
                }
                if (line.startsWith(CONFIG_SECTION)) {
                    foundFeatureSection = false;
                    foundValueSection = false;
                    foundRegisterIdSection = false;
                    foundConfigSection = true;
                    continue;
                }
                // A bad line, such as a number parseInt can't read, is logged with its 1-based
                // line number and parsing continues with the next line.
                try {
                    if (foundFeatureSection) {
                        parseFeature(line, key, value);
                    }
                    if (foundValueSection) {
                        parseValue(line, key, value);
                    }
                    if (foundRegisterIdSection) {
                        parseRegisterId(line, key, value);
                    }
                    if (foundConfigSection) {
                        parseConfiguration(line, key, value);
                    }
                } catch (Exception e) {
                    logError(LogMessages.PHONE_GLOBALCALL_PARSE_ERROR, new Object[] { lineNo, e.toString() });
                }
            }
        } catch (IOException ioe) {
            logWarn(LogMessages.PHONE_GLOBALCALL_READ_FAILED, new Object[] { ioe.getMessage() });
        }
    }

    private void parseFeature(String line, String[] key, String[] value) throws IOException {
        key[0] = null;
        value[0] = null;
        if (paseOneLine(line, key, value)) {
            if (key[0] != null && value[0] != null) {
                if (key[0].equals(ENABLE)) {
                    if (value[0].startsWith("") || value[0].startsWith("")) {
                        this.shouldUseFeature = true;
                    }
                }
            }
        }
    }

    private void parseValue(String line, String[] key, String[] value) throws IOException {
        key[0] = null;
        value[0] = null;
        if (paseOneLine(line, key, value)) {
            if (value[0] != null) {
                Integer intValue = parseInt(value[0]);
                this.values.put(key[0], intValue);
            }
        }
    }

    private void parseRegisterId(String line, String[] key, String[] value) throws IOException {
        key[0] = null;
        value[0] = null;
        if (paseOneLine(line, key, value)) {
            if (value[0] != null) {
                Integer intValue = parseInt(value[0]);
                this.registerIds.put(key[0], intValue);
            }
        }
    }

    private void parseConfiguration(String line, String[] key, String[] value) throws IOException {
        key[0] = null;
        value[0] = null;
        if (paseOneLine(line, key, value)) {
            if (key[0] != null && value[0] != null) {
                // For example, with register id REG_A mapped to 5 and value RATE mapped to 16, the
                // line REG_A RATE stores 5 to 16, while REG_A 7 falls back to parseInt and stores
                // 5 to 7; a later line for the same id replaces the earlier one.
                Integer id = this.registerIds.get(key[0]);
                Integer val = this.values.get(value[0]);
                if (val == null) {
                    val = parseInt(value[0]);
                }
                this.config.put(id, val);
            }
        }
    }

    private boolean paseOneLine(String line, String[] key, String[] value) {
        boolean paseSuccess = false;
        if (line == null || line.trim().length() == 0)
            return paseSuccess;

        if (line.trim().startsWith("")) {
            return paseSuccess;
        }

        if (line.trim().startsWith("")) {
            return paseSuccess;
        }

        // Text from a '#' onward is dropped only when the '#' is not the first character.
        int vari = line.indexOf('#');
        if (vari > 0) {
            line = line.substring(0, vari).trim();
        }

        // The split is at the last whitespace, so keys may hold spaces but values can't: for "ABC
        // 12" the scan stops at index 4, giving key "ABC" and value "12". A line with no inner
        // whitespace returns false.
        for (vari = line.length() - 1; vari > 0; vari--) {
            if (Character.isWhitespace(line.charAt(vari))) {
                key[0] = line.substring(0, vari + 1).trim();
                value[0] = line.substring(vari, line.length()).trim();
                paseSuccess = true;
                break;
            }
        }

        return paseSuccess;
    }

    private Integer parseInt(String vari) {
        int result = -1;
        // A 0x or 0X prefix followed by at least one digit selects base 16, so "0x1F" gives 31;
        // anything else is read as base 10, and a bad string throws NumberFormatException to the
        // caller.
        boolean isHex = (vari.length() > 2) && vari.charAt(0) == '0' && (vari.charAt(1) == 'x' || vari.charAt(1) == 'X');
        if (isHex) {
            vari = vari.substring(2, vari.length());
            result = Integer.parseInt(vari, 16);
        } else {
            result = Integer.parseInt(vari, 10);
        }
        return result;
    }

    // Decodes an obfuscated literal.
    private static String stringize(String encoded) {
        // A one-character string is XORed with 10; longer ones use a key that repeats every five
        // positions (115, 2, 10, 11, 10). The result is interned.
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0xa;
        } else {
            for (int i = 0; i < chars.length; i++) {
                chars[i] ^= (i % 5 == 0) ? (115) : ((i % 5 == 1) ? (2) : ((i % 5 == 3) ? (11) : (10)));
            }
        }
        return new String(chars).intern();
    }
}
