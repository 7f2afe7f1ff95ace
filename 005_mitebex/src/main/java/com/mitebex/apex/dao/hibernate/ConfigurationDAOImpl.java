package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.dao.ConfigurationDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.config.QualifiedConfigurationParameter;
import com.mitebex.apex.model.config.QualifiedConfigurationParameterKey;
import com.mitebex.apex.model.config.QualifiedConfigurationParameterMap;
import com.mitebex.foundation.log.LogProxy;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Hibernate-based implementation of ConfigurationDAO
 */
public class ConfigurationDAOImpl extends HibernateDaoSupport implements ConfigurationDAO
{
	/** a logging framework proxy */
	private LogProxy logProxy;

	// HQL Query to select all configuration parameters
	private static final String QUERY_ALL_QUALIFIED_PARAMS = "from com.mitebex.apex.model.config.QualifiedConfigurationParameter configParam ";
	// HQL Query for all configuration parameters for a specific node ID
	private static final String QUERY_ALL_QUALIFIED_PARAMS_BY_NODE = "from com.mitebex.apex.model.config.QualifiedConfigurationParameter configParam "
			+ " where configParam.key.nodeId = ? ";
	// HQL Query for all configuration parameters for a specific node ID
	// AND any global parameters
	private static final String QUERY_ALL_QUALIFIED_PARAMS_NODE_AND_GLOBAL = "from com.mitebex.apex.model.config.QualifiedConfigurationParameter configParam "
			+ " where configParam.key.nodeId = ? "
			+ " or configParam.key.nodeId is null";
	// HQL Query for configuration parameters for a specific node ID and
	// component
	private static final String QUERY_ALL_QUALIFIED_PARAMS_BY_NODE_TYPE = "from com.mitebex.apex.model.config.QualifiedConfigurationParameter configParam "
			+ " where configParam.key.nodeId = ? "
			+ " and configParam.key.componentType = ? ";
	// HQL Query for all global configuration parameters
	private static final String QUERY_ALL_GLOBAL_QUALIFIED_PARAMS = "from com.mitebex.apex.model.config.QualifiedConfigurationParameter configParam "
			+ " where configParam.key.nodeId is null"
			+ " and configParam.key.componentType is null";
	// HQL Query for all default configuration parameters
	private static final String QUERY_ALL_DEFAULT_QUALIFIED_PARAMS = "from com.mitebex.apex.model.config.QualifiedConfigurationParameter configParam "
			+ " where configParam.key.nodeId is null";
	// HQL Query for get thread config parameters only.
	private static final String QUERY_THREAD_CONFIG_PARAMS = "from com.mitebex.apex.model.config.QualifiedConfigurationParameter configParam"
			+ " where configParam.key.parameterKey = :parameterKey"
			+ " and configParam.key.componentType in (:componentTypes)"
			+ " and not configParam.key.nodeId = :nodeId";
	// Query to select sip device configuration parameters based on component type, parameter key, and activity status.
	private static final String SQL_QUERY_ALL_ACTIVE_CONFIG_PARAMS =
		" select n.node_id nodeID, " +
		// This is a sub-query to pull the value associated with parameter key ?.
		"(select qv.qcp_value " +
		" from qcps q, qcp_values qv " +
		" where q.qcp_key = ? " +
		" AND q.node_id = nc.node_id " +
		" AND q.component_type = nc.TYPE " +
		" AND q.qcp_id = qv.qcp_id " +
		" AND qv.position = 0) sipLines " +
		" from nodes n, node_components nc " +
		" where n.node_id = nc.node_id " +
		" and nc.type = ? " +
		" AND n.activity_status = 'STARTED' " +
		" AND nc.activity_status = 'STARTED' " +
		" AND nc.status = 'ACTIVE'"+
	    " AND n.deleted_id = -1";

	// Query to select the startup types associated with each node manager.
	private static final String QUERY_ALL_NODE_MANAGER_ACTIVITY_STATUS =
		"from com.mitebex.apex.model.config.QualifiedConfigurationParameter configParam "
			+ " where configParam.key.componentType = :componentType"
			+ " and configParam.key.parameterKey = :parameterKey";

