/*
 * Holds a subcomponent's node component context in one field: the setter stores the reference and
 * the getter hands it back, returning null until a context is set.
 */
package com.mitebex.apex.component.node;

import com.mitebex.apex.TelviRoObject;

public class NodeSubcomponentImpl extends TelviRoObject implements
		NodeSubcomponent {

	private NodeComponentContext nodeComponentContext;

	/**
	 * @param nodeComponentContext
	 *            the nodeComponentContext to set
	 */
	@Override
	public void setNodeComponentContext(
			NodeComponentContext nodeComponentContext) {
		this.nodeComponentContext = nodeComponentContext;
	}

	/**
	 * @return the nodeComponentContext
	 */
	@Override
	public NodeComponentContext getNodeComponentContext() {
		return nodeComponentContext;
	}

}
