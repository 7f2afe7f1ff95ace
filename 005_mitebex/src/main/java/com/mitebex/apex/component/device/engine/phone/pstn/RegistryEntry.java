/*
 * Holds one phone registry entry, built from text: a numeric key, a type tag and a raw value
 * expression, and turns that expression into an Integer, String or Boolean when asked. The type
 * predicates compare the trimmed tag with masked constants, ignoring case, so a caller can choose
 * the matching get...Value method. A value expression is either a literal or a reference that
 * names a public no-argument getter on the engine or line setting, which is called by reflection.
 * The N variants split the expression into a leading value plus integer parameters. They store
 * those parameters in instance state that getParameters reads, so it must be called after the N
 * lookup.
 */
package com.mitebex.apex.component.device.engine.phone.pstn;

import java.lang.reflect.Method;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.model.engines.settings.PhoneEngineSetting;
import com.mitebex.apex.model.engines.settings.PhoneLineSetting;
import com.mitebex.foundation.log.SuppressExceptionLogging;

public class RegistryEntry extends TelviRoObject {

    private int key;
    private String type;
    private String valuePrototype;
    private String description;
    /**
     * Filled only by setParameters during an N lookup; it stays null until then and each later N
     * call replaces it rather than merging into it.
     */
    private Integer[] parameters;

    /**
     * Type tags matched by the is... predicates; each is stored masked and unmasked once by decode
     * when the class initializes.
     */
    private static final String INT = decode("");
    private static final String STR = decode("");
    private static final String BOOL = decode("");
    private static final String INT1 = decode("");
    private static final String STR1 = decode("");
    private static final String BOOL1 = decode("");
    private static final String INTN = decode("");
    private static final String STRN = decode("");
    private static final String BOOLN = decode("");
    private static final String BIN = decode("");

    /**
     * Prefixes that mark a value expression as a reflective reference to the engine setting or the
     * line setting rather than a literal.
     */
    private static final String BASE_ENGINE = decode("");
    private static final String BASE_LINE = decode("");
    
    /**
     * Trimming keeps surrounding whitespace from the source out of the case-insensitive match; a
     * null argument throws NullPointerException.
     */
    void setType(String type) {
        this.type = type.trim();
    }

    /**
     * The key must be a decimal int after trimming: " 12 " becomes 12, but "12a" or a value
     * outside int range throws NumberFormatException.
     */
    void setKey(String key) {
        this.key = Integer.parseInt(key.trim());
    }

    void setValue(String valuePrototype) {
        this.valuePrototype = valuePrototype.trim();
    }

    public int getKey() {
        return key;
    }

    /**
     * Each predicate returns false while no type has been set, rather than throwing.
     */
    public boolean isInt() {
        if (type == null) return false;
        return INT.equalsIgnoreCase(type);
    }
    public boolean isInt1() {
        if (type == null) return false;
        return INT1.equalsIgnoreCase(type);
    }
    public boolean isIntN() {
        if (type == null) return false;
        return INTN.equalsIgnoreCase(type);
    }
    public boolean isStr() {
        if (type == null) return false;
        return STR.equalsIgnoreCase(type);
    }
    public boolean isStr1() {
        if (type == null) return false;
        return STR1.equalsIgnoreCase(type);
    }
    public boolean isStrN() {
        if (type == null) return false;
        return STRN.equalsIgnoreCase(type);
    }
    public boolean isBool() {
        if (type == null) return false;
        return BOOL.equalsIgnoreCase(type);
    }
    public boolean isBool1() {
        if (type == null) return false;
        return BOOL1.equalsIgnoreCase(type);
    }
    public boolean isBoolN() {
        if (type == null) return false;
        return BOOLN.equalsIgnoreCase(type);
    }

    public boolean isBin() {
        if (type == null) return false;
        return BIN.equalsIgnoreCase(type);
    }

    /**
     * Resolves the whole expression as one value without splitting, and leaves parameters as they
     * were.
     */
    public Integer getIntValue(PhoneEngineSetting baseEngineSetting, PhoneLineSetting phoneLineSetting) {
        return getOneIntValue(valuePrototype, baseEngineSetting, phoneLineSetting);
    }

    /**
     * Needs at least two tokens: the first is resolved as the value and the rest become
     * parameters; with a single token it logs and returns null and leaves parameters untouched.
     */
    public Integer getIntValueN(PhoneEngineSetting baseEngineSetting, PhoneLineSetting phoneLineSetting) {
        Integer ret = null;
        String[] tokens = valuePrototype.split("");
        if (tokens.length > 1) {
            // Parameters are set before the value is resolved, so they are replaced even if the
            // first token then fails to resolve.
            setParameters(tokens, baseEngineSetting, phoneLineSetting);
            ret = getOneIntValue(tokens[0].trim(), baseEngineSetting, phoneLineSetting);
        }
        else {
            this.logError(LogMessages.PHONE_REGISTRY_ENTRY_NO_PARAM, valuePrototype);
        }
        return ret;
    }

