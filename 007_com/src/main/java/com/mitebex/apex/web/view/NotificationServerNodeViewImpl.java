/*
 * Fixes the node type of a generic node view once the parent constructor has run.
 */
package com.mitebex.apex.web.view;

import com.mitebex.apex.model.location.NodeType;

/**
 * The configuration view of a node of type NOTIFICATION_SERVER.
 */
public class NotificationServerNodeViewImpl extends NodeViewImpl {

	public NotificationServerNodeViewImpl() {
		super();
		setType(NodeType.NOTIFICATION_SERVER);
	}
}
