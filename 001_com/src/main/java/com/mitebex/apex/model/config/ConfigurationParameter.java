package com.mitebex.apex.model.config;

import com.mitebex.apex.TelviRoObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * <b>ConfigurationParameter</b> holds the value <b>key</b> of a configuration parameter value and provides the
 * <code>getter</code> methods to <em>pull out</em> the values as different types as required by the consuming business
 * objects.
 * <p>
 * In the static methods described below the <em>keyString</em> parameter is expected to be of type
 * <em>ConfigurationParameterKey::toString</em>, optionally followed by a dot and a non-negative index, i.e.
 * [&lt;ConfigurationParameterKey.toString()&gt;][.&lt;non-negative integer, i.e. [0-9]*&gt;]
 * <p>
 * Note: a key without an index has an implied index of 0.
 */
public class ConfigurationParameter extends TelviRoObject {

    /**
     * A list of String values that is managed in the order they are saved.
     */
    private List<String> values;
    private ConfigurationParameterKey key;

    /**
     * Minimal constructor with a key and a single String value.
     *  @param key
     * @param value
     */
    public ConfigurationParameter(final ConfigurationParameterKey key, final String value) {
        // The list always holds exactly one element, even when value is null, so quantity()
        // reports 1 for a null value.
        this.key = key;

        values = new ArrayList<String>();
        values.add(value);
    }

    /**
     * Constructor with a key and a list of values.
     *  @param key
     * @param values
     */
    public ConfigurationParameter(final ConfigurationParameterKey key, final List<String> values) {
        this.key = key;
        // The given list is stored as is, not copied, so later changes by the caller show through
        // this parameter and through equals and hashCode.
        this.values = values;
    }

    /**
     * @return Number of values this ConfigurationParameter object contains.
     */
    public int quantity() {
        // A null list counts as zero values rather than failing.
        if (getValues() == null) {
            return 0;
        } else {
            return getValues().size();
        }
    }

    /**
     * @return The key used to access this configuration parameter.
     */
    public ConfigurationParameterKey getKey() {
        return key;
    }

    /**
     * Returns a String containing the first value of the value list.
     *
     * @return First value, or null if there are no values.
     */
    public String getValue() {
        // Guarded separately because getValue(0) on an empty list would otherwise throw rather
        // than return null.
        if (values == null || values.isEmpty()) {
            return null;
        }
        return getValue(0);
    }

    /**
     * Returns the value located at specified index.
     *
     * @param index Non-negative index in values list
     * @return Value of what is at index in the values list, can be null.
     */
    public String getValue(final int index) {
        // A null or empty list yields null for any index. Otherwise an index outside 0..size-1
        // throws IndexOutOfBoundsException, and an element may itself be null.
        if (values == null || values.isEmpty()) {
            return null;
        }
        return values.get(index);
    }

    /**
     * Returns a SipServerInfo object created from the contents of the of first (index=0) element of the value(s).
     *
     * @return SipServerInfo object equivalent to what is a ConfigurationParameter value..
     */
    public SipServerInfo getSipServerInfo() {
        return getSipServerInfo(0);
    }

    /**
     * Returns a SipServerInfo object created from the contents of the of element at index of the value(s).
     *
     * @param index index of the SipServerInfo
     * @return SipServerInfo request SipServerInfo object equivalent to what is a ConfigurationParameter value..
     */
    public SipServerInfo getSipServerInfo(final int index) {
        return new SipServerInfo(getValue(index));
    }

    /**
     * Returns a PhoneClass object created from the contents of the of first (index=0) element of the value(s).
     *
     * @return PhoneClass object equivalent to what is a ConfigurationParameter value.
     */
    public PhoneClass getPhoneClass() {
        return getPhoneClass(0);
    }

    /**
     * Returns a PhoneClass object created from the contents of the of element at <em>index</em> of the value(s).
     *
     * @return PhoneClass object equivalent to what is a ConfigurationParameter value.
     */
    public PhoneClass getPhoneClass(final int index) {
        return new PhoneClass(getValue(index));
    }



    public SocketProxy getSocketProxy() {
        return getSocketProxy(0);
    }

    public SocketProxy getSocketProxy(final int index) {
        return new SocketProxy(getValue(index));
    }

    public String getString() {
        return getValue();
    }

    public String getString(final int index) {
        return getValue(index);
    }

    public int getIntValue() {
        return getIntValue(0);
    }

    public int getIntValue(final int index) {
        // A null value, including one from an empty list, makes Integer.parseInt throw
        // NumberFormatException.
        return Integer.parseInt(getValue(index));
    }

