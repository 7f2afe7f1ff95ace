/*
 * Implements the node DAO on Hibernate through Spring's HibernateDaoSupport. Reads select each
 * node together with the database's getutcdate() value and copy that value into the node as its
 * current timestamp. A node whose deletedId is -1 is live, and neither removal path deletes the
 * row.
 */
package com.mitebex.apex.web.dao.hibernate;

import com.mitebex.apex.exceptions.TelviRoCouldNotRemoveException;
import com.mitebex.apex.model.location.NodeType;
import com.mitebex.apex.web.dao.NodeDAOView;
import com.mitebex.apex.web.view.NodeView;
import com.mitebex.apex.web.view.NodeViewImpl;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * @copydoc com.mitebex.apex.web.dao.NodeDAOView. Reads the NodeViewImpl view entity; deleted
 * nodes are left out.
 */
public class NodeDAOViewImpl extends HibernateDaoSupport implements NodeDAOView {

	/**
	 * deletedId -1 marks a live node, and the second selected item is the database's UTC time, not
	 * the application server's clock.
	 */
	private static final String QUERY_ALL_NODES = "select node, getutcdate() from com.mitebex.apex.web.view.NodeViewImpl node "
			+ "where node.deletedId = -1";

	private static final String QUERY_NODE_BY_ID = "select node, getutcdate() from com.mitebex.apex.web.view.NodeViewImpl node "
			+ "where node.id = :nodeId and node.deletedId = -1";

	/**
	 * Native SQL on the NODES table and its TYPE and DELETED_ID columns, outside the entity
	 * mapping; cnt is the alias that addScalar reads back.
	 */
	private static final String QUERY_NODE_COUNT_BY_TYPE = "select count(1) as cnt from NODES where TYPE = ? and DELETED_ID = -1";

	/**
	 * A bulk update that writes deletedId in the database without loading the node. It does not
	 * filter on deletedId, so removing an already removed node still changes one row. Example:
	 * node 42 ends with deletedId 42, which the read queries then skip.
	 */
	private static final String DELETE_NODE_BY_ID = "update com.mitebex.apex.web.view.NodeViewImpl node "
			+ "set node.deletedId = node.id where node.id = :nodeId";

	/**
	 * Every node, each with the database time of the query as its current timestamp.
	 */
	@SuppressWarnings("unchecked")
	public List<NodeView> getAllNodes() {
		List<NodeView> nodes = new ArrayList<NodeView>();
		Query query = getSession().createQuery(QUERY_ALL_NODES);
		// Each row is an Object[] with two items in select order: the node, then the timestamp.
		for (Object[] row : (List<Object[]>) query.list()) {
			NodeView node = (NodeView) row[0];
			node.setCurrentTimestamp((Timestamp) row[1]);
			nodes.add(node);
		}
		return nodes;
	}

	/**
	 * Null when no (undeleted) node has that id.
	 */
	@SuppressWarnings("unchecked")
	public NodeView getNodeById(long id) {
		Query query = getSession().createQuery(QUERY_NODE_BY_ID);
		query.setLong("nodeId", id);
		List<Object[]> list = query.list();
		if (list == null || list.isEmpty()) {
			return null;
		}
		NodeView node = (NodeView) list.get(0)[0];
		node.setCurrentTimestamp((Timestamp) list.get(0)[1]);
		return node;
	}

	public int getNodeCountOfType(NodeType nodeType) {
		SQLQuery query = getSession().createSQLQuery(QUERY_NODE_COUNT_BY_TYPE);
		// Typing cnt as an integer makes uniqueResult return an Integer, and the cast below relies
		// on that.
		query.addScalar("cnt", Hibernate.INTEGER);
		// nodeType must not be null, because its enum constant name is the value matched against
		// TYPE.
		query.setString(0, nodeType.name());
		Integer count = (Integer) query.uniqueResult();
		return count != null ? count.intValue() : 0;
	}

	/**
	 * Returns the session-attached copy; the argument stays detached.
	 */
	public NodeView mergeNode(NodeView node) {
		if (node == null) {
			throw new TelviRoCouldNotRemoveException("Cannot merge a NULL Node into this Hibernate Session.");
		}
		return getHibernateTemplate().merge(node);
	}

	public void saveOrUpdate(NodeView node) {
		if (node == null) {
			throw new TelviRoCouldNotRemoveException("Cannot save a NULL Node.");
		}
		getHibernateTemplate().saveOrUpdate(node);
	}

	/**
	 * Marks the node deleted, as the node DAO does, rather than deleting the row.
	 */
	public void removeNode(NodeView node) {
		// Only NodeViewImpl instances can be removed here: the node is cast so its deleted flag
		// can be set, and any other NodeView implementation fails with ClassCastException.
		if (node == null) {
			throw new TelviRoCouldNotRemoveException("Cannot remove a NULL Node.");
		}
		((NodeViewImpl) node).setIsDeleted(true);
		getHibernateTemplate().saveOrUpdate(node);
	}

	public void removeNodeById(long nodeId) {
		Query query = getSession().createQuery(DELETE_NODE_BY_ID);
		query.setLong("nodeId", nodeId);
		// executeUpdate returns the number of rows changed; 0 means no row has that id, and that
		// case is reported by throwing.
		if (query.executeUpdate() == 0) {
			throw new TelviRoCouldNotRemoveException("No node was removed.");
		}
	}
}
