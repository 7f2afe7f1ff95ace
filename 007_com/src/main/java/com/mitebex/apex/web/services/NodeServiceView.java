/*
 * Several operations come in pairs that take either a NodeView or a long id, while the node
 * lookups take the id as a String instead.
 */
package com.mitebex.apex.web.services;

import com.mitebex.apex.web.view.NodeView;

import java.util.SortedSet;

/**
 * Node administration as the web pages see it: listing, creating, configuring, stopping and
 * removing nodes.
 */
public interface NodeServiceView {

	/**
	 * Results come as SortedSets, so nodes are returned in sorted order and nodes that compare as
	 * equal collapse into one.
	 */
	SortedSet<NodeView> getAllNodes();

	SortedSet<NodeView> getAllConfiguredNodes();

	NodeView getNodeById(String nodeId);

	int getApplicationServerNodeCount();

	NodeView getUnconfiguredNodeById(String nodeId);

	NodeView createNode(String type);

	void stopNode(NodeView node);

	void stopNode(long nodeId);

	void removeNode(NodeView node);

	void removeNodeById(long nodeId);

	void attachNode(NodeView node);

	void persistNode(NodeView node, String clusterId);

	void saveOrUpdateConfiguration(NodeView node);

	void saveOrUpdateConfiguration(NodeView node, boolean newNode);

	int getUnpostedMessageCount(NodeView node);

	boolean isAllNodesStopped();
}
