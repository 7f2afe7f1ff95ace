/*
 * Declares the service broker as a node component with no methods of its own.
 */
package com.mitebex.apex.component.broker.service;

import com.mitebex.apex.component.node.NodeComponent;

public interface ServiceBroker extends NodeComponent {}
