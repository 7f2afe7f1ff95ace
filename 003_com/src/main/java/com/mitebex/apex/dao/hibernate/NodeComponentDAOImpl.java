/*
 * Reads and writes node component rows through Hibernate, and reads per-node device engine
 * settings. Lookups and counts use HQL or native SQL queries on the current session. Single-entity
 * load, save and delete go through the Spring Hibernate template. Three device engine getters
 * share one query that fetches a configuration parameter by component type, parameter key and node
 * id; when the parameter is missing they fall back to an empty string or, for the threshold, a
 * fixed default. Status changes are written by a bulk update and then copied onto the object that
 * was passed in.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.dao.NodeComponentDAO;
import com.mitebex.apex.model.NodeComponentModel;
import com.mitebex.apex.model.NodeComponentModelImpl;
import com.mitebex.apex.model.Status;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.config.QualifiedConfigurationParameter;
import com.mitebex.apex.model.location.Node;

import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class NodeComponentDAOImpl extends HibernateDaoSupport implements NodeComponentDAO {
    private static final String QUERY_ALL_COMPONENTS_FOR_NODE = "from NodeComponentModelImpl where node = :node";
    private static final String SQL_QUERY_COUNT_COMPONENTS = "select count(1) as cnt from NODE_COMPONENTS ";
    private static final String QUERY_COUNT_DEVICE_ENGINES = "select count(1) as cnt from NODE_COMPONENTS where TYPE in (:deviceEngineTypes)";
    /**
     * Counts components of the given types whatever their status or activity state.
     */
    private static final String QUERY_COUNT_COMPONENTS_WITH_TYPE = "select count(c) from com.mitebex.apex.model.NodeComponentModelImpl c where c.type in (:componentTypes)";
    /**
     * Built once at class load with the ACTIVE and STARTED constant strings inlined as literals,
     * so the stored column values must match those toString results for rows to be counted.
     */
    private static final String QUERY_RUNNING_COMPONENTS_COUNT_BY_TYPE = new StringBuilder("select count(c) ")
                    .append("from com.mitebex.apex.model.NodeComponentModelImpl c where c.type in (:componentTypes)"
                                    + "and c.status = '").append(Status.ACTIVE.toString()).append("' ")
                    .append("and c.activityStatus = '").append(ActivityStatus.STARTED.toString()).append("' ")
                    .toString();
    private static final String UPDATE_STATUS = "update com.mitebex.apex.model.NodeComponentModelImpl component set activityStatus = :status where component = :component ";
    private static final String REMOVE_COMPONENTS_BY_NODE = "delete com.mitebex.apex.model.NodeComponentModelImpl component where " + "component.node = :node";
    /**
     * Looks up one configuration parameter by the three parts of its key; each device engine
     * getter binds type, key and node id by name.
     */
    private static final String GET_QCP_BY_TYPE_AND_KEY =  "from QualifiedConfigurationParameter configParam "
                    + "where configParam.key.componentType = :type and configParam.key.parameterKey =:key "
                    + "and configParam.key.nodeId = :nodeId";

    public List<NodeComponentModel> getAllComponentsForNode(Node localNode) {
        final Query q = this.getSession().createQuery(QUERY_ALL_COMPONENTS_FOR_NODE);
        q.setParameter("node", localNode);
        return q.list();
    }

    public NodeComponentModel getNodeComponentById(Long nodeComponentId) {
        return (NodeComponentModel)this.getHibernateTemplate().get(NodeComponentModelImpl.class, nodeComponentId);
    }

    public void saveOrUpdate(NodeComponentModel nodeComponent) {
        assert nodeComponent != null;
        this.getHibernateTemplate().saveOrUpdate(nodeComponent);
    }

    public void remove(NodeComponentModel nodeComponent) {
        assert nodeComponent != null;
        this.getHibernateTemplate().delete(nodeComponent);
    }

    public int getSystemDeviceEngineCount() {
       final SQLQuery query = this.getSession().createSQLQuery(QUERY_COUNT_DEVICE_ENGINES);
       query.addScalar("cnt", Hibernate.INTEGER);
       // Binds every type in ComponentType.DEVICE_ENGINES into the IN list; the scalar is declared
       // INTEGER so uniqueResult yields an Integer and not the driver's own numeric type.
       query.setParameterList("deviceEngineTypes", ComponentType.DEVICE_ENGINES);

       final Integer count = (Integer)query.uniqueResult();
       return count.intValue();
    }

    public String getDeviceEngineHealthMonitorStatus(ComponentType type, long nodeId) {

        final Query q = this.getSession().createQuery(GET_QCP_BY_TYPE_AND_KEY);
        q.setParameter("type", type);
        q.setParameter("key", ConfigurationParameterKey.HEALTH_CHECK);
        q.setParameter("nodeId", nodeId);

        // uniqueResult gives null when no parameter matches, which leaves the empty string; more
        // than one match makes Hibernate throw.
        final QualifiedConfigurationParameter param = (QualifiedConfigurationParameter)q.uniqueResult();
        String value = "";
        if (param != null) {
            value = param.getValue();
        }

        return value;
    }

    public int getDeviceEngineMonitorThreshold(ComponentType componentType, long nodeId) {

        final Query q = this.getSession().createQuery(GET_QCP_BY_TYPE_AND_KEY);
        q.setParameter("type", componentType);
        q.setParameter("key", ConfigurationParameterKey.SIP_HEARTBEAT_THRESHOLD);
        q.setParameter("nodeId", nodeId);

        final QualifiedConfigurationParameter param = (QualifiedConfigurationParameter)q.uniqueResult();
        int value;
        String svalue = "";
        if (param != null) {
            svalue = param.getValue();
        }

        // A configured "12" gives 12. A missing parameter leaves the empty string, and a value
        // such as "abc" also fails to parse, so both end with the default.
        try {
            value = Integer.parseInt(svalue);
        }
        catch (NumberFormatException nfe) {
            // default threshold when none is configured
            value = 5;
        }

        return value;
    }

    public String getDeviceEngineFailureMessage(ComponentType componentType, long nodeId) {

        final Query q = this.getSession().createQuery(GET_QCP_BY_TYPE_AND_KEY);
        q.setParameter("type", componentType);
        q.setParameter("key", ConfigurationParameterKey.HM_ERR_MESSAGE);
        q.setParameter("nodeId", nodeId);

        final QualifiedConfigurationParameter param = (QualifiedConfigurationParameter)q.uniqueResult();
        String value = "";
        if (param != null) {
            value = param.getValue();
        }

        return value;
    }

    public int getSystemActiveComponentCount(ComponentType[] types) {
        final Query query = this.getSession().createQuery(QUERY_COUNT_COMPONENTS_WITH_TYPE);
        query.setParameterList("componentTypes", types);
        final List result = query.list();
        // A count query returns one row; the size check turns an empty result into zero, and the
        // Long count is narrowed to int.
        if (result.size() > 0) {
            Long resultCount = (Long)result.get(0);
            return resultCount.intValue();
        }
        return 0;
    }

    public int getSystemRunningComponentCount(ComponentType[] types) {
        final Query query = this.getSession().createQuery(QUERY_RUNNING_COMPONENTS_COUNT_BY_TYPE);
        query.setParameterList("componentTypes", types);
        final List result = query.list();
        // Counts only ACTIVE components whose activity status is STARTED among the given types;
        // zero when no row comes back.
        if (result.size() > 0) {
            Long resultCount = (Long)result.get(0);
            return resultCount.intValue();
        }
        return 0;
    }

    public void updateStatus(NodeComponentModel component, ActivityStatus status) {
        final Query query = this.getSession().createQuery(UPDATE_STATUS);
        query.setString("status", status.toString());
        query.setParameter("component", component);
        // The bulk update bypasses any copy already loaded in the session, so the status is also
        // set on the passed object to keep it in step with the row.
        query.executeUpdate();
        component.setActivityStatus(status);
    }

    public void removeAllComponentsForNode(Node node) {
        final Query query = this.getSession().createQuery(REMOVE_COMPONENTS_BY_NODE);
        // Deletes every component of the node in one statement without loading them, so per-entity
        // cascades and callbacks do not run.
        query.setParameter("node", node).executeUpdate();
    }
}
