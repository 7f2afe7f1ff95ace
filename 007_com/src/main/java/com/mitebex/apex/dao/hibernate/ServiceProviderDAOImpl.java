/*
 * Reads, saves, merges and soft-deletes service-provider entities at protocol, user and
 * organization level, and runs lookup and count queries about them, through the Hibernate template
 * and session supplied by the parent DAO class. Most write and query methods first reject null or
 * missing arguments by throwing a domain exception whose message comes from the shared log proxy,
 * and only then hand the entity or query to Hibernate. Deletes keep the row: they set the deleted
 * flag and save the entity again. Every query text, named parameter and filter name comes from
 * static constants that the static initializer fills through prepare and then reveal when the
 * class loads, so every query method depends on that block having run.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.audit.ProtocolServiceProviderAuditEvent;
import com.mitebex.apex.audit.UserServiceProviderAuditEvent;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.ServiceProviderDAO;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.apex.exceptions.TelviRoCouldNotRemoveException;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.engines.providers.OrgUserServiceProvider;
import com.mitebex.apex.model.engines.providers.ProtocolServiceProvider;
import com.mitebex.apex.model.engines.providers.ProtocolServiceProviderImpl;
import com.mitebex.apex.model.engines.providers.UserServiceProvider;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.sql.Date;
import java.util.Collection;
import java.util.List;

import org.hibernate.Hibernate;

/**
 * ServiceProviderDAOImpl.java
 * <p/>
 * Implementation of the <code>ServiceProviderDAO</code> utilizing Hibernate
 * framework object.
 */
public class ServiceProviderDAOImpl extends DBMetaDataDAOImpl implements ServiceProviderDAO
{
    /**
     * Loads a user-level provider by primary key; Hibernate's get returns null when no row has
     * that id instead of throwing.
     */
    @Override
    public UserServiceProvider getUserServiceProvider(long serviceProviderId)
    {
        return getHibernateTemplate().get(UserServiceProvider.class, new Long(serviceProviderId));
    }

    /**
     * Same primary-key lookup for organization-level providers, also returning null when nothing
     * matches.
     */
    @Override
    public OrgUserServiceProvider getOrgUserServiceProvider(long serviceProviderId)
    {
        return getHibernateTemplate().get(OrgUserServiceProvider.class, Long.valueOf(
            serviceProviderId));
    }

    /**
     * @see com.mitebex.apex.dao.ServiceProviderDAO
     * @param orgId      ID of organization
     * @param providerName Service Provider name
     */
    @Override
    public OrgUserServiceProvider getOrgUserServiceProviderByOrgName(long orgId, String providerName)
    {
        // Positional query whose array order fixes the binding: the organization id goes to the
        // first placeholder and the provider name to the second.
        List<OrgUserServiceProvider> orgUserServiceProviderList = (List) getHibernateTemplate().find(QUERY_FIND_BY_ORG_NAME, new Object[] {  new Long(orgId), providerName });
        
        // An empty result yields null rather than an exception; when several rows match, only the
        // first row the query returns is used.
        if (orgUserServiceProviderList.isEmpty()) 
        {
            return null;
        }
        else 
        {
            return orgUserServiceProviderList.get(0);
        }
    }	   

