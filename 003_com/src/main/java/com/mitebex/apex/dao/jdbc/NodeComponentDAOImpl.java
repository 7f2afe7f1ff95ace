package com.mitebex.apex.dao.jdbc;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.dao.NodeComponentDAO;
import com.mitebex.apex.model.NodeComponentModel;
import com.mitebex.apex.model.location.Node;

import java.util.List;

import org.apache.commons.lang.NotImplementedException;

/**
 * Implementation of the {@link com.mitebex.apex.dao.NodeComponentDAO} using a Spring JDBC Template.
 *
 */
public class NodeComponentDAOImpl extends SpringJDBCDAOImpl implements NodeComponentDAO
{
    /**
     * Whatever value is bound is compared against TYPE as a single item.
     */
    private static final String QUERY_COUNT_NODE_COMPONENTS = "SELECT COUNT(1) FROM NODE_COMPONENTS WHERE TYPE IN(?)";

    /**
     * Counts the node components whose type matches the value built from
     * ComponentType.DEVICE_ENGINES.
     */
    public int getSystemDeviceEngineCount()
    {
        // the quoted device engine type names are bound as a single parameter
        StringBuilder builder = new StringBuilder(128);
        // Each name is wrapped in single quotes and appended straight after the previous one. With
        // two engines A and B, the bound value is 'A''B'.
        for ( ComponentType componentType:ComponentType.DEVICE_ENGINES )
        {
            builder.append("'");
            builder.append(componentType.name());
            builder.append("'");
        }
        // queryForInt returns the COUNT(1) result, which is 0 when no row matches.
        return getJdbcTemplate().queryForInt(QUERY_COUNT_NODE_COMPONENTS,new Object[]{builder.toString()});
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
