package com.mitebex.apex.model.config;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.model.TelviRoAuditableModelObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a ConfigurationParameter that is qualfied by the specified Key (it
 * is attached to something like a customer, company, etc.)
 */
public class QualifiedConfigurationParameter extends
        TelviRoAuditableModelObject {

    private static final long serialVersionUID = -7520392241604227651L;

    private static final String DEFAULT_VALUE = decode("");

    private QualifiedConfigurationParameterKey key;
    private List<String> values;

    // Strings are stored XOR-encoded with a five-value repeating key.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 127;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 38;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Constructs a {@link QualifiedConfigurationParameter} with no
     * {@link QualifiedConfigurationParameterKey} and an empty
     * {@link #getValues() value list}.
     */
    public QualifiedConfigurationParameter() {
        this.values = new ArrayList<String>();
    }

    /**
     * Constructs a {@link QualifiedConfigurationParameter} with the specified
     * {@link #getKey() Key} and an empty {@link #getValues() value list}.
     * 
     * @param key
     *            parameter key.
     */
    public QualifiedConfigurationParameter(QualifiedConfigurationParameterKey key) {
        this.key = key;
        this.values = new ArrayList<String>();
    }

    /**
     * Constructs a {@link QualifiedConfigurationParameter} with the specified
     * {@link #getKey() parameter Key} and {@link #getValues() values}.
     * 
     * @param key
     *            parameter key.
     * @param value
     *            value list containing one entry.
     */
    public QualifiedConfigurationParameter(
            QualifiedConfigurationParameterKey key, String value) {
        this.key = key;
        this.values = new ArrayList<String>();
        values.add(value);
    }

    /**
     * Constructs a {@link QualifiedConfigurationParameter} with the specified
     * {@link #getKey() qualfied parameter Key} and {@link #getValues() values}.
     * 
     * @param key
     *            parameter key.
     * @param nodeId
     *            node identification.
     * @param componentType
     *            component type. May be {@code null}.
     * @param value
     *            value list containing one entry. May be {@code null}.
     */
    public QualifiedConfigurationParameter(ConfigurationParameterKey key,
            Long nodeId, ComponentType componentType, String value) {

        final QualifiedConfigurationParameterKey qualifiedParameterKey =
                new QualifiedConfigurationParameterKey();
        qualifiedParameterKey.setParameterKey(key);
        qualifiedParameterKey.setNodeId(nodeId);
        qualifiedParameterKey.setComponentType(componentType);

        this.key = qualifiedParameterKey;
        this.values = new ArrayList<String>();
        values.add(value);
    }

    /**
     * Returns a new {@link ConfigurationParameter} with the properties of this
     * {@link QualifiedConfigurationParameter}; however, it is no longer
     * qualified.
     * 
     * @return a new unqualified parameter.
     */
    public ConfigurationParameter getUnqualifiedParameter() {
        return new ConfigurationParameter(getKey().getParameterKey(),
                getValues());
    }

    /**
     * Returns the parameter key.
     * 
     * @return the parameter key. May be {@code null}.
     */
    public QualifiedConfigurationParameterKey getKey() {
        return key;
    }

    /**
     * Returns the parameter value(s). This list will be empty if there are no
     * values.
     * 
     * @return the value(s).
     */
    public List<String> getValues() {
        return values;
    }

    /**
     * Returns the first value in the list, or a default value if the
     * values list is either {@code null} or empty.
     * 
     * @return the first value.
     */
    public String getValue() {
        if (getValues() == null || getValues().isEmpty()) {
            return DEFAULT_VALUE;
        }

        return getValues().get(0);
    }

    /**
     * Sets the parameter key.
     * 
     * @param key
     *            the parameter key. Cannot be {@code null}.
     */
    public void setKey(QualifiedConfigurationParameterKey key) {
        this.key = key;
    }

    /**
     * Sets the parameter values.
     * 
     * @param values
     *            the parameter values.
     */
    public void setValues(List<String> values) {
        this.values = values;
    }

    /**
     * Sets the value to the first, and only specified value.
     * 
     * @param value
     *            the value.
     */
    public void setValue(String value) {
        this.values = new ArrayList<String>();

        values.add(value);
    }

    @Override
    public List<Object> registerMyEquates() {
        return createEquatesList(getId(), getKey(), getValues());
    }
}