	// Field to hold the configuration cipher object
	private ConfigurationCipher configurationCipher;
	/**
	 * Defaults to false, and then values are stored and read as they are. When true, saveOrUpdate
	 * encrypts each parameter before saving and valueMap decrypts every loaded set, so both paths
	 * must use the same cipher.
	 */
	private boolean encryptionUsed = false;

	/**
	 * Constructs a default instance of this class
	 */
	public ConfigurationDAOImpl()
	{
		// Create a logging framework proxy
		logProxy = new LogProxy(getClass());

	}

	/**
 	 * @see com.mitebex.apex.dao.ConfigurationDAO#loadConfiguration()
 	 */
	public QualifiedConfigurationParameterMap loadConfiguration()
	{
		// A null node ID selects every parameter of every node, not only the global ones.
		return loadConfiguration(null);
	}

	/**
 	 * @see com.mitebex.apex.dao.ConfigurationDAO#loadConfiguration(java.lang.Long)
 	 */
	@SuppressWarnings("unchecked")
	public QualifiedConfigurationParameterMap loadConfiguration( final Long nodeId )
	{
		List<QualifiedConfigurationParameter> qcpList;
		// With a node ID, rows whose node ID is null are also returned, so node-specific and
		// global parameters come back together in one map.
		if ( nodeId == null )
		{
		    qcpList = getSession().createQuery(QUERY_ALL_QUALIFIED_PARAMS).list();
		}
		else
		{
		    qcpList = getSession().createQuery(QUERY_ALL_QUALIFIED_PARAMS_NODE_AND_GLOBAL)
                .setParameter(0,nodeId).list();
		}
        return valueMap(qcpList);
	}

	/**
	 * @see com.mitebex.apex.dao.ConfigurationDAO#loadConfiguration(java.lang.Long, com.mitebex.apex.component.ComponentType)
	 */
	@SuppressWarnings("unchecked")
    public QualifiedConfigurationParameterMap loadConfiguration(final Long nodeId, ComponentType nodeComponentType)
	{
	    // In HQL, "= ?" never matches NULL, so a null component type needs the "is null" query
	    // text instead of a bound value. That query has only one placeholder, so only position 0
	    // is bound for it.
	    String query = buildCriteria(nodeComponentType);
        List<QualifiedConfigurationParameter> qcpList;
        if (nodeComponentType == null){
            qcpList = getSession().createQuery(query).setParameter(0, nodeId).list();
        }else{
            qcpList = getSession().createQuery(query).setParameter(0, nodeId).setParameter(1, nodeComponentType).list();
        }

        return valueMap(qcpList);
	}

