package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.IntegrationAgentDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.model.agent.integration.IntegrationAgent;
import com.mitebex.apex.model.agent.integration.IntegrationAgentAccessControl;
import com.mitebex.foundation.log.LogProxy;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Query;

/**
 * Implementation of IntegrationAgentDAO.
 */
public class IntegrationAgentDAOImpl extends GenericDAOImpl<IntegrationAgent, Long>
        implements IntegrationAgentDAO {

    private static final String QUERY_IA_BY_ID = decode("");

    private static final String QUERY_IA_BY_NAME = decode("");

    private static final String QUERY_ALL_IAS_FOR_COMPANY = decode("");

    private static final String QUERY_ALL_IAS = decode("");

    private static final String QUERY_ALL_IA_IDS = decode("");

    private static final String KEEP_ALIVE = decode("");

    /**
     * Checks whether a name to be set on an IA already exists.
     */
    private static final String QUERY_CHECK_IF_IA_NAME_EXISTS = decode("");

    /** Query to delete the integration agents with the given ids. */
    private static final String QUERY_DELETE_ALL_BY_ID = decode("");

    /**
     * Query to fetch the IntegrationAgentAccessControl. There should
     * only be one object in the DB with this type.
     */
    private static final String QUERY_INTR_AGNT_ACSS_CTRL = decode("");

    /** Query to delete all integration agents. */
    private static final String QUERY_DELETE_ALL = decode("");

    /**
     * Query to count all integration agents.
     */
    private static final String COUNT_ALL_IAS = decode("");

    /** Logger proxy. */
    LogProxy logProxy = new LogProxy(getClass());

    /**
     * Accessor for the logger proxy
     * 
     * @return Log Proxy for this class
     */
    private LogProxy getLogProxy() {
        return logProxy;
    }

    /**
     * Names of the query parameters.
     */
    private static final String[] QUERY_PARAM_NAMES = { decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), };

    /**
     * Restores an encoded string literal by XOR-ing each character with a
     * repeating five-value key.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 76;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 54;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Returns the integration agent with the given id, or null if none exists.
     */
    public IntegrationAgent get(long id) {

        Query query = getSession().createQuery(QUERY_IA_BY_ID);

        query.setLong(QUERY_PARAM_NAMES[0], id);

        List results = query.list();

        if (results != null && !results.isEmpty()) {
            Object[] elements = (Object[]) results.get(0);
            IntegrationAgent ia = (IntegrationAgent) elements[0];
            ia.setCurrentTimestamp((Timestamp) elements[1], true);
            return ia;
        }

        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.mitebex.apex.dao.IntegrationAgentDAO#get(java.lang.String)
     */
    @Override
    public IntegrationAgent get(String name) {

        Query query = getSession().createQuery(QUERY_IA_BY_NAME);

        query.setString(QUERY_PARAM_NAMES[1], name);

        List results = query.list();

        if (results != null && !results.isEmpty()) {
            Object[] elements = (Object[]) results.get(0);
            IntegrationAgent ia = (IntegrationAgent) elements[0];
            ia.setCurrentTimestamp((Timestamp) elements[1], true);
            return ia;
        }

        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.mitebex.apex.dao.IntegrationAgentDAO#getAllForCompany(java.
     * lang.String)
     */
    @Override
    public List<IntegrationAgent> getAllForCompany(String company) {

        List<IntegrationAgent> integrationAgents = new ArrayList<IntegrationAgent>();

        Query query = getSession().createQuery(QUERY_ALL_IAS_FOR_COMPANY);
        query.setParameter(QUERY_PARAM_NAMES[5], company);

        List results = query.list();

        Iterator iter = results.iterator();
        while (iter.hasNext()) {
            Object[] elements = (Object[]) iter.next();
            IntegrationAgent ia = (IntegrationAgent) elements[0];
            ia.setCurrentTimestamp((Timestamp) elements[1], true);
            integrationAgents.add(ia);
        }

        return integrationAgents;
    }

    /**
     * Returns an unordered list of all encompassed integrationAgents
     */
    @Override
    public List<IntegrationAgent> getAll() {

        List<IntegrationAgent> list = new ArrayList<IntegrationAgent>();

        Query query = getSession().createQuery(QUERY_ALL_IAS);

        List results = query.list();

        Iterator iter = results.iterator();
        while (iter.hasNext()) {
            Object[] elements = (Object[]) iter.next();
            IntegrationAgent ia = (IntegrationAgent) elements[0];
            ia.setCurrentTimestamp((Timestamp) elements[1], true);
            list.add(ia);
        }

        return list;
    }

    /**
     * Returns a list of all the IA ids from the database
     */
    @Override
    public List<String> getAllIds() {
        List<String> list = new ArrayList<String>();

        Query query = getSession().createQuery(QUERY_ALL_IA_IDS);
        List<String> results = query.list();

        for (final String id : results) {
            if (id != null) {
                list.add(id.toLowerCase().trim());
            }
        }

        return list;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.mitebex.apex.dao.IntegrationAgentDAO#updateRegistration
     * (java.lang.String, java.lang.String)
     */
    @Override
    public void updateRegistration(final String agentId, final String lastUpdate) {

        Query query = getSession().createQuery(KEEP_ALIVE);

        query.setParameter(QUERY_PARAM_NAMES[1], agentId);
        query.setParameter(QUERY_PARAM_NAMES[4], lastUpdate);

        query.executeUpdate();
    }

    /**
     * Returns true if exactly one match is counted for the given name and
     * agent id.
     */
    public boolean checkIfIntegrationAgentNameExists(final String name, final Long agentId) {

        Query query = getSession().createQuery(QUERY_CHECK_IF_IA_NAME_EXISTS);

        query.setParameter(QUERY_PARAM_NAMES[1], name);
        query.setParameter(QUERY_PARAM_NAMES[2], agentId);

        Long count = (Long) query.uniqueResult();

        if (count != null && count.longValue() == 1) {
            return true;
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mitebex.apex.dao.IntegrationAgentDAO#deleteAll(java.util.Collection)
     */
    @Override
    public void deleteAll(Collection<Long> ids) {
        Query query = getSession().createQuery(QUERY_DELETE_ALL_BY_ID);

        query.setParameterList(QUERY_PARAM_NAMES[3], ids);

        query.executeUpdate();
    }

    /**
     * Deletes all {@link IntegrationAgent}s from the system.
     */
    @Override
    public void deleteAll() {
        Query query = getSession().createQuery(QUERY_DELETE_ALL);

        query.executeUpdate();
    }

    /**
     * Loads the access control with the given id.
     */
    @Override
    public IntegrationAgentAccessControl getIntegrationAgentAcssCtrl(long id) {

        return (IntegrationAgentAccessControl) getHibernateTemplate().get(
                IntegrationAgentAccessControl.class, Long.valueOf(id));
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.mitebex.apex.dao.IntegrationAgentDAO#getIntegrationAgentAcssCtrl
     * ()
     */
    @Override
    public IntegrationAgentAccessControl getIntegrationAgentAcssCtrl() {

        Query query = getSession().createQuery(QUERY_INTR_AGNT_ACSS_CTRL);

        IntegrationAgentAccessControl ia = (IntegrationAgentAccessControl) query
                .uniqueResult();
        if (ia == null) {
            // no row found, return default
            ia = new IntegrationAgentAccessControl();
        }

        return ia;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.mitebex.apex.dao.IntegrationAgentDAO#saveOrUpdateIntegrationAgentAcssCtrl
     * (com.mitebex.apex.model.agent.integration.IntegrationAgentAccessControl)
     */
    @Override
    public void saveOrUpdateIntegrationAgentAcssCtrl(
            final IntegrationAgentAccessControl iaAccessControl) {

        if (iaAccessControl == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
                    LogMessages.INVALID_INTR_AGNT_ACSS_CTRL));

        }
        getHibernateTemplate().saveOrUpdate(iaAccessControl);
    }

    /**
     * Get the number of Integration Agents from the IA table.
     */
    @Override
    public int getNumberIntegrationAgents() {

        Query query = getSession().createQuery(COUNT_ALL_IAS);

        Long count = (Long) query.uniqueResult();

        if (count == null) {
            return 0;
        }

        return count.intValue();
    }
}
