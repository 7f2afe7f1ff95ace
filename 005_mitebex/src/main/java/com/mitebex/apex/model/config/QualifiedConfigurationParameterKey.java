/*
 * Pairs a ConfigurationParameterKey with three optional qualifiers (a node id, a host and a
 * component type), each of which may be null. The has-methods report only whether a qualifier is
 * set, by a null check. registerMyEquates hands the base key and all three qualifiers to
 * createEquatesList.
 */
package com.mitebex.apex.model.config;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.ComponentType;

import java.util.List;

public class QualifiedConfigurationParameterKey extends TelviRoObject {

    private ConfigurationParameterKey parameterKey;
    private Long nodeId;
    private String host;
    private ComponentType componentType;

    public QualifiedConfigurationParameterKey() {
    }

    public ComponentType getComponentType() {
        return this.componentType;
    }

    public void setComponentType(final ComponentType componentType) {
        this.componentType = componentType;
    }

    /**
     * Returns true only when a component type has been set; a freshly built key, whose fields all
     * start null, gives false.
     */
    public boolean hasComponentType() {
        if (this.getComponentType() != null) {
            return true;
        } else {
            return false;
        }
    }

    public String getHost() {
        return this.host;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    public ConfigurationParameterKey getParameterKey() {
        return this.parameterKey;
    }

    public void setParameterKey(final ConfigurationParameterKey key) {
        this.parameterKey = key;
    }

    public Long getNodeId() {
        return this.nodeId;
    }

    public void setNodeId(final Long nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * A node id of 0 still counts as set here, because the test is for null and not for a value.
     */
    public boolean hasNodeId() {
        if (this.getNodeId() != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public List<Object> registerMyEquates() {
        // The host is passed along with the other fields even though no has-method checks it.
        return createEquatesList(getParameterKey(), getNodeId(), getHost(), getComponentType());
    }

}
