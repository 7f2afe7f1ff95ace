/*
 * Gives subcomponents a settable, readable reference to their node component context.
 */
package com.mitebex.apex.component.node;

public interface NodeSubcomponent {

	public void setNodeComponentContext(
			NodeComponentContext nodeComponentContext);

	public NodeComponentContext getNodeComponentContext();
}