    public String getStrValue(PhoneEngineSetting baseEngineSetting, PhoneLineSetting phoneLineSetting) {
        return getOneStrValue(valuePrototype, baseEngineSetting, phoneLineSetting);
    }

    public String getStrValueN(PhoneEngineSetting baseEngineSetting,
            PhoneLineSetting phoneLineSetting) {
        String ret = null;
        String[] tokens = null;
        // Expressions of three characters or fewer skip all parsing and give null without logging.
        if (valuePrototype.length() > 3) {
            // The search starts at index 1 so that the opening delimiter is not itself found as
            // the closing one.
            int aPos = valuePrototype.indexOf("", 1);
            if (valuePrototype.startsWith("") &&
                    aPos >= 0)
                // Special treatment for the string case:
                // a quoted string may be followed by integer parameters
                // (but not necessarily)
                {

                // The delimiters are dropped here; the text is still trimmed later, when tokens[0]
                // is passed to getOneStrValue.
                String firstString = valuePrototype.substring(1, aPos);
                // A quoted string with nothing after its closing delimiter counts as having no
                // parameters, so this branch logs and returns null.
                if (valuePrototype.length() > aPos + 1) {
                    String remainder = valuePrototype.substring(aPos+1);

                    if (remainder.startsWith("")) {
                        remainder = remainder.substring(1);
                    }

                    String[] subTokens = remainder.split("");
                    // Rebuilds tokens as the quoted string followed by every sub-token, so both
                    // branches share the later length check; for example, two sub-tokens give
                    // three tokens and two parameters.
                    tokens = new String[subTokens.length + 1];
                    tokens [0] = firstString;
                    for (int i=0;i<subTokens.length;i++){
                        tokens[i+1] = subTokens[i];
                    }
                } else {
                    this.logError(LogMessages.PHONE_REGISTRY_ENTRY_NO_PARAM, valuePrototype);
                    return null;
                }
            } else {
                // Unquoted expressions are split directly, so tokens[0] goes through the usual
                // literal or reference resolution.
                tokens = valuePrototype.split("");
            }
            if (tokens.length > 1) {
                setParameters(tokens, baseEngineSetting, phoneLineSetting);
                ret = getOneStrValue(tokens[0].trim(), baseEngineSetting, phoneLineSetting);
            }
            else {
                this.logError(LogMessages.PHONE_REGISTRY_ENTRY_NO_PARAM, valuePrototype);
            }
        }
        return ret;
    }

    public Boolean getBoolValue(PhoneEngineSetting baseEngineSetting, PhoneLineSetting phoneLineSetting) {
        return getOneBoolValue(valuePrototype, baseEngineSetting, phoneLineSetting);
    }

    public Boolean getBoolValueN(PhoneEngineSetting baseEngineSetting, PhoneLineSetting phoneLineSetting) {
        Boolean ret = null;
        String[] tokens = valuePrototype.split("");
        if (tokens.length > 1) {
            setParameters(tokens, baseEngineSetting, phoneLineSetting);
            ret = getOneBoolValue(tokens[0].trim(), baseEngineSetting, phoneLineSetting);
        }
        else {
            this.logError(LogMessages.PHONE_REGISTRY_ENTRY_NO_PARAM, valuePrototype);
        }
        return ret;
    }

    /**
     * Each parameter goes through getOneIntValue, so it may be a literal or a reference; one that
     * cannot be resolved becomes a null element instead of stopping the loop. Three tokens give an
     * array of length 2.
     */
    private void setParameters(String[] tokens, PhoneEngineSetting baseEngineSetting, PhoneLineSetting phoneLineSetting) {
        int i;
        this.parameters = new Integer[tokens.length - 1];
        for (i=1;i<tokens.length;i++) {
            parameters[i-1]=getOneIntValue(tokens[i].trim(), baseEngineSetting, phoneLineSetting);
        }
    }

