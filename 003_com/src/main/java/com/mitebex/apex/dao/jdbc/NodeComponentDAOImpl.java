package com.mitebex.apex.dao.jdbc;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.dao.NodeComponentDAO;
import com.mitebex.apex.model.NodeComponentModel;
import com.mitebex.apex.model.location.Node;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;

/**
 * Implementation of the {@link com.mitebex.apex.dao.NodeComponentDAO} using a Spring JDBC Template.
 *
 */
public class NodeComponentDAOImpl extends SpringJDBCDAOImpl implements NodeComponentDAO
{
    /**
     * The placeholder is expanded to one placeholder per value bound against TYPE.
     */
    private static final String QUERY_COUNT_NODE_COMPONENTS = "SELECT COUNT(1) FROM NODE_COMPONENTS WHERE TYPE IN(?)";

    /**
     * Counts the node components whose type matches the value built from
     * ComponentType.DEVICE_ENGINES.
     */
    public int getSystemDeviceEngineCount()
    {
        // the device engine type names are bound as separate parameters
        StringBuilder builder = new StringBuilder(128);
        List<Object> names = new ArrayList<Object>();
        // One placeholder is appended per engine name. With two engines A and B, the list is ?,?
        // and A and B are bound to them in order.
        for ( ComponentType componentType:ComponentType.DEVICE_ENGINES )
        {
            if ( builder.length() > 0 )
            {
                builder.append(",");
            }
            builder.append("?");
            names.add(componentType.name());
        }
        // queryForInt returns the COUNT(1) result, which is 0 when no row matches.
        return getJdbcTemplate().queryForInt(QUERY_COUNT_NODE_COMPONENTS.replace("?", builder.toString()),names.toArray());
    }

    public List<NodeComponentModel> getAllComponentsForNode(Node node)
    {
        throw new NotImplementedException();
    }

    public NodeComponentModel getNodeComponentById(Long nodeComponentId)
    {
        throw new NotImplementedException();
    }

    public void saveOrUpdate(NodeComponentModel nodeComponent)
    {
        throw new NotImplementedException();
    }

    public void remove(NodeComponentModel nodeComponent)
    {
        throw new NotImplementedException();
    }

    /**
     * {@inheritDoc}.
     */
    public String getDeviceEngineHealthMonitorStatus(ComponentType type, long nodeId)
    {
        throw new NotImplementedException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDeviceEngineMonitorThreshold(ComponentType componentType, long nodeId)
    {
        throw new NotImplementedException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDeviceEngineFailureMessage(ComponentType componentType, long nodeId)
    {
        throw new NotImplementedException();
    }

    /**
     * {@inheritDoc}.
     */
    public int getSystemActiveComponentCount(ComponentType[] componentTypes)
    {
        throw new NotImplementedException();
    }

    /**
     * {@inheritDoc}.
     */
    public int getSystemRunningComponentCount(ComponentType[] componentTypes)
    {
        throw new NotImplementedException();
    }

    /**
     * {@inheritDoc}.
     */
    public void updateStatus(NodeComponentModel component, ActivityStatus status)
    {
        throw new NotImplementedException();
    }

    /**
     * {@inheritDoc}.
     */
    public void removeAllComponentsForNode( Node node )
    {
        throw new NotImplementedException();
    }
}
