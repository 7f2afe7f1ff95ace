package com.mitebex.apex.model.config;

import com.mitebex.apex.component.ComponentType;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class QualifiedConfigurationParameterMap extends HashMap<QualifiedConfigurationParameterKey, QualifiedConfigurationParameter> {

    private static final long serialVersionUID = 1L;

    /**
     * Adds the set of ConfigurationParameter to the configuration set.
     */
    public void add(Collection<ConfigurationParameter> parameters) {
        for (ConfigurationParameter param : parameters) {
            QualifiedConfigurationParameterKey key = new QualifiedConfigurationParameterKey();
            key.setParameterKey(param.getKey());
            put(key, new QualifiedConfigurationParameter(key, param.getValue()));
        }
    }

    /**
     * Adds the given ConfigurationParameter to the configuration set.
     */
    public void add(ConfigurationParameter param) {
        QualifiedConfigurationParameterKey key = new QualifiedConfigurationParameterKey();
        key.setParameterKey(param.getKey());
        put(key, new QualifiedConfigurationParameter(key, param.getValue()));
    }

    /**
     * Gets the effective parameters for the QualifiedConfigurationParameterMap
     *
     * Effective Parameters eliminate duplicates in the parameters which occur
     * when the same key is present with a node ID, a component type or nothing.
     * If there are duplicates, the most specific wins, with a component type
     * being more specific than a node ID and either being more specific than
     * just the key.
     */
    public Configuration getEffectiveParameters(Long nodeId, ComponentType componentType) {
        Map<ConfigurationParameterKey, QualifiedConfigurationParameter> effectiveParameters = new HashMap<ConfigurationParameterKey, QualifiedConfigurationParameter>();
        for (QualifiedConfigurationParameter parameter : this.values()) {
            ConfigurationParameterKey key = parameter.getKey().getParameterKey();
            if (isApplicable(parameter, nodeId, componentType)) {
                QualifiedConfigurationParameter existing = effectiveParameters.get(key);
                if (existing == null) {
                    (effectiveParameters).put(key, parameter);
                } else {
                    (effectiveParameters).put(key, moreSpecific(parameter, existing));
                }
            }
        }

        Configuration config = new Configuration();
        for (ConfigurationParameterKey key : effectiveParameters.keySet()) {
            config.put(key, effectiveParameters.get(key).getUnqualifiedParameter());
        }
        return config;
    }

    private boolean isApplicable(QualifiedConfigurationParameter parameter, Long nodeId, ComponentType componentType) {
        if (parameter.getKey().hasNodeId()) {
            if (!parameter.getKey().getNodeId().equals(nodeId)) return false;
        }
        if (parameter.getKey().hasComponentType()) {
            if (!parameter.getKey().getComponentType().equals(componentType)) return false;
        }
        return true;
    }

    private QualifiedConfigurationParameter moreSpecific(QualifiedConfigurationParameter parameter1, QualifiedConfigurationParameter parameter2) {
        if (parameter1.getKey().hasComponentType() && !parameter2.getKey().hasComponentType()) return parameter1;
        if (parameter2.getKey().hasComponentType() && !parameter1.getKey().hasComponentType()) return parameter2;
        if (parameter1.getKey().hasNodeId() && !parameter2.getKey().hasNodeId()) return parameter1;
        return parameter2;
    }

    /**
     * This method returns all the parameters that have a specified Node Id, i.e.,
     * were configured for a specific node.
     */
    public QualifiedConfigurationParameterMap getConfigurationMap(Long nodeId) {
        return getFilteredConfigurationMap(nodeId, null);
    }

    /**
     * This method returns all parameters that have a specified Node Id and are 
     * applicable to a specific component type
     */
    public QualifiedConfigurationParameterMap getConfigurationMap(Long nodeId,
            ComponentType componentType) {
        return getFilteredConfigurationMap(nodeId, componentType);
    }

    private QualifiedConfigurationParameterMap getFilteredConfigurationMap(
            Long nodeId, ComponentType componentType) {
        QualifiedConfigurationParameterMap filtered = new QualifiedConfigurationParameterMap();
        for (QualifiedConfigurationParameter parameter : this.values()) {
            if (parameter.getKey().hasNodeId() && parameter.getKey().getNodeId().equals(nodeId)) {
                if ((componentType == null)
                        || (parameter.getKey().getComponentType() == componentType)) {
                    if ((componentType != null)
                            || (!parameter.getKey().hasComponentType())) {
                        filtered.put(parameter.getKey(), parameter);
                    }
                }
            }
        }

        return filtered;
    }

    /**
     * This method returns only those ConfigurationParameter's which have
     * a default-based configuration.
     */
    public QualifiedConfigurationParameterMap getConfigurationMapDefaults() {
        return getFilteredConfigurationMapDefaults(null);
    }
    
    /**
     * This method returns only those ConfigurationParameter's which have
     * a default-based configuration and a specific component type
     */
    public QualifiedConfigurationParameterMap getConfigurationMapDefaults(
            ComponentType componentType) {
        Collection<ComponentType> componentTypes = new HashSet<ComponentType>();
        componentTypes.add(componentType);
        return getFilteredConfigurationMapDefaults(componentTypes);
    }

    private QualifiedConfigurationParameterMap getFilteredConfigurationMapDefaults(
            Collection<ComponentType> componentTypes) {
        // Start with all this configuration.
        // Filter to only those which are complete defaults
        QualifiedConfigurationParameterMap filtered = new QualifiedConfigurationParameterMap();
        for (QualifiedConfigurationParameter parameter : this.values()) {
            // Don't include nodeId based configuration
            if (parameter.getKey().hasNodeId()) {
                continue;
            }
            // Don't include configuration for other component types
            if ((componentTypes != null)
                    && (parameter.getKey().hasComponentType())
                    && (!componentTypes.contains(parameter.getKey().getComponentType()))) {
                continue;
            }
            if ((componentTypes == null)
                    && (parameter.getKey().hasComponentType())) {
                continue;
            }
            // Otherwise fine for the returned map
            filtered.put(parameter.getKey(), parameter);
        }
        return filtered;
    }

}