    public Integer getIntValue(final int index, final Integer defaultValue) {
        final String value = getValue(index);
        // Blank means null, empty or whitespace only, so "" and "  " both give defaultValue.
        // Non-numeric text such as "x" still throws NumberFormatException.
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }
        return Integer.valueOf(value);
    }

    public List<Integer> getIntValues() {
        // Requires a non-null values list. Every element must parse as an int.
        final List<Integer> results = new ArrayList<>(values.size());
        for (String value : values) {
            results.add(Integer.valueOf(value));
        }
        return results;
    }

    public List<Integer> getIntValues(final int defaultValue) {
        final List<Integer> results = new ArrayList<>(values.size());

        for (String value : values) {
            // Blank entries take defaultValue, so ["3", "", "5"] with 0 gives [3, 0, 5].
            if (StringUtils.isBlank(value)) {
                results.add(Integer.valueOf(defaultValue));
            } else {
                results.add(Integer.valueOf(value));
            }
        }
        return results;
    }

    public long getLongValue() {
        return getLongValue(0);
    }

    public long getLongValue(final int index) {
        return Long.parseLong(getValue(index));
    }

    public short getShortValue() {
        return getShortValue(0);
    }

    public short getShortValue(final int index) {
        return Short.parseShort(getValue(index));
    }

    public boolean getBooleanValue() {
        return getBooleanValue(0);
    }

    public boolean getBooleanValue(final int index) {
        // Only a case-insensitive "true" gives true. Null, empty or any other text gives false.
        return Boolean.parseBoolean(getValue(index));
    }

    public List<Boolean> getBooleanValues() {
        final List<Boolean> results = new ArrayList<>(values.size());
        for (String value : values) {
            // Boolean.valueOf maps null and unrecognised text to false rather than failing.
            results.add(Boolean.valueOf(value));
        }
        return results;
    }

    public float getFloatValue() {
        return getFloatValue(0);
    }

    public float getFloatValue(final int index) {
        return Float.parseFloat(getValue(index));
    }

    public double getDoubleValue() {
        return getDoubleValue(0);
    }

    public double getDoubleValue(final int index) {
        return Double.parseDouble(getValue(index));
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(final List<String> values) {
        this.values = values;
    }

    /**
     * Appends a value, creating the values list if there is none.
     */
    public void addValue(final String value) {
        // Creates the list on first use, so a parameter built with a null list can still
        // accumulate values.
        if (getValues() == null) {
            setValues(new ArrayList<>());
        }
        getValues().add(value);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ConfigurationParameter)) {
            return false;
        }

        final ConfigurationParameter that = (ConfigurationParameter) o;

        // Keys are compared by reference, not with equals.
        if (key != that.key) {
            return false;
        }
        // List equality is order sensitive, so ["a", "b"] and ["b", "a"] are different parameters.
        if (values != null ? !values.equals(that.values) : that.values != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = key != null ? key.hashCode() : 0;
        result = 31 * result + (values != null ? values.hashCode() : 0);
        return result;
    }

    /**
     * Strips the optional index suffix from the key string and returns the matching ConfigurationParameterKey.
     *
     * @param keyString String form of the configuration parameter key, optionally followed by the parameter key index.
     * @return ConfigurationParameterKey named by keyString
     */
    public static ConfigurationParameterKey extractConfigurationParameterKey(final String keyString) {
        String configurationParameterKeyString = keyString;
        // Only the last dot separates the index, so "KEY.3" gives "KEY". A leading dot at position
        // 0 is not treated as a separator.
        final int i = keyString.lastIndexOf('.');
        if (i > 0) {
            configurationParameterKeyString = keyString.substring(0, i);
        }
        return ConfigurationParameterKey.valueOf(configurationParameterKeyString);
    }

    /**
     * Extracts the index from the ConfigurationParameterKey as conveyed by the String representation.  Returns zero
     * for keys without specified index or with an index that cannot be parsed.
     *
     * @param keyString String form of the configuration parameter key, optionally followed by the parameter key index.
     * @return Zero or what was embedded in as the index into the list of values.
     */
    public static int extractConfigurationParameterIndex(final String keyString) {
        int index = 0;

        // Any failure yields 0. A null keyString, "KEY" and "KEY.x" all give 0, while "KEY.3"
        // gives 3.
        try {
            final int i = keyString.lastIndexOf('.');
            if (i > 0) {
                final String indexString = keyString.substring(i + 1);
                index = Integer.parseInt(indexString);
            }
        } catch (Exception ignored) {
        }
        return index;
    }
}
