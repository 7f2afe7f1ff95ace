/*
 * Reads, writes and deletes qualified configuration parameters through a Hibernate session. It
 * picks a stored query or a criteria object according to whether a node id, a component type or a
 * set of component types is given. Every read passes its result list through valueMap, which keys
 * each parameter by its key and, when the encryption flag is set, has the cipher decrypt the
 * values. saveOrUpdate encrypts before persisting, so both directions depend on the same flag and
 * cipher. Query text and property names are held as encoded static strings, restored once at class
 * load by decode.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.dao.ConfigurationDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.config.QualifiedConfigurationParameterKey;
import com.mitebex.apex.model.config.QualifiedConfigurationParameter;
import com.mitebex.apex.model.config.QualifiedConfigurationParameterMap;
import com.mitebex.foundation.log.LogProxy;

import java.util.Collection;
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
 * The hibernate-specific implementation of the configuration DAO.
 */
public class ConfigurationDAOImpl extends HibernateDaoSupport implements ConfigurationDAO {

	/**
	 * Used only to build the exception messages for rejected null parameters.
	 */
	private LogProxy logProxy = new LogProxy(this.getClass());

	/**
	 * Literals used by the queries, kept in encoded form.
	 */
	private static final String[] LITERALS = {
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode("") };

	/**
	 * Restores a literal stored in encoded form.
	 * 
	 * @param encoded The encoded literal.
	 * @return The restored, interned literal.
	 */
	private static String decode(String encoded) {
		// Each character is XORed with a mask chosen by its position modulo five, so the mask
		// cycle restarts every five characters and applying the routine twice gives back the
		// input.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 88;
				break;
			case 1:
				mask = 106;
				break;
			case 2:
				mask = 5;
				break;
			case 3:
				mask = 84;
				break;
			default:
				mask = 38;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		// Interning lets equal restored strings share one instance.
		return new String(chars).intern();
	}

	public QualifiedConfigurationParameterMap loadConfiguration() {

		// A null node id selects the query that binds no node parameter.
		return loadConfiguration(null);
	}

	public QualifiedConfigurationParameterMap loadConfiguration(Long nodeId) {

		// A null node id runs the query with no parameters. Otherwise the node id is bound to
		// positional parameter 0 of the node-and-global query.
		List<QualifiedConfigurationParameter> qualifiedConfigurationParameterList = nodeId == null
				? getSession().createQuery(QUERY_ALL_QUALIFIED_PARAMS).list()
				: getSession().createQuery(QUERY_ALL_QUALIFIED_PARAMS_NODE_AND_GLOBAL).setParameter(0, nodeId).list();
		return valueMap(qualifiedConfigurationParameterList);
	}

	public QualifiedConfigurationParameterMap loadConfiguration(Long nodeId, ComponentType upc) {

		// The query chosen here decides how many positional parameters must be bound below. A null
		// type takes only the node id, and a non-null type also takes the type at position 1.
		String query = buildCriteria(upc);

		List<QualifiedConfigurationParameter> qualifiedConfigurationParameterList = null;
		qualifiedConfigurationParameterList = (upc == null)
				? getSession().createQuery(query).setParameter(0, nodeId).list()
				: getSession().createQuery(query).setParameter(0, nodeId).setParameter(1, upc).list();

		return valueMap(qualifiedConfigurationParameterList);
	}

