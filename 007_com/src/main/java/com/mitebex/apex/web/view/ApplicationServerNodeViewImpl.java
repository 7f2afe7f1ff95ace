/*
 * Fixes the node type in the constructor, after NodeViewImpl has set up its empty maps.
 */
package com.mitebex.apex.web.view;

import com.mitebex.apex.model.location.NodeType;

/**
 * The configuration view of a node of type APPLICATION_SERVER.
 */
public class ApplicationServerNodeViewImpl extends NodeViewImpl {

	public ApplicationServerNodeViewImpl() {
		super();
		setType(NodeType.APPLICATION_SERVER);
	}
}
