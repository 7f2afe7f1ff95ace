/*
 * Health message reporting that a node recovered. Its amplifying info is one string of the node
 * name followed by its host IP in parentheses, as in "<name>(<hostIP>)".
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.component.monitor.health.HealthNotificationType;
import com.mitebex.apex.model.location.Node;

public class NodeRecoveryMessage extends SystemHealthMessage {

	private Node node;
	
	public NodeRecoveryMessage(Node node) {
		super(HealthNotificationType.NODE_RECOVERY);

		setNode(node);
	}

	@Override
	public String[] getAmplifyingInfo() {
		return new String [] {getNode().getName() + "(" + getNode().getHostIP() + ")"};
	}

	private Node getNode() {
		return node;
	}

	private void setNode(Node node) {
		this.node = node;
	}

}
