/*
 * Reads, writes and deletes stored configuration parameters through Hibernate, where each
 * parameter is keyed by a node id, a component type and a parameter key, and a null node id or
 * component type marks a node-independent or type-independent entry. Most read methods run an HQL
 * query or a Criteria, then pass the entities through valueMap, which builds a map keyed by each
 * parameter's key and, while the encryptionUsed flag is set, decrypts values with the injected
 * ConfigurationCipher. saveOrUpdate encrypts under the same flag before saving. Three counting
 * methods instead run one native SQL query over node and component tables and add up numeric
 * values of started, active components. The cipher and the flag come in through setters and must
 * be set before encrypted values are read or written.
 */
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Hibernate implementation for the configuration data access object.
 * 
 */
public class ConfigurationDAOImpl extends HibernateDaoSupport implements ConfigurationDAO {

    /**
     * Log proxy.
     */
    private LogProxy logProxy = new LogProxy(getClass());
    /**
     * With no where clause this matches every stored parameter, including node-specific,
     * component-specific and default rows.
     */
    private static final String QUERY_ALL_QUALIFIED_PARAMS = "from "
            + QualifiedConfigurationParameter.class.getName() + " configParam ";
    private static final String QUERY_ALL_QUALIFIED_PARAMS_BY_NODE = "from "
            + QualifiedConfigurationParameter.class.getName()
            + " configParam  where configParam.key.nodeId = ? ";
    /**
     * Because SQL equality with null is never true, the explicit null test is what brings in the
     * rows shared by all nodes alongside the given node's own rows.
     */
    private static final String QUERY_ALL_QUALIFIED_PARAMS_NODE_AND_GLOBAL = "from "
            + QualifiedConfigurationParameter.class.getName()
            + " configParam  where configParam.key.nodeId = ?  or configParam.key.nodeId is null";
    /**
     * Takes two positional parameters, the node id at position 0 and the component type at
     * position 1, which is the order loadConfiguration binds them in.
     */
    private static final String QUERY_ALL_QUALIFIED_PARAMS_BY_NODE_TYPE = "from "
            + QualifiedConfigurationParameter.class.getName()
            + " configParam  where configParam.key.nodeId = ?  and configParam.key.componentType = ? ";
    /**
     * Both key parts must be null, so this is a narrower set than
     * QUERY_ALL_DEFAULT_QUALIFIED_PARAMS, which leaves the component type free.
     */
    private static final String QUERY_ALL_GLOBAL_QUALIFIED_PARAMS = "from "
            + QualifiedConfigurationParameter.class.getName()
            + " configParam  where configParam.key.nodeId is null and configParam.key.componentType is null";
    private static final String QUERY_ALL_DEFAULT_QUALIFIED_PARAMS = "from "
            + QualifiedConfigurationParameter.class.getName()
            + " configParam  where configParam.key.nodeId is null";
    /**
     * The negated equality also drops rows whose node id is null, since comparing null yields
     * unknown rather than true, so only other nodes' entries for the listed types are counted.
     */
    private static final String QUERY_THREAD_CONFIG_PARAMS = "from "
            + QualifiedConfigurationParameter.class.getName()
            + " configParam where configParam.key.parameterKey = :parameterKey and configParam.key.componentType in (:componentTypes) and not configParam.key.nodeId = :nodeId";
    private static final String QUERY_CONFIG_PARAMS = "from "
            + QualifiedConfigurationParameter.class.getName()
            + " configParam where configParam.key.parameterKey = :parameterKey and configParam.key.componentType = :componentType and configParam.key.nodeId = :nodeId";
    /**
     * Matches every row that has some node id, with no check of the node's state.
     */
    private static final String QUERY_ALL_ACTIVE_NODES_CONFIG_PARAMS = "from "
            + QualifiedConfigurationParameter.class.getName()
            + " configParam where configParam.key.parameterKey = :parameterKey and configParam.key.componentType = :componentType and configParam.key.nodeId is not null";
    private static final String QUERY_DEFAULT_CONFIG_PARAMS = "from "
            + QualifiedConfigurationParameter.class.getName()
            + " configParam where configParam.key.parameterKey = :parameterKey and configParam.key.componentType = :componentType and configParam.key.nodeId is null";

