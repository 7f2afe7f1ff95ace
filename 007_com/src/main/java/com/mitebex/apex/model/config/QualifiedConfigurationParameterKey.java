/*
 * Identifies a configuration parameter together with optional qualifiers: a node ID, a host and a
 * component type. Each qualifier is null when the parameter does not depend on it, and hasNodeId
 * and hasComponentType test for exactly that null. registerMyEquates passes all four fields to the
 * base class, so two keys with the same parameter key but different qualifiers give different
 * lists.
 */
package com.mitebex.apex.model.config;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.ComponentType;

import java.util.List;

public class QualifiedConfigurationParameterKey extends TelviRoObject {

    private ConfigurationParameterKey parameterKey;
    /**
     * Null means no node qualifier; hasNodeId reports whether one is set.
     */
    private Long nodeId;
    private String host;
    private ComponentType componentType;
    
    public QualifiedConfigurationParameterKey() {
    }

    public ComponentType getComponentType() {
        return componentType;
    }

    public void setComponentType(ComponentType componentType) {
        this.componentType = componentType;
    }
    
    public boolean hasComponentType() {
        return (getComponentType() != null);
    }
    
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public ConfigurationParameterKey getParameterKey() {
        return parameterKey;
    }

    public void setParameterKey(ConfigurationParameterKey parameterKey) {
        this.parameterKey = parameterKey;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public void setNodeId(Long nodeId) {
        this.nodeId = nodeId;
    }

    public boolean hasNodeId() {
        return (getNodeId() != null);
    }

    @Override
    public List<Object> registerMyEquates() {
        // Host is listed here even though it has no has-style test of its own.
        return createEquatesList(new Object[]{getParameterKey(), getNodeId(), getHost(), getComponentType()});
    }

}