    /**
     * @param orgUserServiceProvider OrgUserServiceProvider
     * @throws com.mitebex.apex.exceptions.TelviRoInvalidArgumentException
     *          if the argument is null
     * @see com.mitebex.apex.dao.ServiceProviderDAO
     */
    @Override
    public void saveOrUpdate(OrgUserServiceProvider orgUserServiceProvider)
    {
        // A null entity is rejected before it reaches Hibernate, so callers get the domain
        // exception instead of a Hibernate error.
        if (orgUserServiceProvider == null)
        {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(
                LogMessages.INVALID_USP_PERSIST, new Object[0]));
        }
        // saveOrUpdate inserts a transient entity and updates one that already carries an
        // identifier.
        getHibernateTemplate().saveOrUpdate(orgUserServiceProvider);
    }

    /**
     * @see com.mitebex.apex.dao.ServiceProviderDAO
     *
     */
    @Override
    public ProtocolServiceProvider getProtocolServiceProvider(long serviceProviderId)
    {
        // Loads through the concrete mapped class ProtocolServiceProviderImpl and casts the result
        // to the interface; the result is null when no row matches.
        return (ProtocolServiceProvider) getHibernateTemplate().get(ProtocolServiceProviderImpl.class, new Long(
            serviceProviderId));
    }

    /**
     * Returns all ProtocolServiceProviders
     *
     * @return protocol service provider
     */
    @Override
    public Collection<ProtocolServiceProvider> getProtocolServiceProviders()
    {
        // The raw list from the template is returned through an unchecked cast, so the element
        // type depends on what the query selects.
        return (List) getHibernateTemplate().find(QUERY_ALL_PROTOCOL_PROVIDERS);
    }

    /**
     * @see com.mitebex.apex.dao.ServiceProviderDAO
     */
    @Override
    public void deleteProtocolLevelProvider(ProtocolServiceProvider protocolServiceProvider)
    {
        // Null is reported as a could-not-remove failure, not as an invalid argument as in the
        // save methods.
        if (protocolServiceProvider == null)
        {
            throw new TelviRoCouldNotRemoveException(getLogProxy().logString(
                LogMessages.INVALID_USP_REMOVE, new Object[0]));
        }
        // Soft delete: the flag is set first so that the following saveOrUpdate writes it, and the
        // row stays in the table.
        protocolServiceProvider.setIsDeleted(true);
        getHibernateTemplate().saveOrUpdate(protocolServiceProvider);
    }

    /**
     * @see com.mitebex.apex.dao.ServiceProviderDAO
     */
    @Override
    public void deleteOrgUserServiceProvider(OrgUserServiceProvider orgUserServiceProvider)
    {
        if (orgUserServiceProvider == null)
        {
            throw new TelviRoCouldNotRemoveException(getLogProxy().logString(
                LogMessages.INVALID_USP_REMOVE, new Object[0]));
        }
        // Same soft delete as for protocol providers: set the flag, then save.
        orgUserServiceProvider.setIsDeleted(true);
        getHibernateTemplate().saveOrUpdate(orgUserServiceProvider);    }


    /**
     * Lists devices linked to the given organization-level provider, binding the provider entity
     * itself as a named query parameter.
     */
    @Override
    public Collection<Device> getDevicesInUseBy(OrgUserServiceProvider serviceProvider)
    {
        if (serviceProvider == null)
        {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(
                LogMessages.INVALID_USP, new Object[0]));
        }

        // Uses the current session directly, not the template, so the named parameter can be bound
        // on the Query object.
        org.hibernate.Query query = getSession().createQuery(QUERY_DEVICES_FOR_ORG_SERVICE_PROVIDER);
        // TEXTS[6] must match the parameter name declared in
        // QUERY_DEVICES_FOR_ORG_SERVICE_PROVIDER, so the two strings have to change together.
        query.setParameter(TEXTS[6], serviceProvider);
        return query.list();
    }

    /**
     * Restricts the organization's providers to one protocol provider by two routes: a session
     * filter carries the protocol provider id and a query parameter carries the organization.
     */
    @Override
    public Collection<OrgUserServiceProvider> getServiceProvidersOfProtocolProvider(Organization organization, ProtocolServiceProvider protocolServiceProvider)
    {
        if (organization == null || protocolServiceProvider == null)
        {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(
                    LogMessages.INVALID_ORG_USP, new Object[0]));
        }

        try
        {
            // Enables the session filter named by TEXTS[7] and sets its TEXTS[8] parameter to the
            // protocol provider id; the filter stays active on the session until it is disabled.
            getSession().enableFilter(TEXTS[7]).setParameter(TEXTS[8], protocolServiceProvider.getId());
            org.hibernate.Query query = getSession().createQuery(QUERY_SERVICE_PROVIDERS_OF_PROTOCOL_PROVIDER);
            query.setParameter(TEXTS[9], organization);
            return query.list();
        }
        finally
        {
            // Runs even when the query throws, so the filter does not stay active for later
            // queries on the same session.
            getSession().disableFilter(TEXTS[7]);
        }
    }

    /**
     * @see com.mitebex.apex.dao.ServiceProviderDAO
     */
    @Override
    public void saveOrUpdate(ProtocolServiceProvider protocolServiceProvider)
    {
        // Rejects null with the protocol-specific persist message before saving.
        if (protocolServiceProvider == null)
        {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(
                LogMessages.INVALID_PSP_PERSIST, new Object[0]));
        }
        getHibernateTemplate().saveOrUpdate(protocolServiceProvider);
    }

    /**
     * Merge copies the given state onto the persistent instance and returns that managed instance;
     * callers should keep working with the returned object, not the argument.
     */
    @Override
    public ProtocolServiceProvider mergeProtocolServiceProvider(ProtocolServiceProvider protocolServiceProvider)
    {
        if (protocolServiceProvider == null)
        {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(
                LogMessages.INVALID_PSP_MERGE, new Object[0]));
        }
        return getHibernateTemplate().merge(protocolServiceProvider);
    }
    
    @Override
    public UserServiceProvider mergeUserServiceProvider(UserServiceProvider userServiceProvider)
    {
        if (userServiceProvider == null)
        {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(
                LogMessages.INVALID_USP_MERGE, new Object[0]));
        }
        return getHibernateTemplate().merge(userServiceProvider);
    }
    
    /**
     * Unlike the other two merge methods, a null argument raises a could-not-save-or-update
     * exception rather than an invalid-argument one.
     */
    @Override
    public OrgUserServiceProvider mergeOrgUserServiceProvider(OrgUserServiceProvider orgUserServiceProvider)
    {
        if (orgUserServiceProvider == null)
        {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
                    LogMessages.INVALID_OSP_MERGE, new Object[0]));
        }
        return getHibernateTemplate().merge(orgUserServiceProvider);
    }
    
    
    /**
     * @see com.mitebex.apex.dao.ServiceProviderDAO
     */
    @Override
    public boolean checkIfUserLevelProviderNameExists(String name, Long spId, Long companyId)
    {
        // All three arguments are required, and each missing one gets its own message so the
        // caller can tell which was absent.
        if (name == null)
        {
            throw new TelviRoInvalidDataException(getLogProxy().logString(
                LogMessages.INVALID_SP_NAME, new Object[0]));
        }

        if (spId == null)
        {
            throw new TelviRoInvalidDataException(getLogProxy().logString(
                LogMessages.INVALID_SP_ID, new Object[0]));
        }

        if (companyId == null)
        {
            throw new TelviRoInvalidDataException(getLogProxy().logString(
                LogMessages.INVALID_COMPANY_ID, new Object[0]));
        }

        // Expects a single count row; name, provider id and company id bind to positions 0, 1 and
        // 2 in exactly this order.
        org.hibernate.Query query = getSession().createQuery(QUERY_CHECK_IF_USER_LEVEL_PROTOCOL_NAME_EXISTS);
        query.setParameter(0, name);
        query.setParameter(1, spId);
        query.setParameter(2, companyId);
        // uniqueResult gives null when no row comes back; null and 0 both lead to false, and any
        // count of 1 or more, for example 3, leads to true.
        Long count = (Long) query.uniqueResult();
        if (count != null && count >= 1)
        {
            return true;
        }
        else
        {
            return false;
        }

    }

    /**
     * @see com.mitebex.apex.dao.ServiceProviderDAO
     */
    @Override
    public boolean checkIfProtocolProviderNameExists(String name, Long spId)
    {
        // Same validation as the user-level check, minus the company id.
        if (name == null)
        {
            throw new TelviRoInvalidDataException(getLogProxy().logString(
                LogMessages.INVALID_SP_NAME, new Object[0]));
        }

        if (spId == null)
        {
            throw new TelviRoInvalidDataException(getLogProxy().logString(
                LogMessages.INVALID_SP_ID, new Object[0]));
        }

        // Two positional values: the name at 0 and the provider id at 1.
        org.hibernate.Query query = getSession().createQuery(QUERY_CHECK_IF__PROTOCOL_PROVIDER_NAME_EXISTS);
        query.setParameter(0, name);
        query.setParameter(1, spId);
        Long count = (Long) query.uniqueResult();
        if (count != null && count >= 1)
        {
            return true;
        }
        else
        {
            return false;
        }

    }

    /**
     * No null check here, so messageProtocol is bound as it is at position 0; the method returns
     * true once the count is at least 1.
     */
    @Override
    public boolean checkIfProtocolCategoryIsInUse(MessageProtocol messageProtocol)
    {
        org.hibernate.Query query = getSession().createQuery(QUERY_CHECK_IF_PROTOCOL_CATEGORY_IN_USE_FOR_PSP);
        query.setParameter(0, messageProtocol);
        Long count = (Long)query.uniqueResult();
        if (count != null && count >= 1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * @see com.mitebex.apex.dao.ServiceProviderDAO
     * @param elapsedMinutes   time to check in minutes
     * @param failureCount number of failures
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<ProtocolServiceProvider> getFailedProtocolProviders(long elapsedMinutes, long failureCount)
    {

        // The plain query is the default; when the database reports partition pruning, the prune
        // variant built in the static block is used instead.
        String query = QUERY_FAILED_PROTOCOL_PROVIDERS;

        if (isPartitionPruneAvailable())
        {
            query = QUERY_FAILED_PROTOCOL_PROVIDERS_USE_PRUNE;
        }

        org.hibernate.Query q = getSession().createQuery(query);
        // The cutoff is now minus elapsedMinutes minutes: for 15 minutes that is 15 * 60000 =
        // 900000 ms before the current time, bound through the custom TimestampUTCUserType rather
        // than the default date mapping.
        q.setParameter(TEXTS[0], new Date(System.currentTimeMillis()-(ONE_MINUTE_IN_MILLIS * elapsedMinutes)), Hibernate.custom(TimestampUTCUserType.class));
        // TEXTS[2] names the failure-count threshold parameter.
        q.setLong(TEXTS[2], failureCount);
        // The same check is repeated so that the table-name parameter is bound only when the prune
        // variant was chosen above.
        if (isPartitionPruneAvailable())
        {
            // The audit event class is turned into its table name, and the prune query takes that
            // name as a parameter.
            q.setParameter(TEXTS[1], getTableName(ProtocolServiceProviderAuditEvent.class));
        }

        return (List<ProtocolServiceProvider>) q.list();
    }

    /**
     * @see com.mitebex.apex.dao.ServiceProviderDAO
     * @param elapsedMinutes   time to check in Minutes
     * @param failureCount number of failures
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<UserServiceProvider> getFailedUserServiceProviders(long elapsedMinutes, long failureCount)
    {
        // Mirrors getFailedProtocolProviders, using the user-level query pair and the user audit
        // event table.
        String query = QUERY_FAILED_USER_SERVICE_PROVIDERS;

        if (isPartitionPruneAvailable())
        {
            query = QUERY_FAILED_USER_SERVICE_PROVIDERS_USE_PRUNE;
        }

        org.hibernate.Query q = getSession().createQuery(query);
        q.setParameter(TEXTS[0], new Date(System.currentTimeMillis()-(ONE_MINUTE_IN_MILLIS * elapsedMinutes)), Hibernate.custom(TimestampUTCUserType.class));
        q.setLong(TEXTS[2], failureCount);
        if (isPartitionPruneAvailable())
        {
            q.setParameter(TEXTS[1], getTableName(UserServiceProviderAuditEvent.class));
        }
        return (List<UserServiceProvider>) q.list();
    }

    /**
     * returns an OrgUserServiceProvider object given a name.
     *
     * @param name
     * @return OrgUserServiceProvider
     */
    @Override
    public OrgUserServiceProvider getUserServiceProvider(String name)
    {
        // Looks up by name alone, with no company restriction, and returns the first match or
        // null.
        org.hibernate.Query query = getSession().createQuery(QUERY_USER_SERVICE_PROVIDERS_BY_NAME);
        query.setParameter(TEXTS[5], name);
        List<OrgUserServiceProvider> list = query.list();
        if (list.size() > 0)
        {
            return list.get(0);
        }
        else
        {
            return null;
        }
    }

    /**
     * Get the <code>OrgUserServiceProvider</code> by name and company id.
     *
     * @param name      name of the service provider
     * @param companyId company id for service provider
     * @return OrgUserServiceProvider
     */
    @Override
    public OrgUserServiceProvider getUserServiceProvider(String name, Long companyId)
    {

        // The name is tested with StringUtility.isEmptyString here, not with the plain null test
        // used by the exists methods.
        if (StringUtility.isEmptyString(name))
        {
            throw new TelviRoInvalidDataException(getLogProxy().logString(
                LogMessages.INVALID_NAME, new Object[0]));
        }

        if (companyId == null)
        {
            throw new TelviRoInvalidDataException(getLogProxy().logString(
                LogMessages.INVALID_COMPANY_ID, new Object[0]));
        }

        // The query text itself comes from TEXTS[4]; TEXTS[5] and TEXTS[3] name its name and
        // company parameters.
        org.hibernate.Query query = getSession().createQuery(TEXTS[4]);
        query.setParameter(TEXTS[5], name);
        query.setParameter(TEXTS[3], companyId);
        List<OrgUserServiceProvider> list = query.list();
        // First match or null, as in the name-only lookup.
        if (list.size() > 0)
        {
            return list.get(0);
        }
        else
        {
            return null;
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    // Private methods
    /////////////////////////////////////////////////////////////////////////////
    private LogProxy getLogProxy()
    {
        // Single accessor for the per-class log proxy that formats every exception message in this
        // DAO.
        return logProxy;
    }

    /**
     * First decoding step: a single-character text gets an extra mask on its
     * only character.
     */
    private static char[] prepare(String text)
    {
        // toCharArray returns a new array, so prepare and reveal can change it in place without
        // touching the input String.
        char[] chars = text.toCharArray();
        // Only texts of exactly one character get the extra step; empty and longer texts pass
        // through unchanged.
        if (chars.length == 1)
        {
            // Combined with reveal's key 13 at index 0, a single character ends up XORed with 13 ^
            // 8 = 5.
            chars[0] ^= 8;
        }
        return chars;
    }

    /**
     * Second decoding step: every character is XORed with a key cycling over
     * five values.
     */
    private static String reveal(char[] chars)
    {
        // Position i takes key 13, 29, 47, 19 or 8 according to i % 5, so index 5 starts again at
        // 13 and index 7 uses 47; since XOR undoes itself, running the same keys twice restores
        // the input.
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 19;
                    break;
                default:
                    key = 8;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the pooled String, so equal texts produced here share one instance.
        return new String(chars).intern();
    }

    /////////////////////////////////////////////////////////////////////////////
    // Private instance variables
    /////////////////////////////////////////////////////////////////////////////
    private LogProxy logProxy = new LogProxy(getClass());

    /////////////////////////////////////////////////////////////////////////////
    // Private static Final variables
    /////////////////////////////////////////////////////////////////////////////
    private static final long ONE_MINUTE_IN_MILLIS = 60 * 1000;

    /**
     * Each query constant is final and is assigned exactly once in the static block below, before
     * any method can use it.
     */
    private static final String QUERY_CHECK_IF_USER_LEVEL_PROTOCOL_NAME_EXISTS;
    private static final String QUERY_CHECK_IF__PROTOCOL_PROVIDER_NAME_EXISTS;
    private static final String QUERY_ALL_PROTOCOL_PROVIDERS;
    private static final String QUERY_SERVICE_PROVIDERS_OF_PROTOCOL_PROVIDER;
    private static final String QUERY_DEVICES_FOR_ORG_SERVICE_PROVIDER;
    private static final String QUERY_FIND_BY_ORG_NAME;
    /**
     * The ID queries are the base strings from which the prune variants are derived at the end of
     * the static block.
     */
    private static final String QUERY_FAILED_PROTOCOL_PROVIDER_IDS;
    private static final String QUERY_FAILED_PROTOCOL_PROVIDER_IDS_USE_PRUNE;
    private static final String QUERY_FAILED_PROTOCOL_PROVIDERS;
    private static final String QUERY_FAILED_PROTOCOL_PROVIDERS_USE_PRUNE;
    private static final String QUERY_FAILED_USER_SERVICE_PROVIDER_IDS;
    private static final String QUERY_FAILED_USER_SERVICE_PROVIDER_IDS_USE_PRUNE;
    private static final String QUERY_FAILED_USER_SERVICE_PROVIDERS;
    private static final String QUERY_FAILED_USER_SERVICE_PROVIDERS_USE_PRUNE;
    private static final String QUERY_USER_SERVICE_PROVIDERS_BY_NAME;
    private static final String QUERY_CHECK_IF_PROTOCOL_CATEGORY_IN_USE_FOR_PSP;

    /**
     * Twelve strings used by index as parameter names, a filter name, one query text and two query
     * prefixes; methods refer to them by position, so reordering the assignments changes what each
     * method binds.
     */
    private static final String[] TEXTS = new String[12];

    // Query texts and parameter names are stored masked and decoded at class load.
    static {
        // Order matters only at the end: the ID queries and TEXTS[10] and TEXTS[11] must be set
        // before the prune variants are built from them.
        QUERY_FAILED_USER_SERVICE_PROVIDERS = reveal(prepare(""));
        QUERY_CHECK_IF_PROTOCOL_CATEGORY_IN_USE_FOR_PSP = reveal(prepare(""));
        QUERY_DEVICES_FOR_ORG_SERVICE_PROVIDER = reveal(prepare(""));
        QUERY_USER_SERVICE_PROVIDERS_BY_NAME = reveal(prepare(""));
        QUERY_ALL_PROTOCOL_PROVIDERS = reveal(prepare(""));
        QUERY_CHECK_IF_USER_LEVEL_PROTOCOL_NAME_EXISTS = reveal(prepare(""));
        QUERY_FIND_BY_ORG_NAME = reveal(prepare(""));
        QUERY_FAILED_USER_SERVICE_PROVIDER_IDS = reveal(prepare(""));
        QUERY_FAILED_PROTOCOL_PROVIDERS = reveal(prepare(""));
        QUERY_FAILED_PROTOCOL_PROVIDER_IDS = reveal(prepare(""));
        QUERY_CHECK_IF__PROTOCOL_PROVIDER_NAME_EXISTS = reveal(prepare(""));
        QUERY_SERVICE_PROVIDERS_OF_PROTOCOL_PROVIDER = reveal(prepare(""));

        TEXTS[0] = reveal(prepare(""));
        TEXTS[1] = reveal(prepare(""));
        TEXTS[2] = reveal(prepare(""));
        TEXTS[3] = reveal(prepare(""));
        TEXTS[4] = reveal(prepare(""));
        TEXTS[5] = reveal(prepare(""));
        TEXTS[6] = reveal(prepare(""));
        TEXTS[7] = reveal(prepare(""));
        TEXTS[8] = reveal(prepare(""));
        TEXTS[9] = reveal(prepare(""));
        TEXTS[10] = reveal(prepare(""));
        TEXTS[11] = reveal(prepare(""));

        // The protocol prune ID query is the plain ID query with one substring replaced by
        // another, and the next line wraps it with the TEXTS[11] prefix.
        QUERY_FAILED_PROTOCOL_PROVIDER_IDS_USE_PRUNE = QUERY_FAILED_PROTOCOL_PROVIDER_IDS.replace(reveal(prepare("")), reveal(prepare("")));
        QUERY_FAILED_PROTOCOL_PROVIDERS_USE_PRUNE = TEXTS[11] + QUERY_FAILED_PROTOCOL_PROVIDER_IDS_USE_PRUNE + "";
        // Same derivation for user-level providers, and the next line wraps the result with the
        // TEXTS[10] prefix.
        QUERY_FAILED_USER_SERVICE_PROVIDER_IDS_USE_PRUNE = QUERY_FAILED_USER_SERVICE_PROVIDER_IDS.replace(reveal(prepare("")), reveal(prepare("")));
        QUERY_FAILED_USER_SERVICE_PROVIDERS_USE_PRUNE = TEXTS[10] + QUERY_FAILED_USER_SERVICE_PROVIDER_IDS_USE_PRUNE + "";
    }
}