	public void saveOrUpdate(QualifiedConfigurationParameter param) {
		// Null is rejected before encryption, so the cipher never receives a null parameter.
		if (param == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_PARAM));
		}

		// Encryption happens before the save, so the persisted value is whatever the cipher leaves
		// on the parameter.
		if (getEncryptionUsed()) {
			getConfigurationCipher().encrypt(param);
		}

		getHibernateTemplate().saveOrUpdate(param);
	}

	public void delete(QualifiedConfigurationParameter param) {
		if (param == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
					LogMessages.INVALID_PARAM_DELETE));
		}

		getHibernateTemplate().delete(param);
	}
	
	public void deleteConfigurationByNodeId(long nodeId) {

		// Deletes the parameters returned by getAllNodeConfiguration one call at a time; an empty
		// map deletes nothing.
		for (Map.Entry<QualifiedConfigurationParameterKey, QualifiedConfigurationParameter> entry : getAllNodeConfiguration(
				nodeId).entrySet()) {
			QualifiedConfigurationParameter param = entry.getValue();
			getHibernateTemplate().delete(param);
		}
	}
	
	public void deleteConfigurationByNodeComponent(long nodeId, ComponentType compType) {
		// A null compType makes loadConfiguration use the query that buildCriteria picks for a
		// null type, so only the node id filters what is deleted.
		for (Map.Entry<QualifiedConfigurationParameterKey, QualifiedConfigurationParameter> entry : loadConfiguration(new Long(
				nodeId), compType).entrySet()) {
			QualifiedConfigurationParameter param = entry.getValue();
			getHibernateTemplate().delete(param);
		}
	}

	public Configuration loadBootstrapConfiguration(String fileName) {

		// Bootstrap loading is handed entirely to the cipher field.
		return configurationCipher.loadBootstrapConfiguration(fileName);
	}

	private static final String QUERY_ALL_QUALIFIED_PARAMS = decode("");

	public QualifiedConfigurationParameterMap getGlobalConfiguration() {

		return valueMap(getSession().createQuery(QUERY_ALL_GLOBAL_QUALIFIED_PARAMS).list());
	}

	private static final String QUERY_ALL_GLOBAL_QUALIFIED_PARAMS = decode("");

	public QualifiedConfigurationParameterMap getDefaultConfiguration() {

		return valueMap(getSession().createQuery(QUERY_ALL_DEFAULT_QUALIFIED_PARAMS).list());
	}

	private static final String QUERY_ALL_DEFAULT_QUALIFIED_PARAMS = decode("");

	public QualifiedConfigurationParameterMap getAllConfiguration() {

		return loadConfiguration();
	}

	public QualifiedConfigurationParameterMap getNodeConfiguration(Long nodeId) {

		// A null type makes buildCriteria choose the node-only query.
		return loadConfiguration(nodeId, null);
	}

	public QualifiedConfigurationParameterMap getNodeComponentConfiguration(Long nodeId, ComponentType upc) {
		return loadConfiguration(nodeId, upc);
	}

	private static final String QUERY_ALL_QUALIFIED_PARAMS_BY_NODE = decode("");

	public QualifiedConfigurationParameterMap getAllNodeConfiguration(Long nodeId) {
		return valueMap(getSession().createQuery(QUERY_ALL_QUALIFIED_PARAMS_BY_NODE).setParameter(0, nodeId).list());
	}

	private static final String QUERY_ALL_QUALIFIED_PARAMS_NODE_AND_GLOBAL = decode("");

	public QualifiedConfigurationParameterMap getNodeConfiguration(Long nodeId, 
                                   Collection<ComponentType> components) {

		// The criteria root is aliased with one stored literal, and the node and component
		// property names come from two others.
		Criteria criteria = getSession().createCriteria(QualifiedConfigurationParameter.class, LITERALS[9]);

		criteria.add(Property.forName(LITERALS[7]).eq(nodeId));
		// Null or empty components add no type filter. Otherwise a parameter matches when its type
		// property is null or is in the set, so untyped parameters are kept. Example: components
		// {A} returns the node's rows of type A plus its rows with no type.
		if (components != null && !components.isEmpty()) {

			Property property = Property.forName(LITERALS[8]);

			criteria.add(Restrictions.disjunction().add(property.isNull()).add(
					property.in(components)));
		}
		return valueMap(criteria.list());
	}

	private static final String QUERY_THREAD_CONFIG_PARAMS = decode("");

	public int getConfiguredThreadCountForTypes(ComponentType[] upcs, long nodeId) {

		int threads = 0;
		// Named parameters are bound by names held in the literals, with the key fixed to the
		// maximum outbound jobs parameter.
		Query query = getSession().createQuery(QUERY_THREAD_CONFIG_PARAMS);
		query.setParameter(LITERALS[0], ConfigurationParameterKey.DE_MAXIMUM_OUTBOUND_JOBS);
		query.setParameterList(LITERALS[2], upcs);
		query.setParameter(LITERALS[1], Long.valueOf(nodeId));

		// valueMap decrypts before the loop when encryption is on, so parseInt sees plain text. A
		// non-numeric value throws NumberFormatException. Example: values "4" and "6" give 10.
		QualifiedConfigurationParameterMap result = valueMap(query.list());
		for (QualifiedConfigurationParameter qualParam : result.values()) {
			threads += Integer.parseInt(qualParam.getValue());
		}
		return threads;
	}

	private static final String QUERY_ALL_QUALIFIED_PARAMS_BY_NODE_TYPE = decode("");

	public QualifiedConfigurationParameterMap loadAllNodManagerRequestedActivities() {
		Query query = getSession().createQuery(QUERY_ALL_NODE_MANAGER_ACTIVITY_STATUS);
		// Filters on the node manager component type and the activity status key, each bound by a
		// literal parameter name.
		query.setParameter(LITERALS[11], ComponentType.NODE_MANAGER);
		query.setParameter(LITERALS[0], ConfigurationParameterKey.ACTIVITY_STATUS);
		return valueMap(query.list());
	}

	/**
	 * This implementation assumes that the default value of the configured
	 * parameter is {@code 1}.
	 * 
	 */
	public long getActiveSipDeviceEngineThreads() {
		long activeThreadCount = 0;
		// Two positional string parameters and two scalar columns are bound from stored literals.
		// Each row arrives as an Object array whose element 1 is the configured value as text.
		SQLQuery query = getSession().createSQLQuery(SQL_QUERY_ALL_ACTIVE_CONFIG_PARAMS);
		query.setString(0, LITERALS[6]);
		query.setString(1, LITERALS[4]);
		query.addScalar(LITERALS[3], Hibernate.LONG);
		query.addScalar(LITERALS[5], Hibernate.STRING);

		List<?> results = query.list();

		for (Object result : results) {
			Object[] resultArray = (Object[]) result;
			String providedMaxThreadCount = (String) resultArray[1];

			// A row with no value counts as one thread, matching the assumed default. Example:
			// rows null and "4" give 5.
			if (providedMaxThreadCount == null) {
				activeThreadCount++;
				continue;
			}

			activeThreadCount = activeThreadCount + Long.parseLong(providedMaxThreadCount);
		}

		return activeThreadCount;
	}

	/**
	 * This implementation assumes that the default value of the configured
	 * parameter is null.
	 * 
	 */
	public long getActiveSipDeviceEngineInboundThreads() {
		long activeThreadCount = 0;
		SQLQuery query = getSession().createSQLQuery(SQL_QUERY_ALL_ACTIVE_CONFIG_PARAMS);
		// Differs from getActiveSipDeviceEngineThreads only in the literal bound to parameter 0
		// and in how missing values count.
		query.setString(0, LITERALS[12]);
		query.setString(1, LITERALS[4]);
		query.addScalar(LITERALS[3], Hibernate.LONG);
		query.addScalar(LITERALS[5], Hibernate.STRING);

		List<?> results = query.list();

		for (Object result : results) {
			Object[] resultArray = (Object[]) result;
			String providedMaxThreadCount = (String) resultArray[1];

			// Missing values add nothing here. Example: rows null and "4" give 4.
			if (providedMaxThreadCount == null) {
				continue;
			}

			activeThreadCount = activeThreadCount + Long.parseLong(providedMaxThreadCount);
		}

		return activeThreadCount;
	}

	private static final String QUERY_ALL_NODE_MANAGER_ACTIVITY_STATUS = decode("");

	private static final String SQL_QUERY_ALL_ACTIVE_CONFIG_PARAMS = decode("");

	/**
	 * Resolves a List of QualifiedConfigurationParameter objects into a Map
	 * where the parameter keys are keys and the config items are values.
	 * 
	 * @param qualifiedConfigParamList The List of QualifiedConfigurationParameter
	 *            objects to resolve into a map.
	 * @return Map of the parameter keys as keys and the specified qualified
	 *         config param objects as values.
	 */
	private QualifiedConfigurationParameterMap valueMap(List<QualifiedConfigurationParameter> qualifiedConfigParamList) {
		// Each parameter is put under its own key. Decryption runs once over the collected values
		// after all puts, so every read method returns already-decrypted values when encryption is
		// on.
		QualifiedConfigurationParameterMap map = new QualifiedConfigurationParameterMap();
		for (QualifiedConfigurationParameter qcp : qualifiedConfigParamList) {
			map.put(qcp.getKey(), qcp);
		}

		if (getEncryptionUsed()) {
			getConfigurationCipher().decrypt(map.values());
		}
		return map;
	}

	private String buildCriteria(ComponentType upc) {

		// A null type keeps the query string at literal index 10, which binds only the node id. A
		// non-null type switches to the query that also binds the type.
		String sb = LITERALS[10];
		if (upc != null) {
			sb = QUERY_ALL_QUALIFIED_PARAMS_BY_NODE_TYPE;
		}

		return sb;
	}

	/**
	 * Injected by its setter and used for encryption, decryption and bootstrap loading.
	 */
	private ConfigurationCipher configurationCipher;

	/**
	 * @return the configuration cipher
	 */
	public ConfigurationCipher getConfigurationCipher() {

		return configurationCipher;
	}

	/**
	 * Sets the configuration cipher.
	 * 
	 * @param configurationCipher The configuration cipher to set.
	 */
	public void setConfigurationCipher(ConfigurationCipher configurationCipher) {

		this.configurationCipher = configurationCipher;
	}

	/**
	 * Read on every save and every valueMap call, so changing it affects both writing and reading.
	 */
	private boolean encryptionUsed;

	public boolean getEncryptionUsed() {

		return encryptionUsed;
	}

	/**
	 * Sets the flag to determine if configuration parameters should be encrypted.
	 * 
	 * @param isEncrypted Whether configuration parameters are encrypted.
	 */
	public void setEncryptionUsed(boolean isEncrypted) {

		this.encryptionUsed = isEncrypted;
	}

	private LogProxy getLogProxy() {

		return logProxy;
	}
}
