/*
 * Counts device-engine node components in the NODE_COMPONENTS table over JDBC. The count expands
 * the single IN placeholder into one placeholder per device-engine type and binds each type's enum
 * name in the same order. When there are no such types it returns 0 without querying.
 */
package com.mitebex.apex.dao.jdbc;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.dao.NodeComponentDAO;
import com.mitebex.apex.model.NodeComponentModel;
import com.mitebex.apex.model.location.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the NodeComponent DAO interface
 * 
 */
public class NodeComponentDAOImpl extends SpringJDBCDAOImpl implements NodeComponentDAO {

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.NodeComponentDAO#getAllComponentsForNode(com.mitebex.apex.model.location.Node)
     */
    public List<NodeComponentModel> getAllComponentsForNode(Node node) {
        return null;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.NodeComponentDAO#getNodeComponentById(java.lang.Long)
     */
    public NodeComponentModel getNodeComponentById(Long nodeComponentId) {
        return null;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.NodeComponentDAO#saveOrUpdate(com.mitebex.apex.model.NodeComponentModel)
     */
    public void saveOrUpdate(NodeComponentModel nodeComponent) {

    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.NodeComponentDAO#remove(com.mitebex.apex.model.NodeComponentModel)
     */
    public void remove(NodeComponentModel nodeComponent) {

    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.NodeComponentDAO#getSystemDeviceEngineCount()
     */
    private static final String QUERY_COUNT_NODE_COMPONENTS =
        "SELECT COUNT(1) FROM NODE_COMPONENTS WHERE TYPE IN(?)";

    public int getSystemDeviceEngineCount() {

        StringBuilder buffer = new StringBuilder(128);
        List<String> typeNames = new ArrayList<String>();

        // One placeholder per device engine type.
        for (ComponentType deviceEngine : ComponentType.DEVICE_ENGINES) {
            // A comma goes before each placeholder but the first, so three types give "?,?,?".
            if (buffer.length() > 0) {
                buffer.append(",");
            }
            buffer.append("?");
            // Names are added in the same order as their placeholders, so bind position i matches
            // the i-th type.
            typeNames.add(deviceEngine.name());
        }

        // With no device-engine types the IN list would be empty, which is not valid SQL, so 0 is
        // returned without running a query.
        if (typeNames.isEmpty()) {
            return 0;
        }

        // String.replace swaps every "?" in the template, which holds exactly one, so for two
        // types the SQL becomes "... TYPE IN(?,?)" and the array of names binds to those
        // placeholders in order.
        return getJdbcTemplate().queryForInt(QUERY_COUNT_NODE_COMPONENTS.replace("?", buffer.toString()),
            typeNames.toArray());

    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.NodeComponentDAO#getSystemActiveComponentCount(com.mitebex.apex.component.ComponentType[])
     */
    public int getSystemActiveComponentCount(ComponentType[] componentTypes) {
        return 0;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.NodeComponentDAO#getSystemRunningComponentCount(com.mitebex.apex.component.ComponentType[])
     */
    public int getSystemRunningComponentCount(ComponentType[] componentTypes) {
        return 0;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.NodeComponentDAO#updateStatus(com.mitebex.apex.model.NodeComponentModel, com.mitebex.apex.component.node.manager.ActivityStatus)
     */
    public void updateStatus(NodeComponentModel component, ActivityStatus status) {

    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.NodeComponentDAO#removeAllComponentsForNode(com.mitebex.apex.model.location.Node)
     */
    public void removeAllComponentsForNode(Node node) {
    }

}
