package com.mitebex.apex.model.config;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.model.TelviRoAuditableModelObject;

import java.util.ArrayList;
import java.util.List;

/**
 *  A class that represents a Parameter that has some query-constraints
 */
public class QualifiedConfigurationParameter extends TelviRoAuditableModelObject {

    private long id;
    private QualifiedConfigurationParameterKey key;
    private List<String> values;

    /**
     * Every constructor creates the values list, so it starts out non-null. Only setValues(null)
     * can make it null later.
     */
    public QualifiedConfigurationParameter() {
        super();
        this.values = new ArrayList<String>();
    }

    /**
     * this creates a QualifiedConfigurationParameter instance with the specified key and no value. The
     * value can be set using this.setValue("someValue").
     */
    public QualifiedConfigurationParameter(final QualifiedConfigurationParameterKey key) {
        super();
        this.key = key;
        this.values = new ArrayList<String>();
    }

    /**
     * this creates a QualifiedConfigurationParameter instance with the specified key and value.
     */
    public QualifiedConfigurationParameter(final QualifiedConfigurationParameterKey key, final String value) {
        super();
        this.key = key;
        this.values = new ArrayList<String>();
        // A null value is stored as a one-element list holding null. getValue then returns null,
        // not "UNKNOWN".
        this.values.add(value);
    }

    /**
     * this creates a QualifiedConfigurationParameter instance with the specified key and value with a query
     * constraint of node id = nodeId and component type = componentType.
     */
    public QualifiedConfigurationParameter(final ConfigurationParameterKey key, final Long nodeId,
            final ComponentType componentType, final String value) {
        super();
        // Builds a key constrained by node id and component type. The host is left null.
        final QualifiedConfigurationParameterKey qualifiedKey = new QualifiedConfigurationParameterKey();
        qualifiedKey.setParameterKey(key);
        qualifiedKey.setNodeId(nodeId);
        qualifiedKey.setComponentType(componentType);
        this.key = qualifiedKey;
        this.values = new ArrayList<String>();
        this.values.add(value);
    }

    /**
     * Convenience method to retrieve a ConfigurationParameter without the constraints part of this object.
     * This method will return a new ConfigurationParameter with the unqualified key and the same values.
     */
    public ConfigurationParameter getUnqualifiedParameter() {
        // Throws NullPointerException when no key has been set, for example after the no-argument
        // constructor.
        return new ConfigurationParameter(this.getKey().getParameterKey(), this.getValues());
    }

    public QualifiedConfigurationParameterKey getKey() {
        return this.key;
    }

    public List<String> getValues() {
        return this.values;
    }

    /**
     * Returns only the first value. Any further entries are ignored. The placeholder "UNKNOWN"
     * comes back when the list is null or empty.
     */
    public String getValue() {
        if ((this.getValues() != null) && (!this.getValues().isEmpty())) {
            return this.getValues().get(0);
        } else {
            return "UNKNOWN";
        }
    }

    @Override
    public long getId() {
        return this.id;
    }

    @Override
    public void setId(final long id) {
        this.id = id;
    }

    public void setKey(final QualifiedConfigurationParameterKey key) {
        this.key = key;
    }

    public void setValues(final List<String> values) {
        this.values = values;
    }

    /**
     * Replaces the list rather than editing it. A list obtained earlier from getValues keeps its
     * old contents.
     */
    public void setValue(final String value) {
        this.values = new ArrayList<String>();
        this.values.add(value);
    }

    @Override
    public List<Object> registerMyEquates() {
        return createEquatesList(getId(), getKey(), getValues());
    }

}
