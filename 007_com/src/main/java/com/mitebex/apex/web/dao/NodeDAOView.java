/*
 * Declares node reads (all nodes, one by id, a count per node type), merge and save, and two ways
 * to remove a node: by the node itself or by its id.
 */
package com.mitebex.apex.web.dao;

import com.mitebex.apex.model.location.NodeType;
import com.mitebex.apex.web.view.NodeView;

import java.util.List;

/**
 * Persistence of the nodes the web pages configure.
 */
public interface NodeDAOView {

	List<NodeView> getAllNodes();

	NodeView getNodeById(long id);

	int getNodeCountOfType(NodeType nodeType);

	NodeView mergeNode(NodeView node);

	void saveOrUpdate(NodeView node);

	void removeNode(NodeView node);

	void removeNodeById(long nodeId);
}
