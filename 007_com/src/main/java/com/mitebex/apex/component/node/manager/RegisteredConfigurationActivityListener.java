/*
 * Pairs a configuration activity listener with a component type. The constructor stores both as
 * given and the getters return them unchanged. Neither value is checked for null, and nothing here
 * reassigns them afterwards.
 */
package com.mitebex.apex.component.node.manager;

import com.mitebex.apex.component.ComponentType;

public class RegisteredConfigurationActivityListener {

    public RegisteredConfigurationActivityListener(ConfigurationActivityListener configurationActivityListener, ComponentType componentType) {
        this.listener = configurationActivityListener;
        this.componentType = componentType;
    }
    
    public ComponentType getComponentType(){
        return componentType;
    }

    public ConfigurationActivityListener getListener(){
        return listener;
    }
    
    private ConfigurationActivityListener listener;
    
    private ComponentType componentType;
}
