/*
 * Declares what a node component offers: start and stop, a settable model describing it, and
 * queries for started state and device-engine role, on top of the configuration-activity and
 * message-bus component contracts.
 */
package com.mitebex.apex.component.node;

import com.mitebex.apex.component.node.manager.ConfigurationActivityListener;
import com.mitebex.apex.model.NodeComponentModel;
import com.mitebex.foundation.component.communication.MessageBusComponent;

/**
 * Interface for Node Component functions, including starting and stopping.
 */
public interface NodeComponent extends ConfigurationActivityListener, MessageBusComponent
{
    public void start();
    public void stop();

    public NodeComponentModel getNodeComponentModel();
    public void setNodeComponentModel(NodeComponentModel component);

    public boolean isComponentStarted();
    public boolean isDeviceEngineComponent();
}