    /**
     * The first positional parameter is the parameter key inside the subquery and the second is
     * the component type, so callers bind the key first. Each started, active, non-deleted
     * component of that type yields one row, and configValue is null when that node and component
     * have no stored value at position 0.
     */
    private static final String SQL_QUERY_ALL_ACTIVE_CONFIG_PARAMS = " select n.node_id nodeID, "
        + "(select qv.qcp_value " 
        + " from qcps q, qcp_values qv "
        + " where q.qcp_key = ? "
        + " AND q.node_id = nc.node_id "
        + " AND q.component_type = nc.TYPE "
        + " AND q.qcp_id = qv.qcp_id "
        + " AND qv.position = 0) configValue "
        + " from nodes n, node_components nc "
        + " where n.node_id = nc.node_id "
        + " and nc.type = ? "
        + " AND n.activity_status = 'STARTED' " 
        + " AND nc.activity_status = 'STARTED' "
        + " AND nc.status = 'ACTIVE' AND n.deleted_id = -1";

    
    /**
     * The node id is not restricted, so both node-specific rows and any row with a null node id
     * are returned.
     */
    private static final String QUERY_ALL_NODE_MANAGER_ACTIVITY_STATUS = "from "
            + QualifiedConfigurationParameter.class.getName()
            + " configParam  where configParam.key.componentType = :componentType and configParam.key.parameterKey = :parameterKey";

    /**
     * Used by saveOrUpdate and valueMap only while encryptionUsed is true, but
     * loadBootstrapConfiguration always calls it.
     */
    private ConfigurationCipher configurationCipher;
    /**
     * Defaults to false, in which case values pass through reads and writes untouched.
     */
    private boolean encryptionUsed;

    /**
     * {@inheritDoc} Load all configration parameters
     * 
     * @return {@inheritDoc}
     * @see com.mitebex.apex.dao.ConfigurationDAO#loadConfiguration()
     */
    @Override
    public QualifiedConfigurationParameterMap loadConfiguration() {
        // A null node id selects QUERY_ALL_QUALIFIED_PARAMS in the overload below, so this returns
        // every stored parameter.
        return loadConfiguration(null);
    }

    /**
     * {@inheritDoc} Load all configuration parameters for a specific node.
     * 
     * @param nodeId Node identifier.
     * @return {@inheritDoc}
     * @see com.mitebex.apex.dao.ConfigurationDAO#loadConfiguration(java.lang.Long)
     */
    @Override
    public QualifiedConfigurationParameterMap loadConfiguration(Long nodeId) {
        List<QualifiedConfigurationParameter> queryResult = null;
        // A null node id means no node filter at all. A given node id returns that node's rows
        // together with every row whose node id is null.
        if (nodeId == null) {
            queryResult = getSession().createQuery(QUERY_ALL_QUALIFIED_PARAMS).list();
        } else {
            queryResult = getSession().createQuery(QUERY_ALL_QUALIFIED_PARAMS_NODE_AND_GLOBAL)
                    .setParameter(0, nodeId).list();
        }
        return valueMap(queryResult);
    }