	/**
  	 * @see com.mitebex.apex.dao.ConfigurationDAO#saveOrUpdate(com.mitebex.apex.model.config.QualifiedConfigurationParameter)
  	 */
    public void saveOrUpdate(final QualifiedConfigurationParameter param)
    {
        // Null is rejected here instead of being passed to Hibernate.
        if (param == null)
        {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
                    LogMessages.INVALID_PARAM));
        }

        // Values are encrypted before Hibernate sees them, and valueMap decrypts them on every
        // load.
        if (getEncryptionUsed())
        {
            getConfigurationCipher().encrypt(param);
        }
        getHibernateTemplate().saveOrUpdate(param);
    }

    /**
   	 * @see com.mitebex.apex.dao.ConfigurationDAO#delete(com.mitebex.apex.model.config.QualifiedConfigurationParameter)
   	 */
	public void delete(final QualifiedConfigurationParameter param)
	{
		if ( param == null )
		{
			throw new TelviRoCouldNotSaveOrUpdateException( getLogProxy().logString(LogMessages.INVALID_PARAM_DELETE ));
		}
		getHibernateTemplate().delete( param );
	}

	/**
   	 * @see com.mitebex.apex.dao.ConfigurationDAO#deleteConfigurationByNodeId(long)
   	 */
	public void deleteConfigurationByNodeId( final long nodeId )
	{
	    // This uses the node-only query, so global parameters with a null node ID are never
	    // removed here. An empty map deletes nothing.
	    QualifiedConfigurationParameterMap params = getAllNodeConfiguration(nodeId);
	    Iterator<Map.Entry<QualifiedConfigurationParameterKey, QualifiedConfigurationParameter>> iter =
	        params.entrySet().iterator();
	    while (iter.hasNext())
	    {
	        Map.Entry<QualifiedConfigurationParameterKey, QualifiedConfigurationParameter> e = iter.next();
	        getHibernateTemplate().delete(e.getValue());
	    }

	}

	/**
	 * @see com.mitebex.apex.dao.ConfigurationDAO#deleteConfigurationByNodeComponent(long, com.mitebex.apex.component.ComponentType)
	 */
	@SuppressWarnings("unchecked")
	public void deleteConfigurationByNodeComponent(final long nodeId, final ComponentType nodeComponentType)
	{
	    // A null component type deletes only the node's parameters that have no component type,
	    // not every parameter of the node.
	    QualifiedConfigurationParameterMap params = loadConfiguration(new Long(nodeId), nodeComponentType);
	    Iterator<Map.Entry<QualifiedConfigurationParameterKey, QualifiedConfigurationParameter>> iter =
            params.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry<QualifiedConfigurationParameterKey, QualifiedConfigurationParameter> e = iter.next();
            getHibernateTemplate().delete(e.getValue());
        }
	}

	/**
  	 * @see com.mitebex.apex.dao.ConfigurationDAO#loadBootstrapConfiguration(java.lang.String)
  	 */
    public Configuration loadBootstrapConfiguration(final String propertyFile)
    {
        // Delegated to the configuration cipher.
        return configurationCipher.loadBootstrapConfiguration(propertyFile);
    }

    /**
     * Global means both the node ID and the component type are null.
     */
    @SuppressWarnings("unchecked")
    public QualifiedConfigurationParameterMap getGlobalConfiguration()
    {
        List<QualifiedConfigurationParameter> qcpList = getSession().createQuery(QUERY_ALL_GLOBAL_QUALIFIED_PARAMS).list();
        return valueMap(qcpList);
    }

    /**
     * Default means only the node ID is null, so this also includes component-level defaults as
     * well as the global parameters.
     */
    @SuppressWarnings("unchecked")
    public QualifiedConfigurationParameterMap getDefaultConfiguration()
    {
    	List<QualifiedConfigurationParameter> qcpList = getSession().createQuery(QUERY_ALL_DEFAULT_QUALIFIED_PARAMS).list();
    	return valueMap(qcpList);
    }

    public QualifiedConfigurationParameterMap getAllConfiguration()
    {
        return loadConfiguration();
    }

    /**
     * A null type is passed, so only the node's parameters not tied to any component are returned.
     */
    public QualifiedConfigurationParameterMap getNodeConfiguration(Long nodeId)
    {
        return loadConfiguration(nodeId, null);
    }

    public QualifiedConfigurationParameterMap getNodeComponentConfiguration(Long nodeId, ComponentType type)
    {
        return loadConfiguration(nodeId, type);
    }

    /**
     * Returns every parameter of the node whatever its component type, but no global ones.
     */
    @SuppressWarnings("unchecked")
    public QualifiedConfigurationParameterMap getAllNodeConfiguration(Long nodeId)
    {
        List<QualifiedConfigurationParameter> qcpList = getSession().createQuery(QUERY_ALL_QUALIFIED_PARAMS_BY_NODE)
                .setParameter(0,nodeId).list();
        return valueMap(qcpList);
    }

    @SuppressWarnings("unchecked")
    public QualifiedConfigurationParameterMap getNodeConfiguration(Long nodeId, Collection<ComponentType> types)
    {
        Criteria crit = getSession().createCriteria(QualifiedConfigurationParameter.class,"configParam_");
        crit.add(Property.forName("configParam_.key.nodeId").eq(nodeId));
        // A null or empty collection leaves the type unrestricted. Otherwise, rows with a null
        // type are kept alongside the listed types.
        if(types != null && !types.isEmpty()) {
            Property type = Property.forName("configParam_.key.componentType");
            crit.add(Restrictions.disjunction()
                    .add(type.isNull())
                    .add(type.in(types)));
        }
        return valueMap(crit.list());
    }

	/**
 	 * @see com.mitebex.apex.dao.ConfigurationDAO#getConfiguredThreadCountForTypes(com.mitebex.apex.component.ComponentType[], long)
 	 */
	@SuppressWarnings("unchecked")
    public int getConfiguredThreadCountForTypes(ComponentType[] types, long nodeId)
    {
	    // Sums DE_MAXIMUM_OUTBOUND_JOBS for the given types over every node except nodeId. For
	    // example, two other nodes with values "4" and "6" give 10.
	    Query query = getSession().createQuery(QUERY_THREAD_CONFIG_PARAMS);
	    query.setParameter("parameterKey", ConfigurationParameterKey.DE_MAXIMUM_OUTBOUND_JOBS);
	    query.setParameterList("componentTypes", types);
	    query.setParameter("nodeId", Long.valueOf(nodeId));
	    QualifiedConfigurationParameterMap decryptedConfigParamMap = valueMap(query.list());

	    int count = 0;

	    for (QualifiedConfigurationParameter param : decryptedConfigParamMap.values())
	    {
	        // Values are already decrypted by valueMap. A non-numeric value throws
	        // NumberFormatException, and the total is an int.
	        count += Integer.parseInt(param.getValue());
	    }

	    return count;
    }

	/**
 	 * @see com.mitebex.apex.dao.ConfigurationDAO#loadAllNodManagerRequestedActivities()
 	 */
	@SuppressWarnings("unchecked")
	public QualifiedConfigurationParameterMap loadAllNodManagerRequestedActivities()
	{
		// Create a query
		final Query query = getSession().createQuery( QUERY_ALL_NODE_MANAGER_ACTIVITY_STATUS );

		// set component type
		query.setParameter( "componentType", ComponentType.NODE_MANAGER );

		// set parameter key for activity status
		query.setParameter( "parameterKey", ConfigurationParameterKey.ACTIVITY_STATUS );

		// Execute the query
		final List<QualifiedConfigurationParameter> qcpList = query.list();

		// Return a param map of all node managers' activity status
		return valueMap(qcpList);
	}

	/**
 	 * @see com.mitebex.apex.dao.ConfigurationDAO#getActiveSipDeviceEngineThreads()
 	 */
	@SuppressWarnings("unchecked")
	public long getActiveSipDeviceEngineThreads()
	{
		long activeDeviceEngineThreadCount = 0l;

		// This native SQL reads qcp_value directly and never passes through valueMap, so no
		// decryption is applied before parsing. Only the value at position 0 is used. Rows are
		// limited to started nodes that are not deleted (deleted_id = -1) and to started, active
		// components.
		final SQLQuery query = getSession().createSQLQuery(SQL_QUERY_ALL_ACTIVE_CONFIG_PARAMS);

		// Set the parameters for the sql query:
		query.setString(0, "DE_MAXIMUM_OUTBOUND_JOBS");
		// Position 0 is the parameter key in the sub-query and position 1 is the component type in
		// the outer where clause. The order must follow the placeholders in the SQL.
		query.setString(1, "SIP_DEVICE_ENGINE");

		// Define the columns to be returned.
		query.addScalar("nodeID", Hibernate.LONG);
		// Declaring the scalar types makes row[1] arrive as a String.
		query.addScalar("sipLines", Hibernate.STRING);

		// Get the results into an Object[] array.
		final List<Object[]> queryResults = query.list();

		// Add the total number of sip device engine threads
		for (final Object[] row:queryResults)
		{
			final String sipLinesValue = (String)row[1];

			// A missing parameter counts as one thread.
			if (sipLinesValue == null)
			{
				// For example, three engines with "5", "3" and no value give 9.
				activeDeviceEngineThreadCount += 1;
			} else
			{
				activeDeviceEngineThreadCount += Long.parseLong(sipLinesValue);
			}
		}

		return activeDeviceEngineThreadCount;
	}

    /**
     * @see com.mitebex.apex.dao.ConfigurationDAO#getActiveSipDeviceEngineInboundThreads()
     */

    public long getActiveSipDeviceEngineInboundThreads()
    {
        long activeDeviceEngineThreadCount = 0l;

        final SQLQuery query = getSession().createSQLQuery(SQL_QUERY_ALL_ACTIVE_CONFIG_PARAMS);

        // Set the parameters for the sql query:
        query.setString(0, "SIP_MAX_INBOUND_CALL");
        query.setString(1, "SIP_DEVICE_ENGINE");

        // Define the columns to be returned.
        query.addScalar("nodeID", org.hibernate.Hibernate.LONG);
        query.addScalar("sipLines", org.hibernate.Hibernate.STRING);

        // Get the results into an Object[] array.
        final List<Object[]> queryResults = query.list();

        // Count the total number of sip device engine threads
        for (final Object[] row:queryResults)
        {
            final String sipLinesValue = (String)row[1];

            // Unlike the outbound count, a missing value adds nothing here. For example, "5" and
            // no value give 5.
            if (sipLinesValue != null)
            {
                activeDeviceEngineThreadCount += Long.parseLong(sipLinesValue);
            }
        }

        return activeDeviceEngineThreadCount;
    }


	/**
	 * Builds the parameter map from a query result, decrypting values when encryption is used
	 * @param params - a list of parameters
	 * @return a QCPParamMap linking QCPKeys with their parameters
	 */
	private QualifiedConfigurationParameterMap valueMap( final List<QualifiedConfigurationParameter> params )
	{
        // The map is keyed by parameter key, so if two rows share a key the later one replaces the
        // earlier. An empty list gives an empty map. Decryption runs once on the whole collection
        // after the map is built.
        QualifiedConfigurationParameterMap parameters = new QualifiedConfigurationParameterMap();
		for( QualifiedConfigurationParameter param : params ) {
			parameters.put(param.getKey(), param);
		}

        if (getEncryptionUsed())
        {
            getConfigurationCipher().decrypt(parameters.values());
            // Detach the decrypted entities so plaintext is never flushed and later loads start from stored values.
            for (QualifiedConfigurationParameter param : parameters.values())
            {
                getSession().evict(param);
            }
        }
		return parameters;
	}

	/**
     * This helper function builds criteria based on specified parameter values.
     *
     * @param nodeComponentType - filter value. Type: ComponentType.
     * @return String - representing criteria.
     */
    private String buildCriteria(ComponentType nodeComponentType)
    {
        // A non-null type uses the two-placeholder query. The null case appends "is null" to the
        // one-placeholder node query.
        if (nodeComponentType != null){
            return QUERY_ALL_QUALIFIED_PARAMS_BY_NODE_TYPE;
        }
        //when NULL is specified as a parameter, null check is not allowed.
        return QUERY_ALL_QUALIFIED_PARAMS_BY_NODE
               + " and configParam.key.componentType is null ";
    }


	/**
	 * Gets the configuration cipher object
	 * @return the configuration cipher object
	 */
	public ConfigurationCipher getConfigurationCipher()
	{
		return configurationCipher;
	}

	/**
	 * Sets the configuration cipher object
	 * @param configurationCipher - the configuration cipher object
	 */
	public void setConfigurationCipher( final ConfigurationCipher configurationCipher)
	{
		this.configurationCipher = configurationCipher;
	}


    /**
     * Indicates whether configuration parameter values are encrypted
     * @return boolean true if parameter values are encrypted in DB, false otherwise
     */
    public boolean getEncryptionUsed()
    {
        return encryptionUsed;
    }

    /**
     * @see com.mitebex.apex.dao.ConfigurationDAO#setEncryptionUsed(boolean)
     */
    public void setEncryptionUsed(final boolean useEncryption)
    {
        encryptionUsed = useEncryption;
    }

    /**
     * @return a instance of the logging framework proxy
     */
    private LogProxy getLogProxy()
    {
        return logProxy;
    }

}
