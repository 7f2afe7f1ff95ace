/*
 * Health message reporting that active node licensing was exceeded for a node; unlike the failure
 * and recovery messages, it is marked transient. Its amplifying info joins the node name,
 * INFO_PART and the host IP, closed by a parenthesis.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.component.monitor.health.HealthNotificationType;
import com.mitebex.apex.model.location.Node;

public class NodeLicensingExceededMessage extends SystemHealthMessage {

	private Node node;

	private static final String INFO_PART = decode("");
	
	public NodeLicensingExceededMessage(Node node) {
		super(HealthNotificationType.ACTIVE_NODE_LICENSING_EXCEEDED);
		this.setTransient(true);
		
		setNode(node);
	}

	@Override
	public String[] getAmplifyingInfo() {
		return new String [] {getNode().getName() + INFO_PART + getNode().getHostIP() + ")"};
	}

	private Node getNode() {
		return node;
	}

	private void setNode(Node node) {
		this.node = node;
	}

	// reverses the XOR scrambling of the stored string literal
	private static String decode(String s) {
		// XORs each char with keyFor(i) and interns the result; the keys cycle every five chars,
		// so index 5 gives 5 % 5 = 0 and uses case 0.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ keyFor(i));
		}
		return new String(chars).intern();
	}

	private static int keyFor(int index) {
		switch (index % 5) {
			case 0:
				return 41;
			case 1:
				return 2;
			case 2:
				return 46;
			case 3:
				return 120;
			default:
				return 7;
		}
	}

}