    /**
     * {@inheritDoc} Load all configration parameters for specific node component type.
     * 
     * @param nodeId Node identifier.
     * @param nodeComponentType Node component type.
     * @return {@inheritDoc}
     * @see com.mitebex.apex.dao.ConfigurationDAO#loadConfiguration(java.lang.Long,
     *      com.mitebex.apex.component.ComponentType)
     */
    @Override
    public QualifiedConfigurationParameterMap loadConfiguration(Long nodeId, ComponentType nodeComponentType) {
        // The chosen query string decides how many positional parameters exist, so the branch
        // below must match it: one for a null type and two otherwise.
        String query = buildCriteria(nodeComponentType);
        List<QualifiedConfigurationParameter> queryResult = null;
        if (nodeComponentType == null) {
            // With a null type the query only keeps this node's rows whose component type is null,
            // so component-specific rows are not included.
            queryResult = getSession().createQuery(query).setParameter(0, nodeId).list();
        } else {
            // Like the named queries, the positional query binds the enum itself.
            queryResult = getSession().createQuery(query).setParameter(0, nodeId)
                    .setParameter(1, nodeComponentType).list();
        }
        return valueMap(queryResult);
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.mitebex.apex.dao.ConfigurationDAO#saveOrUpdate(com.mitebex.apex.model.config.QualifiedConfigurationParameter)
     */
    @Override
    public void saveOrUpdate(QualifiedConfigurationParameter parameter) {
        // A null parameter is rejected before any encryption or Hibernate call, with a message
        // built from the log proxy.
        if (parameter == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
                    LogMessages.INVALID_PARAM));
        }
        // encrypt returns nothing, so it works on the passed parameter itself, and it runs before
        // the save so storage receives the encrypted form.
        if (getEncryptionUsed()) {
            getConfigurationCipher().encrypt(parameter);
        }
        getHibernateTemplate().saveOrUpdate(parameter);
    }

    /**
     * {@inheritDoc} Delete a configuration parameter.
     * 
     * @param parameter {@inheritDoc}
     * @see com.mitebex.apex.dao.ConfigurationDAO#delete(com.mitebex.apex.model.config.QualifiedConfigurationParameter)
     */
    @Override
    public void delete(QualifiedConfigurationParameter parameter) {

        if (parameter == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
                    LogMessages.INVALID_PARAM_DELETE));
        }

        // Unlike saveOrUpdate, no cipher step runs here, since the row is removed rather than
        // written.
        getHibernateTemplate().delete(parameter);
 
    }

    /**
     * {@inheritDoc} Delete all configuration parameters for a specific node.
     * 
     * @param nodeId Node identifier.
     * @see com.mitebex.apex.dao.ConfigurationDAO#deleteConfigurationByNodeId(long)
     */
    @Override
    public void deleteConfigurationByNodeId(long nodeId) {
        // Loads all of this node's rows of any component type, decrypted if encryption is on, and
        // deletes them one by one. Rows with a null node id are left alone, and an empty map
        // deletes nothing.
        QualifiedConfigurationParameterMap params = getAllNodeConfiguration(nodeId);
        for (Map.Entry<QualifiedConfigurationParameterKey, QualifiedConfigurationParameter> e : params
                .entrySet()) {
            getHibernateTemplate().delete(e.getValue());
        }
    }

    /**
     * @param nodeId Node identifier.
     * @param nodeComponentType Node component type to delete.
     * @see com.mitebex.apex.dao.ConfigurationDAO#deleteConfigurationByNodeComponent(long,
     *      ComponentType)
     */
    @Override
    public void deleteConfigurationByNodeComponent(long nodeId, ComponentType nodeComponentType) {
        // Goes through the two-argument loadConfiguration, so a null type deletes only the node's
        // rows that have no component type and leaves its component-specific rows in place.
        QualifiedConfigurationParameterMap params = loadConfiguration(new Long(nodeId),
                nodeComponentType);
        for (Map.Entry<QualifiedConfigurationParameterKey, QualifiedConfigurationParameter> e : params
                .entrySet()) {
            getHibernateTemplate().delete(e.getValue());
        }

    }

    /**
     * {@inheritDoc}
     * 
     * @param propertyFile {@inheritDoc}
     * @return {@inheritDoc}
     * @see com.mitebex.apex.dao.ConfigurationDAO#loadBootstrapConfiguration(java.lang.String)
     */
    @Override
    public Configuration loadBootstrapConfiguration(String propertyFile) {
        // Delegates to the cipher whatever the encryptionUsed flag says, so a cipher must be set
        // even when encryption is off.
        return configurationCipher.loadBootstrapConfiguration(propertyFile);
    }

    /**
     * {@inheritDoc} Load all global configuration parameters.
     * 
     * @return {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public QualifiedConfigurationParameterMap getGlobalConfiguration() {
        // Returns only entries whose node id and component type are both null.
        List<QualifiedConfigurationParameter> queryResult = getSession().createQuery(
                QUERY_ALL_GLOBAL_QUALIFIED_PARAMS).list();
        return valueMap(queryResult);
    }

    /**
     * {@inheritDoc}
     * 
     * @return {@inheritDoc}
     * @see com.mitebex.apex.dao.ConfigurationDAO#getDefaultConfiguration()
     */
    @Override
    public QualifiedConfigurationParameterMap getDefaultConfiguration() {
        // Any component type is allowed as long as the node id is null, so this includes the
        // global entries plus type-specific defaults.
        List<QualifiedConfigurationParameter> queryResult = getSession().createQuery(
                QUERY_ALL_DEFAULT_QUALIFIED_PARAMS).list();
        return valueMap(queryResult);
    }

    /**
     * {@inheritDoc}
     * 
     * @return {@inheritDoc}
     * @see com.mitebex.apex.dao.ConfigurationDAO#getAllConfiguration()
     */
    @Override
    public QualifiedConfigurationParameterMap getAllConfiguration() {
        // Same result as loadConfiguration() with no node filter.
        return loadConfiguration();
    }

    /**
     * {@inheritDoc}
     * 
     * @param nodeId Node identifier.
     * @return {@inheritDoc}
     * @see com.mitebex.apex.dao.ConfigurationDAO#getNodeConfiguration(java.lang.Long)
     */
    @Override
    public QualifiedConfigurationParameterMap getNodeConfiguration(Long nodeId) {
        // Passing a null type restricts the result to the node's rows without a component type.
        return loadConfiguration(nodeId, null);
    }

    /**
     * {@inheritDoc}
     * 
     * @param nodeId Node identifier.
     * @param type Node component type.
     * @return {@inheritDoc}
     * @see com.mitebex.apex.dao.ConfigurationDAO#getNodeComponentConfiguration(java.lang.Long,
     *      com.mitebex.apex.component.ComponentType)
     */
    @Override
    public QualifiedConfigurationParameterMap getNodeComponentConfiguration(Long nodeId,
            ComponentType type) {
        return loadConfiguration(nodeId, type);
    }

    /**
     * {@inheritDoc}
     * 
     * @param nodeId Node identifier.
     * @return {@inheritDoc}
     * @see com.mitebex.apex.dao.ConfigurationDAO#getAllNodeConfiguration(java.lang.Long)
     */
    @Override
    public QualifiedConfigurationParameterMap getAllNodeConfiguration(final Long nodeId) {
        // Unlike getNodeConfiguration(Long), component type is not filtered here, so every row of
        // the node is returned.
        List<QualifiedConfigurationParameter> queryResult = getSession().createQuery(
                QUERY_ALL_QUALIFIED_PARAMS_BY_NODE).setParameter(0, nodeId).list();
        return valueMap(queryResult);
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.mitebex.apex.dao.ConfigurationDAO#getNodeConfiguration(java.lang.Long,
     *      java.util.Collection)
     */
    @Override
    @SuppressWarnings("unchecked")
    public QualifiedConfigurationParameterMap getNodeConfiguration(Long nodeId, Collection<ComponentType> types) 
    {
        // The alias configParam_ is what the property paths below refer to, so both must change
        // together.
        Criteria crit = getSession().createCriteria(QualifiedConfigurationParameter.class, "configParam_");
        
        crit.add( Property.forName("configParam_.key.nodeId").eq(nodeId) );

        // Null or empty types adds no type restriction, which returns all of the node's rows.
        // Otherwise rows with no component type are kept along with rows of the listed types, for
        // example types {A} keeps null-typed rows and A rows but drops rows of type B.
        if (types != null && !types.isEmpty()) {
            Property type = Property.forName("configParam_.key.componentType");
            crit.add( Restrictions.disjunction()
                                  .add( type.isNull() )
                                  .add( type.in(types) ) );
        }
        
        List<QualifiedConfigurationParameter> queryResult = crit.list();
        return valueMap(queryResult);
    }

    /**
     * {@inheritDoc}
     * 
     * @param types Types of components to retrieve configuration for.
     * @param nodeId Node identifier whose configuration is excluded from the count.
     * @return {@inheritDoc}
     * @see com.mitebex.apex.dao.ConfigurationDAO#getConfiguredThreadCountForTypes(ComponentType[], long)
     */
    @Override
    public int getConfiguredThreadCountForTypes(ComponentType[] types, long nodeId) {
        Query query = getSession().createQuery(QUERY_THREAD_CONFIG_PARAMS);
        // Values are read only for DE_MAXIMUM_OUTBOUND_JOBS entries of the given types that belong
        // to other nodes.
        query.setParameter("parameterKey", ConfigurationParameterKey.DE_MAXIMUM_OUTBOUND_JOBS);
        query.setParameterList("componentTypes", types);
        query.setParameter("nodeId", nodeId);
        @SuppressWarnings("unchecked")
        QualifiedConfigurationParameterMap decryptedConfigParamMap = valueMap(query
                .list());
        // Summation happens after valueMap, so the decrypted text is parsed. For example values
        // "5" and "3" give 8, while a non-numeric or null value makes Integer.parseInt throw
        // NumberFormatException.
        int count = 0;
        for (QualifiedConfigurationParameter param : decryptedConfigParamMap.values()) {
            count += Integer.parseInt(param.getValue());
        }
        return count;
    }

    /**
     * {@inheritDoc}
     * 
     * @param nodeId Node identifier.
     * @return {@inheritDoc}
     * @see com.mitebex.apex.dao.ConfigurationDAO#getConfiguredGsmSerialPorts(long)
     */
    @Override
    public List<String> getConfiguredGsmSerialPorts(long nodeId) {
        // Selects the serial-device description entries of the GSM device engine for exactly this
        // node, so shared rows with a null node id are not included.
        Query query = getSession().createQuery(QUERY_CONFIG_PARAMS);
        query.setParameter("parameterKey", ConfigurationParameterKey.GSM_SERIAL_DEVICE_XML_DESCRIPTION);
        query.setParameter("componentType", ComponentType.GSM_DEVICE_ENGINE);
        query.setParameter("nodeId", nodeId);
        List<String> result = new ArrayList<String>();
        @SuppressWarnings("unchecked")
        List<QualifiedConfigurationParameter> params = query.list();
        // Each entity can hold several values, and all of them are appended in entity order. These
        // entities go straight from the query and not through valueMap, so no decrypt step is
        // applied to them here.
        for(QualifiedConfigurationParameter param : params){
            result.addAll(param.getValues());
        }
        return result;
    }
    
    /**
    * {@inheritDoc}
    * 
    * @return {@inheritDoc}
    * @see com.mitebex.apex.dao.ConfigurationDAO#loadAllNodManagerRequestedActivities
    */
   @Override
   public QualifiedConfigurationParameterMap loadAllNodManagerRequestedActivities() {
       // Collects the requested activity status for node managers on every node, keyed through
       // valueMap so values are decrypted when encryption is on.
       Query query = getSession().createQuery(QUERY_ALL_NODE_MANAGER_ACTIVITY_STATUS);
       query.setParameter("componentType", ComponentType.NODE_MANAGER);
       query.setParameter("parameterKey", ConfigurationParameterKey.ACTIVITY_STATUS);
       @SuppressWarnings("unchecked")
       List<QualifiedConfigurationParameter> queryResult = query.list();
       return valueMap(queryResult);
   }

    /**
     * {@inheritDoc}
     * 
     * @return {@inheritDoc}
     * @see com.mitebex.apex.dao.ConfigurationDAO#getActiveSipDeviceEngineThreads
     */
    @Override
    public long getActiveSipDeviceEngineThreads() {
        long activeDeviceEngineThreadCount = 0;
    	// The native query is bound by position, key first and component type second, to match
    	// SQL_QUERY_ALL_ACTIVE_CONFIG_PARAMS.
    	SQLQuery query = getSession().createSQLQuery(SQL_QUERY_ALL_ACTIVE_CONFIG_PARAMS);
    	query.setString(0, "DE_MAXIMUM_OUTBOUND_JOBS");
    	query.setString(1, "SIP_DEVICE_ENGINE");
    	// Declaring the scalars fixes the column types so each row arrives as an Object array
    	// holding a Long node id and a String value.
    	query.addScalar("nodeID", StandardBasicTypes.LONG);
    	query.addScalar("configValue", StandardBasicTypes.STRING);
        @SuppressWarnings("unchecked")
		List<Object[]> queryResults = query.list();
        for (Object[] row : queryResults) {
           String sipLinesValue = (String)row[1];
           // A component with no stored outbound-jobs value counts as one thread. For example rows
           // with values "4", null and "2" give 4 + 1 + 2 = 7.
           if(sipLinesValue == null) {
        	   activeDeviceEngineThreadCount+=1;
           } else {
        	   activeDeviceEngineThreadCount+=Long.parseLong(sipLinesValue);
           }
        }    	
    	return activeDeviceEngineThreadCount;
    }

    /**
     * {@inheritDoc}
     * 
     * @return {@inheritDoc}
     * @see com.mitebex.apex.dao.ConfigurationDAO#getActivePstnDeviceEngineThreads
     */
    @Override
    public long getActivePstnDeviceEngineThreads() {
    	long activeDeviceEngineThreadCount = 0;
    	SQLQuery query = getSession().createSQLQuery(SQL_QUERY_ALL_ACTIVE_CONFIG_PARAMS);
    	// Same native query as the SIP count, bound here to the phone line count of phone device
    	// engines.
    	query.setString(0, "PHONE_NUMBER_OF_LINES");
    	query.setString(1, "PHONE_DEVICE_ENGINE");
    	query.addScalar("nodeID", StandardBasicTypes.LONG);
    	query.addScalar("configValue", StandardBasicTypes.STRING);
        @SuppressWarnings("unchecked")
		List<Object[]> queryResults = query.list();
        for (Object[] row : queryResults) {
           String phoneLinesValue = (String)row[1];
           // Unlike the SIP outbound count, a missing value adds nothing. Rows "4", null and "2"
           // give 6, and a non-numeric value makes Long.parseLong throw NumberFormatException.
           if(phoneLinesValue != null) {
        	   activeDeviceEngineThreadCount += Long.parseLong(phoneLinesValue);
           }
        }    	
    	return activeDeviceEngineThreadCount;
    }

    /**
     * {@inheritDoc}
     * 
     * @return {@inheritDoc}
     * @see com.mitebex.apex.dao.ConfigurationDAO#getActiveSipDeviceEngineInboundThreads()
     */
	@Override
	public long getActiveSipDeviceEngineInboundThreads() {
		long activeDeviceEngineThreadCount = 0;
    	SQLQuery query = getSession().createSQLQuery(SQL_QUERY_ALL_ACTIVE_CONFIG_PARAMS);
    	// Counts SIP inbound call capacity with the same native query, binding key then component
    	// type.
    	query.setString(0, "SIP_MAX_INBOUND_CALL");
    	query.setString(1, "SIP_DEVICE_ENGINE");
    	query.addScalar("nodeID", Hibernate.LONG);
    	query.addScalar("configValue", Hibernate.STRING);
        @SuppressWarnings("unchecked")
		List<Object[]> queryResults = query.list();
        for (Object[] row : queryResults) {
           String sipLinesValue = (String)row[1];
           // Missing values are skipped as in the PSTN count. For example "10" and null give 10.
           if(sipLinesValue != null) {
        	   activeDeviceEngineThreadCount += Long.parseLong(sipLinesValue);
           }
        }    	
    	return activeDeviceEngineThreadCount;
	}

    /**
     * {@inheritDoc}
     * 
     * @param componentType Identifies component type.
     * @param key Identifies configuration parameter key.
     * @return {@inheritDoc}
     * @see com.mitebex.apex.dao.ConfigurationDAO#getAllNodeConfiguration(ComponentType,
     *      ConfigurationParameterKey)
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<QualifiedConfigurationParameter> getAllNodeConfiguration(ComponentType componentType,
            ConfigurationParameterKey key) {
        // Entities are returned as the query gives them, without valueMap, so no decrypt step runs
        // on their values here.
        List<QualifiedConfigurationParameter> result = getSession()
                .createQuery(QUERY_ALL_ACTIVE_NODES_CONFIG_PARAMS)
                .setParameter("componentType", componentType).setParameter("parameterKey", key).list();
        // Guards against a null list so callers always get a list they can iterate, empty when
        // nothing matches.
        if (result == null) {
            result = Collections.emptyList();
        }
        return result;
    }

    /**
     * Returns the default qualified configuration parameter for the given component type and key.
     * 
     * @param componentType Component type.
     * @param key Configuration parameter key.
     * @return Default qualified configuration parameter.
     */
    @Override
    public QualifiedConfigurationParameter getDefaultConfiguration(ComponentType componentType,
            ConfigurationParameterKey key) {
        // Entities come straight from the query, so their values are not passed through the
        // cipher.
        @SuppressWarnings("unchecked")
        List<QualifiedConfigurationParameter> result = getSession()
                .createQuery(QUERY_DEFAULT_CONFIG_PARAMS).setParameter("componentType", componentType)
                .setParameter("parameterKey", key).list();
        // When more than one default row matches, only the first in query order is returned, and
        // null is returned when none match.
        if (result != null && !result.isEmpty()) {
            return result.get(0);
        }
        return null;
    }

    /**
     * Takes a list of qualified configuration parameters and generates a
     * QualifiedConfigurationParameterMap, decrypting the values if encryption is used.
     * 
     * @param params Qualified configuration parameters.
     * @return Configuration map.
     */
    private QualifiedConfigurationParameterMap valueMap(List<QualifiedConfigurationParameter> params) {
        // The map is keyed by each entity's own key, so the result holds one entry per distinct
        // key as defined by that key type.
        QualifiedConfigurationParameterMap parameters = new QualifiedConfigurationParameterMap();

        // An empty list yields an empty map, and the cipher is then asked to decrypt no values.
        for (QualifiedConfigurationParameter param : params) {
            parameters.put(param.getKey(), param);
        }

        // Decryption runs once over all collected values after the map is built, and only when the
        // encryption flag is set.
        if (getEncryptionUsed()) {
            getConfigurationCipher().decrypt(parameters.values());
        }

        return parameters;
    }

    /**
     * Creates a query string for a node and node component type. If node component type is
     * specified, the search is limited to that component type for node. If node component type
     * is null, then the search is limited to that node's parameters without a component type.
     * 
     * @param nodeComponentType Node component type.
     * @return Qualified parameter query.
     */
    private String buildCriteria(ComponentType nodeComponentType) {
        // A non-null type selects the two-parameter node-and-type query, which binds the node id
        // at position 0 and the type at position 1.
        if (nodeComponentType != null) {
            return QUERY_ALL_QUALIFIED_PARAMS_BY_NODE_TYPE;
        }

        // For a null type the node query is extended with a component-type null test, giving a
        // query with only the node id as position 0.
        return QUERY_ALL_QUALIFIED_PARAMS_BY_NODE
                + " and configParam.key.componentType is null ";
    }

    /**
     * Get configuration cipher.
     * 
     * @return Configuration cipher.
     */
    public ConfigurationCipher getConfigurationCipher() {
        return configurationCipher;
    }

    /**
     * Set configuration cipher.
     * 
     * @param configurationCipher Configuration cipher.
     */
    public void setConfigurationCipher(ConfigurationCipher configurationCipher) {
        this.configurationCipher = configurationCipher;
    }

    /**
     * Get encryption used flag.
     * 
     * @return Encryption used flag.
     */
    public boolean getEncryptionUsed() {
        return this.encryptionUsed;
    }

    /**
     * Set encryption used flag.
     * 
     * @param useEncryption Use encryption flag.
     */
    @Override
    public void setEncryptionUsed(boolean useEncryption) {
        // Switching this flag changes both paths at once: saveOrUpdate starts encrypting and
        // valueMap starts decrypting.
        this.encryptionUsed = useEncryption;
    }

    /**
     * Returns the log proxy.
     * 
     * @return Log proxy.
     */
    private LogProxy getLogProxy() {
        // Used only to build the messages of the exceptions thrown for null arguments in
        // saveOrUpdate and delete.
        return logProxy;
    }
}
