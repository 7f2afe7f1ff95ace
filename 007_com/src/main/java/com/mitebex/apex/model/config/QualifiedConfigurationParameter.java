/*
 * Holds a list of configuration values bound to a qualified key, which is a parameter key plus an
 * optional node ID, host and component type. It can drop those qualifiers to give a plain
 * ConfigurationParameter. The single-value constructors and setValue wrap one string in a new
 * ArrayList, and getValue reads the first element back. The id field backs the getId and setId
 * overrides, and registerMyEquates hands id, key and values to the base class.
 */
package com.mitebex.apex.model.config;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.model.TelviRoAuditableModelObject;

import java.util.ArrayList;
import java.util.List;

public class QualifiedConfigurationParameter extends TelviRoAuditableModelObject {

    /**
     * Returned by getValue when there is no value to give; computed once, at class load, through
     * decode.
     */
    private static final String DEFAULT_VALUE = decode("");

    /**
     * Every constructor leaves this non-null, but setValues can install null or a list shared with
     * the caller, which is why getValue checks for null as well as empty.
     */
    private List<String> values;
    private QualifiedConfigurationParameterKey key;
    private long id;

    public QualifiedConfigurationParameter() {
        values = new ArrayList<String>();
    }

    public QualifiedConfigurationParameter(QualifiedConfigurationParameterKey theKey) {
        key = theKey;
        values = new ArrayList<String>();
    }

    /**
     * Convenience constructor to create a key and value directly
     */
    public QualifiedConfigurationParameter(QualifiedConfigurationParameterKey theKey, String theValue) {
        key = theKey;
        values = new ArrayList<String>();
        values.add(theValue);
    }

    /**
     * Convenience constructor that builds the qualified key from the
     * parameter key, node ID and component type.
     */
    public QualifiedConfigurationParameter(ConfigurationParameterKey theKey, Long nodeId, ComponentType type, String theValue) {
        // This local variable hides the field of the same name, so the finished key is stored
        // through this.key; host is left unset.
        QualifiedConfigurationParameterKey key = new QualifiedConfigurationParameterKey();
        key.setParameterKey(theKey);
        key.setNodeId(nodeId);
        key.setComponentType(type);
        this.key = key;

        values = new ArrayList<String>();
        values.add(theValue);
    }

    // Strings are stored XOR-encoded with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 124;
                    break;
                case 1:
                    mask = 112;
                    break;
                case 2:
                    mask = 75;
                    break;
                case 3:
                    mask = 79;
                    break;
                default:
                    mask = 15;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning makes equal decoded strings share one String instance.
        return new String(chars).intern();
    }

    public ConfigurationParameter getUnqualifiedParameter() {
        // Keeps only the parameter key and drops node ID, host and component type; getKey() must
        // not be null here, or a NullPointerException is thrown.
        return new ConfigurationParameter(getKey().getParameterKey(), getValues());
    }

    public QualifiedConfigurationParameterKey getKey() {
        return key;
    }

    /**
     * Returns the field itself, so a caller that adds to this list changes this parameter.
     */
    public List<String> getValues() {
        return values;
    }

    public String getValue() {
        // For values ["a", "b"] this returns "a"; for null or an empty list it returns
        // DEFAULT_VALUE instead of throwing.
        if (getValues() == null || getValues().isEmpty()) {
            return DEFAULT_VALUE;
        }
        return getValues().get(0);
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    public void setKey(QualifiedConfigurationParameterKey theKey) {
        key = theKey;
    }

    public void setValues(List<String> theValues) {
        values = theValues;
    }

    public void setValue(String theValue) {
        // Replaces the list rather than clearing it, so a list passed to setValues or taken from
        // getValues earlier is left as it was.
        values = new ArrayList<String>();
        values.add(theValue);
    }

    @Override
    public List<Object> registerMyEquates() {
        // The order here is id, key, then values, which is the order createEquatesList receives
        // them.
        return createEquatesList(new Object[]{getId(), getKey(), getValues()});
    }


}