    /**
     * A line reference is used only when a line setting is supplied; otherwise an engine reference
     * is tried, then a delimited literal loses its first and last characters, and anything else is
     * returned as is. Any reflection or cast failure is logged and null is returned.
     */
    @SuppressExceptionLogging
    private String getOneStrValue(String value, PhoneEngineSetting baseEngineSetting, PhoneLineSetting phoneLineSetting) {
        String ret = null;
        if (value != null) {
            try{
                if (value.startsWith(BASE_LINE) &&
                        phoneLineSetting != null) {
                    // Drops the first five characters and uses the trimmed rest as the getter
                    // name; getMethod finds only public methods, and a getter that returns a
                    // non-String makes the cast throw, which the catch turns into null.
                    String fName = value.substring(5);
                    Method m = phoneLineSetting.getClass().getMethod(fName.trim());
                    ret=(String)m.invoke(phoneLineSetting);
                }
                else if (value.startsWith(BASE_ENGINE)) {
                    String fName = value.substring(5);
                    Method m = baseEngineSetting.getClass().getMethod(fName.trim());
                    ret=(String)m.invoke(baseEngineSetting);
                }
                else if (value.startsWith("") &&
                        value.endsWith("") &&
                        value.length() >= 2 ) {
                    // For a value of length 4, this keeps the characters at indices 1 and 2.
                    ret = value.substring(1,value.length() - 1);
                }
                else {
                    ret = value;
                }
            }
            catch (Exception e) {
                this.logError(LogMessages.PHONE_REGISTRY_ENTRY_EXCE, value, e.getMessage());
            }
        }
        return ret;
    }

    @SuppressExceptionLogging
    private Boolean getOneBoolValue(String value, PhoneEngineSetting baseEngineSetting, PhoneLineSetting phoneLineSetting) {
        Boolean ret = null;
        if (value != null) {
            try{
                if (value.startsWith(BASE_LINE) &&
                        phoneLineSetting != null) {
                    String fName = value.substring(5);
                    Method m = phoneLineSetting.getClass().getMethod(fName.trim());
                    ret=(Boolean)m.invoke(phoneLineSetting);
                }
                else if (value.startsWith(BASE_ENGINE)) {
                    String fName = value.substring(5);
                    Method m = baseEngineSetting.getClass().getMethod(fName.trim());
                    ret=(Boolean)m.invoke(baseEngineSetting);
                }
                else {
                    // parseBoolean does not throw: only "true", in any case, gives TRUE, and any
                    // other literal gives FALSE rather than null.
                    ret = Boolean.parseBoolean(value);
                }
            }
            catch (Exception e) {
                this.logError(LogMessages.PHONE_REGISTRY_ENTRY_EXCE, value, e.getMessage());
            }
        }
        return ret;
    }

    /**
     * Same reference order as the String and Boolean resolvers; literals are parsed as hexadecimal
     * or decimal ints.
     */
    @SuppressExceptionLogging
    private Integer getOneIntValue(String value, PhoneEngineSetting baseEngineSetting, PhoneLineSetting phoneLineSetting) {
        Integer ret = null;
        if (value != null) {
            try{
                if (value.startsWith(BASE_LINE) &&
                        phoneLineSetting != null) {
                    String fName = value.substring(5);
                    Method m = phoneLineSetting.getClass().getMethod(fName.trim());
                    ret=(Integer)m.invoke(phoneLineSetting);
                }
                else if (value.startsWith(BASE_ENGINE)) {
                    String fName = value.substring(5);
                    Method m = baseEngineSetting.getClass().getMethod(fName.trim());
                    ret=(Integer)m.invoke(baseEngineSetting);
                }
                else {
                    // A 0x or 0X prefix followed by at least one more character is parsed in base
                    // 16, so "0x1F" gives 31; "0x" alone has length 2, goes to decimal parsing,
                    // throws and yields null.
                    if (value.length() > 2 &&
                            value.charAt(0) == '0' &&
                            (value.charAt(1) == 'x' ||
                            value.charAt(1) == 'X')) {
                        // Hex notation
                        value = value.substring(2, value.length());
                        ret = Integer.parseInt(value, 16);
                    }
                    else {
                        // The decimal parse accepts a leading sign; text that is not a number, or
                        // a number outside int range, throws, is logged, and gives null.
                        ret = Integer.parseInt(value, 10);
                    }
                }
            }
            catch (Exception e) {
                // For hex input this logs the value without its prefix, because value was
                // reassigned above.
                this.logError(LogMessages.PHONE_REGISTRY_ENTRY_EXCE, value, e.getMessage());
            }
        }
        return ret;
    }


    /**
     * Returns the array from the latest N call, or null if none has run; the caller receives the
     * field itself.
     */
    public Integer[] getParameters() {
        return parameters;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    // Unmasks a stored string: a single character is first XORed with 0x7d,
    // then every character is XORed with a repeating five-value key.
    private static String decode(String masked) {
        // Runs once per constant while the class initializes; intern makes equal results share a
        // single instance.
        char[] chars = masked.toCharArray();
        // For a one-character input both steps apply, so that character is XORed with 0x7d and
        // then with 90, a net mask of 39.
        if (chars.length == 1) {
            chars[0] ^= 0x7d;
        }
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The key repeats every five positions, so index 7 uses the mask for 7 % 5 = 2, which
            // is 65.
            switch (i % 5) {
                case 0:
                    mask = 90;
                    break;
                case 1:
                    mask = 111;
                    break;
                case 2:
                    mask = 65;
                    break;
                case 3:
                    mask = 67;
                    break;
                default:
                    mask = 125;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
	
}
