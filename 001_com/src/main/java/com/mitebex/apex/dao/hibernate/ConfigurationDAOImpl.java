/*
 * Stores and reads qualified configuration parameters through the Hibernate session inherited from
 * GenericDAOImpl. Most queries filter on the key's nodeId and componentType, where a null nodeId
 * marks a row shared by every node. Every method that returns a QualifiedConfigurationParameterMap
 * builds it through valueMap, which keys the rows by their parameter key and decrypts them when
 * encryptionUsed is set. saveOrUpdate encrypts before it saves, so the cipher must be injected
 * before any such call while the flag is on. Two native SQL methods and the raw-list lookups skip
 * valueMap and never touch the cipher.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.dao.ConfigurationDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.config.QualifiedConfigurationParameter;
import com.mitebex.apex.model.config.QualifiedConfigurationParameterKey;
import com.mitebex.apex.model.config.QualifiedConfigurationParameterMap;
import com.mitebex.foundation.log.LogProxy;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.type.StandardBasicTypes;

/**
 * The Class ConfigurationDAOImpl.
 *
 */
public class ConfigurationDAOImpl extends GenericDAOImpl implements
    ConfigurationDAO
{
    /** The log proxy. */
    private LogProxy logProxy = new LogProxy(this.getClass());

    // Hql queries
    // Queries to load all configuration
    private static final String QUERY_ALL_QUALIFIED_PARAMS =
        "from"
            + " com.mitebex.apex.model.config.QualifiedConfigurationParameter"
            + " configParam ";

    /**
     * Has no component filter, so getAllNodeConfiguration uses it alone to get every component
     * type of a node, while loadConfiguration(Long, ComponentType) appends a "componentType is
     * null" clause to narrow it to node-level rows.
     */
    private static final String QUERY_ALL_QUALIFIED_PARAMS_BY_NODE =
        "from"
            + " com.mitebex.apex.model.config.QualifiedConfigurationParameter"
            + " configParam " + " where configParam.key.nodeId = :id ";

    /**
     * From com.mitebex.apex.model.config.QualifiedConfigurationParameter configParam where configParam.key.nodeId = :id or configParam.key.nodeId is null
     */
    private static final String QUERY_ALL_QUALIFIED_PARAMS_NODE_AND_GLOBAL =
        "from"
            + " com.mitebex.apex.model.config.QualifiedConfigurationParameter"
            + " configParam " + " where configParam.key.nodeId = :id "
            + " or configParam.key.nodeId is null";

    /**
     * From com.mitebex.apex.model.config.QualifiedConfigurationParameter configParam where configParam.key.nodeId = :id and configParam.key.componentType = :ctype
     */
    private static final String QUERY_ALL_QUALIFIED_PARAMS_BY_NODE_TYPE =
        "from"
            + " com.mitebex.apex.model.config.QualifiedConfigurationParameter"
            + " configParam " + " where configParam.key.nodeId = :id "
            + " and configParam.key.componentType = :ctype ";

    /**
     * From com.mitebex.apex.model.config.QualifiedConfigurationParameter configParam where configParam.key.nodeId is null and configParam.key.componentType is null
     */
    private static final String QUERY_ALL_GLOBAL_QUALIFIED_PARAMS =
        "from"
            + " com.mitebex.apex.model.config.QualifiedConfigurationParameter"
            + " configParam " + " where configParam.key.nodeId is null"
            + " and configParam.key.componentType is null";

    /**
     * From com.mitebex.apex.model.config.QualifiedConfigurationParameter configParam where configParam.key.nodeId is null
     */
    private static final String QUERY_ALL_DEFAULT_QUALIFIED_PARAMS =
        "from"
            + " com.mitebex.apex.model.config.QualifiedConfigurationParameter"
            + " configParam " + " where configParam.key.nodeId is null";


    /**
     * From com.mitebex.apex.model.config.QualifiedConfigurationParameter configParam where configParam.key.parameterKey = :parameterKey and configParam.key.componentType
     * in (:componentTypes) and not configParam.key.nodeId = :nodeId, may have multiple componentTypes.
     */
    private static final String QUERY_THREAD_CONFIG_PARAMS =
        "from"
            + " com.mitebex.apex.model.config.QualifiedConfigurationParameter"
            + " configParam where configParam.key.parameterKey = :parameterKey and configParam.key.componentType"
            + " in (:componentTypes) and not configParam.key.nodeId = :nodeId";
    
    /**
     * From com.mitebex.apex.model.config.QualifiedConfigurationParameter configParam where configParam.key.parameterKey = :parameterKey and
     * configParam.key.componentType = :componentType and configParam.key.nodeId = :nodeId
     */
    private static final String QUERY_CONFIG_PARAMS =
            "from"
                + " com.mitebex.apex.model.config.QualifiedConfigurationParameter"
                + " configParam where configParam.key.parameterKey = :parameterKey and "
                + "configParam.key.componentType = :componentType and "
                + "configParam.key.nodeId = :nodeId";

    /**
     * From com.mitebex.apex.model.config.QualifiedConfigurationParameter configParam where configParam.key.parameterKey = :parameterKey and
     * configParam.key.componentType = :componentType and configParam.key.nodeId is not null
     */
    private static final String QUERY_ALL_ACTIVE_NODES_CONFIG_PARAMS =
            "from"
                + " com.mitebex.apex.model.config.QualifiedConfigurationParameter"
                + " configParam where configParam.key.parameterKey = :parameterKey and "
                + "configParam.key.componentType = :componentType and "
                + "configParam.key.nodeId is not null";
    
    /**
     * From com.mitebex.apex.model.config.QualifiedConfigurationParameter configParam where configParam.key.parameterKey = :parameterKey and
     * configParam.key.componentType = :componentType and configParam.key.nodeId is null
     */
    private static final String QUERY_DEFAULT_CONFIG_PARAMS =
            "from"
                + " com.mitebex.apex.model.config.QualifiedConfigurationParameter"
                + " configParam where configParam.key.parameterKey = :parameterKey and "
                + "configParam.key.componentType = :componentType and "
                + "configParam.key.nodeId is null";

	/**
	 * Returns one row for each component of the given type on a node where the node and the
	 * component are both STARTED, the component is ACTIVE and deleted_id is -1. configValue comes
	 * from a correlated subquery that takes only the value at position 0 of the matching qcp for
	 * that node and component type. It is null when no such qcp exists.
	 */
	private static final String SQL_QUERY_ALL_ACTIVE_CONFIG_PARAMS =
		" select n.node_id nodeID, (  select qv.qcp_value"
	  + "   from qcps q, qcp_values qv"
	  + "   where q.qcp_key = :key"
	  + "     and q.node_id = nc.node_id"
	  + "     and q.component_type = nc.TYPE"
	  + "     and q.qcp_id = qv.qcp_id"
	  + "     and qv.position = 0) configValue"
	  + " from nodes n, node_components nc"
	  + " where n.node_id = nc.node_id"
	  + "   and nc.type = :type"
	  + "   and n.activity_status = 'STARTED'"
	  + "   and nc.activity_status = 'STARTED'"
	  + "   and nc.status = 'ACTIVE'"
	  + "  and n.deleted_id = -1";

    /**
     * FROM
     * com.mitebex.apex.model.config.QualifiedConfigurationParameter
     * configParam where
     * configParam.key.componentType = :componentType and
     * configParam.key.parameterKey = :parameterKey
     * 
     * Get a list of node manager statuses.
     */
    private static final String QUERY_ALL_NODE_MANAGER_ACTIVITY_STATUS =
            "from"
                + " com.mitebex.apex.model.config.QualifiedConfigurationParameter"
                + " configParam " + " where configParam.key.componentType = :componentType"
                + " and configParam.key.parameterKey = :parameterKey";

    /** The configuration cipher. */
    private ConfigurationCipher configurationCipher;

    /**
     * When true, valueMap decrypts after loading and saveOrUpdate encrypts before saving; while it
     * stays false the cipher is never used on those paths.
     */
    private boolean encryptionUsed;

    /**
     * {@inheritDoc}
     */
    public QualifiedConfigurationParameterMap loadConfiguration()
    {
        // A null nodeId means no node filter, so every row in the table is loaded.
        return loadConfiguration(null);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public QualifiedConfigurationParameterMap loadConfiguration(
                                                                Long nodeId)
    {
        // The null case takes the whole table, including the rows of every node, rather than only
        // the shared rows.
        if (nodeId == null)
        {
            final Query query =
                getSession()
                    .createQuery(QUERY_ALL_QUALIFIED_PARAMS);

            final List<QualifiedConfigurationParameter> queryResult = HibernateCastUtil.list(query);
            return valueMap(queryResult);
        }

        // For example, nodeId 5 yields the rows with nodeId 5 plus every row with a null nodeId,
        // which includes shared rows of every component type.
        final Query id = getSession()
                .createQuery(QUERY_ALL_QUALIFIED_PARAMS_NODE_AND_GLOBAL)
                .setParameter("id", nodeId);
        final List<QualifiedConfigurationParameter> queryResult = HibernateCastUtil.list(id);
        return valueMap(queryResult);
    }

   
	/**
	 * A null component type does not mean "all types" here: it selects only the node's rows whose
	 * componentType is itself null.
	 */
	public QualifiedConfigurationParameterMap loadConfiguration(Long nodeId, ComponentType nodeComponentType)
    {
    	if( nodeComponentType == null )
    	{
            // Builds on the node query by appending a null-component clause, so only node-level
            // rows remain.
            final Query id = getSession()
            		.createQuery(QUERY_ALL_QUALIFIED_PARAMS_BY_NODE +
            				" and configParam.key.componentType is null ").setParameter("id", nodeId);
            
            final List<QualifiedConfigurationParameter> queryResult = HibernateCastUtil.list(id);
            return valueMap(queryResult);
    	}
    	else
    	{
        // A non-null type selects the node's rows for exactly that component type.
        final Query query =
        	 getSession()
        	 .createQuery(
        			 QUERY_ALL_QUALIFIED_PARAMS_BY_NODE_TYPE)
        	 .setParameter("id", nodeId)
        	 .setParameter("ctype", nodeComponentType);

        final List<QualifiedConfigurationParameter> queryResult = HibernateCastUtil.list(query);
        return valueMap(queryResult);
    	}
    }

    /**
     * {@inheritDoc}
     */
    public void saveOrUpdate(
                             QualifiedConfigurationParameter parameter)
    {
        // Rejects null before any cipher or session work happens.
        if (parameter == null)
        {
            throw new TelviRoCouldNotSaveOrUpdateException(logProxy
                .format(LogMessages.INVALID_PARAM));
        }
        
        // The cipher is applied to the parameter before the session receives it, so whatever it
        // changes is what gets persisted.
        if (getEncryptionUsed())
        {
            getConfigurationCipher().encrypt(parameter);
        }
        getSession().saveOrUpdate(parameter);
    }
    
    /**
     * {@inheritDoc}
     */
    public void delete(
                             QualifiedConfigurationParameter parameter)
    {
        // Uses the same exception type as saveOrUpdate, but with a delete-specific message.
        if (parameter == null)
        {
            throw new TelviRoCouldNotSaveOrUpdateException(logProxy
                .format(LogMessages.INVALID_PARAM_DELETE));
        }
        getSession().delete(parameter);
    }

    /**
     * {@inheritDoc}
     */
    public void deleteConfigurationByNodeId(
                                            long nodeId)
    {
        // Removes every row of the node whatever its component type, because
        // getAllNodeConfiguration does not filter on type. Rows with a null nodeId are left in
        // place.
        final QualifiedConfigurationParameterMap params = getAllNodeConfiguration(Long
            .valueOf(nodeId));
        for (final Map.Entry<QualifiedConfigurationParameterKey, QualifiedConfigurationParameter> e : params
            .entrySet())
        {
            getSession().delete(e.getValue());
        }
    }

    /**
     * {@inheritDoc}
     */
    public void deleteConfigurationByNodeComponent(
                                                   long nodeId, ComponentType nodeComponentType)
    {
        // Goes through loadConfiguration(Long, ComponentType), so a null type deletes only the
        // node's rows whose componentType is null, not all of its rows.
        final QualifiedConfigurationParameterMap params =
            loadConfiguration(Long.valueOf(nodeId), nodeComponentType);
        for (final Map.Entry<QualifiedConfigurationParameterKey, QualifiedConfigurationParameter> e : params
            .entrySet())
        {
            getSession().delete(e.getValue());
        }
    }

    /**
     * {@inheritDoc}
     */
    public Configuration loadBootstrapConfiguration(
                                                    String propertyFile)
    {
        // Delegates to the cipher rather than the session, so configurationCipher must be set even
        // when encryptionUsed is false.
        return configurationCipher.loadBootstrapConfiguration(propertyFile);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public QualifiedConfigurationParameterMap getGlobalConfiguration()
    {
        // Shared rows only: nodeId and componentType are both null. Compare
        // getDefaultConfiguration, which drops the component condition.
        final Query query = getSession()
                .createQuery(QUERY_ALL_GLOBAL_QUALIFIED_PARAMS);
        final List<QualifiedConfigurationParameter> queryResult = HibernateCastUtil.list(query);
        return valueMap(queryResult);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public QualifiedConfigurationParameterMap getDefaultConfiguration()
    {
        // Every row with a null nodeId whatever its component type, so this result contains the
        // getGlobalConfiguration rows as well.
        final Query query = getSession()
                .createQuery(QUERY_ALL_DEFAULT_QUALIFIED_PARAMS);
        final List<QualifiedConfigurationParameter> queryResult = HibernateCastUtil.list(query);
        return valueMap(queryResult);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public QualifiedConfigurationParameterMap getAllConfiguration()
    {
        // Same as loadConfiguration(): the entire table, not only the shared rows.
        return loadConfiguration();
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public QualifiedConfigurationParameterMap getNodeConfiguration(
                                                                   Long nodeId)
    {
        // Passes a null type, so only this node's rows with a null componentType come back.
        return loadConfiguration(nodeId, null);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public QualifiedConfigurationParameterMap getNodeComponentConfiguration(
    		Long nodeId, ComponentType type)
    {
        return loadConfiguration(nodeId, type);
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.mitebex.apex.dao.ConfigurationDAO#getAllNodeConfiguration(java.lang.Long)
     */
    public QualifiedConfigurationParameterMap getAllNodeConfiguration(
                                                                      Long nodeId)
    {
    	// Every component type for the node, without the shared null-node rows that
    	// loadConfiguration(Long) adds.
    	final Query id = getSession().createQuery(QUERY_ALL_QUALIFIED_PARAMS_BY_NODE).setParameter("id", nodeId);
        final List<QualifiedConfigurationParameter> queryResult = HibernateCastUtil.list(id);
        return valueMap(queryResult);
    }
    /**
     * {@inheritDoc}
     * 
     * @see com.mitebex.apex.dao.ConfigurationDAO#getNodeConfiguration(java.lang.Long, java.util.Collection)
     */
    public QualifiedConfigurationParameterMap getNodeConfiguration(Long nodeId, Collection<ComponentType> types)
    {
        // With null or empty types, every row of the node is returned. For example, types {A, B}
        // narrows it to rows whose componentType is null, A or B.
        String hql = "from QualifiedConfigurationParameter configParam_ where configParam_.key.nodeId = :nodeId";
        if ((types != null) && (!types.isEmpty()))
        {
            hql += " and (configParam_.key.componentType is null or configParam_.key.componentType in (:types))";
        }
        final Query crit = getSession().createQuery(hql);
        crit.setParameter("nodeId", nodeId);
        // Must repeat the first check so that "types" is bound only when the clause declaring it
        // was appended; Hibernate rejects binding a parameter the query does not declare.
        if ((types != null) && (!types.isEmpty()))
        {
            crit.setParameterList("types", types);
        }

        final List<QualifiedConfigurationParameter> list = HibernateCastUtil.list(crit);
        return valueMap(list);
        
    }  
    
    /**
     * 
     * {@inheritDoc}
     * @see com.mitebex.apex.dao.ConfigurationDAO#getConfiguredThreadCountForTypes(com.mitebex.apex.component.ComponentType[], long)
     */
    @SuppressWarnings("unchecked")
	public int getConfiguredThreadCountForTypes(ComponentType[] types, long nodeId)
    {
        // Sums DE_MAXIMUM_OUTBOUND_JOBS for the given component types on every node other than
        // nodeId. Under SQL null rules, rows with a null nodeId fail the negated comparison, so
        // shared defaults are not counted.
        final Query query =
            getSession().createQuery(QUERY_THREAD_CONFIG_PARAMS).setParameter("parameterKey",
                                                                              ConfigurationParameterKey.DE_MAXIMUM_OUTBOUND_JOBS)
                .setParameterList("componentTypes", types)
                .setParameter("nodeId", Long.valueOf(nodeId));
        final List<QualifiedConfigurationParameter> list = HibernateCastUtil.list(query);
        // Goes through valueMap so the values are decrypted before parsing; rows with equal keys
        // collapse into a single entry.
        final QualifiedConfigurationParameterMap decryptedConfigParamMap = valueMap(list);

        int count = 0;

        for (final QualifiedConfigurationParameter param : decryptedConfigParamMap.values())
        {
            // For example, values "4" and "6" give 10. A value that is not an integer throws
            // NumberFormatException out of the method.
            count += Integer.parseInt(param.getValue());
        }

        return count;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public QualifiedConfigurationParameterMap loadAllNodManagerRequestedActivities()
    {
        // Covers NODE_MANAGER ACTIVITY_STATUS rows on every node, including any row whose nodeId
        // is null.
        final Query query =
        		getSession()
        		.createQuery(QUERY_ALL_NODE_MANAGER_ACTIVITY_STATUS)
        		.setParameter("componentType", ComponentType.NODE_MANAGER)
        		.setParameter("parameterKey", ConfigurationParameterKey.ACTIVITY_STATUS);

        final List<QualifiedConfigurationParameter> queryResult = HibernateCastUtil.list(query);
        return valueMap(queryResult);
    }
    
    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public long getActiveSipDeviceEngineThreads()
    {
    	// Adds up the outbound job limit of each active SIP device engine, counting 1 when a
    	// component has no configured value. For example, rows "4", null and "2" give 7. The
    	// values are parsed as read from the table, with no cipher step.
    	long activeDeviceEngineThreadCount = 0;
    	
		NativeQuery query = getSession()
				.createNativeQuery(SQL_QUERY_ALL_ACTIVE_CONFIG_PARAMS)
                .setParameter("key", "DE_MAXIMUM_OUTBOUND_JOBS")
                .setParameter("type", "SIP_DEVICE_ENGINE");
		
    	// Declares the aliases and their types so that each row comes back as Object[] {Long
    	// nodeID, String configValue}; row[1] is the value.
    	query.addScalar("nodeID", StandardBasicTypes.LONG)
		  	 .addScalar("configValue", StandardBasicTypes.STRING);
    	
    	List<Object[]> queryResults = HibernateCastUtil.list(query);

    	for( Object[] row : queryResults )
    	{
    		String sipLinesValue = (String) row[1];
    		
    		// Default is one if there are no values configured for this key.
    		if( sipLinesValue == null )
    		{
    			activeDeviceEngineThreadCount++;
    		}
    		else
    		{
    			activeDeviceEngineThreadCount += Long.parseLong(sipLinesValue);
    		}
    	}
     
    	
        return activeDeviceEngineThreadCount;
    }
    
    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public long getActiveSipDeviceEngineInboundThreads()
    {
    	// Same query as the outbound count but for SIP_MAX_INBOUND_CALL. Values are parsed as
    	// read, without decryption.
    	long activeDeviceEngineThreadCount = 0;
		NativeQuery query = getSession()
				.createNativeQuery(SQL_QUERY_ALL_ACTIVE_CONFIG_PARAMS)
                .setParameter("key", "SIP_MAX_INBOUND_CALL")
                .setParameter("type", "SIP_DEVICE_ENGINE");
		
    	query.addScalar("nodeID", StandardBasicTypes.LONG)
		  	 .addScalar("configValue", StandardBasicTypes.STRING);
    	
    	List<Object[]> queryResults = HibernateCastUtil.list(query);

        
    	
    	// Unlike the outbound count, a component with no configured value adds nothing. For
    	// example, rows "10" and null give 10.
    	for( Object[] row : queryResults )
    	{
    		String sipLinesValue = (String) row[1];
    		
    		if( sipLinesValue != null )
    		{
    			activeDeviceEngineThreadCount += Long.parseLong(sipLinesValue);
    		}
    		
    	}
        
        return activeDeviceEngineThreadCount;
    }
    
	/**
	 * Returns the raw entity list for every non-null node with no decryption; a null list from the
	 * helper becomes an empty list.
	 */
	public List<QualifiedConfigurationParameter> getAllNodeConfiguration(ComponentType componentType, ConfigurationParameterKey key)
	{
		
		final Query query = 
				getSession().createQuery(QUERY_ALL_ACTIVE_NODES_CONFIG_PARAMS)
					.setParameter("componentType", componentType)
					.setParameter("parameterKey", key);
		@SuppressWarnings("unchecked")
		List<QualifiedConfigurationParameter> result = HibernateCastUtil.list(query);
		return result == null ? Collections.<QualifiedConfigurationParameter>emptyList() : result;
	}
	
	/**
	 * Looks up the shared row (null nodeId) for one component type and key. The fetch size and
	 * result limit of one mean at most one row is read, and the value is not decrypted.
	 */
	public QualifiedConfigurationParameter getDefaultConfiguration(ComponentType componentType, ConfigurationParameterKey key)
	{
		final Query query = 
                getSession().createQuery(QUERY_DEFAULT_CONFIG_PARAMS).setParameter("componentType", componentType)
                    .setParameter("parameterKey", key).setFetchSize(1).setMaxResults(1);
		
		return HibernateCastUtil.listFirst(query, (QualifiedConfigurationParameter) null);
        
	}
	
	
    /**
     * Value map.
     * 
     * @param params
     *            the params
     * 
     * @return the qualified configuration parameter map
     */
    private QualifiedConfigurationParameterMap valueMap(
                                                        List<QualifiedConfigurationParameter> params)
    {
        // Later rows with the same key overwrite earlier ones. Decryption runs once on the
        // finished map's values, so every caller gets plain values whenever encryptionUsed is set.
        final QualifiedConfigurationParameterMap parameters =
            new QualifiedConfigurationParameterMap();
        for (final QualifiedConfigurationParameter param : params)
        {
            parameters.put(param.getKey(), param);
        }
        
        if (getEncryptionUsed())
        {
            getConfigurationCipher().decrypt(parameters.values());
        }

        return parameters;
    }

    /**
     * Gets the configuration cipher.
     * 
     * @return the configurationCipher
     */
    public ConfigurationCipher getConfigurationCipher()
    {
        return configurationCipher;
    }

    /**
     * Sets the configuration cipher.
     * 
     * @param configurationCipher
     *            the configurationCipher to set
     */
    public void setConfigurationCipher(
                                       ConfigurationCipher configurationCipher)
    {
        this.configurationCipher = configurationCipher;
    }

    public boolean getEncryptionUsed()
    {
        return this.encryptionUsed;
    }

    public void setEncryptionUsed(boolean useEncryption)
    {
        this.encryptionUsed = useEncryption;
    }
}
