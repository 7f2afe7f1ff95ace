/*
 * Hibernate data access for protocol-level, user-level and organization-level service providers.
 * It loads them by key or name, saves and merges them, marks them deleted, checks names and
 * categories for use, and finds providers that failed recently. Every query text and parameter
 * name is a static string built at class initialization by passing a stored literal through the
 * two unmask overloads. Methods use these strings by constant or by index into queryStrings. Reads
 * by key go through the Spring HibernateTemplate, and parameterized queries are built on the
 * current session; the failure queries switch to a partition-pruned variant when the inherited
 * metadata reports it available.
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
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.engines.providers.OrgUserServiceProvider;
import com.mitebex.apex.model.engines.providers.ProtocolServiceProvider;
import com.mitebex.apex.model.engines.providers.ProtocolServiceProviderImpl;
import com.mitebex.apex.model.engines.providers.UserServiceProvider;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.sql.Date;
import java.util.Collection;
import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * getSession, getHibernateTemplate, isPartitionPruneAvailable and getTableName are not declared
 * here, so they come from DBMetaDataDAOImpl or its ancestors.
 */
public class ServiceProviderDAOImpl extends DBMetaDataDAOImpl implements ServiceProviderDAO
    {
    /**
     * Per-instance logger created from the runtime class, so a subclass logs under its own name;
     * every argument check formats its message through it before throwing.
     */
    private LogProxy logProxy = new LogProxy(this.getClass());
    /**
     * 60 seconds times 1000 milliseconds; multiplied by a minute count to turn a look-back window
     * into milliseconds.
     */
    private static final long ONE_MINUTE_IN_MILLIS = 60000;

    /**
     * Filter name that getServiceProvidersOfProtocolProvider both enables and disables, so the two
     * calls always refer to the same filter.
     */
    private static final String INTERNAL_PROTOCOL_PROVIDER_FILTER = unmask(unmask(""));

    /**
     * In unmask(unmask(x)) the inner call resolves to the String overload and returns a char
     * array, and the outer call resolves to the char-array overload and returns the String.
     */
    private static final String QUERY_CHECK_IF_USER_LEVEL_PROTOCOL_NAME_EXISTS           = unmask(unmask(""));
    private static final String QUERY_CHECK_IF__PROTOCOL_PROVIDER_NAME_EXISTS           = unmask(unmask(""));
    private static final String QUERY_CHECK_IF_PROTOCOL_PROVIDER_EXISTS                  = unmask(unmask(""));
    private static final String QUERY_ALL_PROTOCOL_PROVIDERS                             = unmask(unmask(""));
    /**
     * The fully qualified name of OrgUserServiceProvider is appended at class load, so moving or
     * renaming that class changes this query text.
     */
    private static final String QUERY_ANY_SERVICE_PROVIDERS_OF_PROTOCOL_PROVIDER         = unmask(unmask("")) + OrgUserServiceProvider.class.getName();

    private static final String QUERY_COUNT_PROTOCOL_PROVIDER_IN_USE                     = unmask(unmask(""));

    private static final String QUERY_DEVICES_FOR_ORG_SERVICE_PROVIDER                       = unmask(unmask(""));

    private static final String QUERY_FIND_BY_ORG_NAME                                       = unmask(unmask(""));
    private static final String QUERY_FIND_BY_ORG_NAME_DEVICE_TYPE                           = unmask(unmask(""));

    private static final String QUERY_FAILED_PROTOCOL_PROVIDER_IDS                           = unmask(unmask(""));
    /**
     * Built with String.replace from the plain ids query. It must stay declared after that
     * constant, because static fields are initialized in textual order.
     */
    private static final String QUERY_FAILED_PROTOCOL_PROVIDER_IDS_USE_PRUNE                = QUERY_FAILED_PROTOCOL_PROVIDER_IDS.replace(unmask(unmask("")), unmask(unmask("")));
    private static final String QUERY_FAILED_PROTOCOL_PROVIDERS                              = unmask(unmask(""));

    /**
     * Embeds the pruned id query between a leading literal and a trailing one, so the full failure
     * query carries the id subquery inside it.
     */
    private static final String QUERY_FAILED_PROTOCOL_PROVIDERS_USE_PRUNE                    = unmask(unmask("")) + QUERY_FAILED_PROTOCOL_PROVIDER_IDS_USE_PRUNE + "";

    private static final String QUERY_FAILED_USER_SERVICE_PROVIDER_IDS                       = unmask(unmask(""));
    /**
     * Same derivation as the protocol-level pruned ids query, applied to the user-level ids query
     * declared just above.
     */
    private static final String QUERY_FAILED_USER_SERVICE_PROVIDER_IDS_USE_PRUNE            = QUERY_FAILED_USER_SERVICE_PROVIDER_IDS.replace(unmask(unmask("")), unmask(unmask("")));
    private static final String QUERY_FAILED_USER_SERVICE_PROVIDERS                          = unmask(unmask(""));

    private static final String QUERY_FAILED_USER_SERVICE_PROVIDERS_USE_PRUNE                = unmask(unmask("")) + QUERY_FAILED_USER_SERVICE_PROVIDER_IDS_USE_PRUNE + "";

    private static final String QUERY_USER_SERVICE_PROVIDERS_BY_NAME                        = unmask(unmask(""));

    private static final String QUERY_CHECK_IF_PROTOCOL_CATEGORY_IN_USE_FOR_PSP             = unmask(unmask(""));

    // Parameter names and further queries, looked up by index
    private static final String[] queryStrings =
        { unmask(unmask("")), unmask(unmask("")), unmask(unmask("")), unmask(unmask("")), unmask(unmask("")), unmask(unmask("")),
          unmask(unmask("")), unmask(unmask("")), unmask(unmask("")), unmask(unmask("")), unmask(unmask("")) };

    /*
     * @param spLevelId Primary key of the UserServiceProvider
     */
    @Override
    public UserServiceProvider getUserServiceProvider(long spLevelId)
        {
        return (UserServiceProvider) getHibernateTemplate().get(UserServiceProvider.class, new Long(spLevelId));
        }
    
    /*
     * @param spLevelId Primary key of the OrgUserServiceProvider
     */
    @Override
    public OrgUserServiceProvider getOrgUserServiceProvider(long spLevelId)
        {
        return (OrgUserServiceProvider) getHibernateTemplate().get(OrgUserServiceProvider.class, spLevelId);
        }

    @Override
    public OrgUserServiceProvider getOrgUserServiceProviderByOrgName(long orgId, String name)
        {
        // Positional values are bound in order, organization id first and then name; only the
        // first row is returned, and an empty result gives null.
        List orgUserServiceProviders = getHibernateTemplate().find(QUERY_FIND_BY_ORG_NAME, new Object[] { new Long(orgId), name });
        if (orgUserServiceProviders.isEmpty())
            {
            return null;
            }
        return (OrgUserServiceProvider) orgUserServiceProviders.get(0);
        }
    @Override
    public List<OrgUserServiceProvider> getOrgUserServiceProviderByOrgNameDeviceType(String name, DeviceType deviceType)
        {
        Query query = getSession().createQuery(QUERY_FIND_BY_ORG_NAME_DEVICE_TYPE);
        // The name is upper-cased before binding and the device type is bound as its toString
        // text; a null name or device type throws NullPointerException before any query runs.
        query.setParameter(queryStrings[1], name.toUpperCase());
        query.setParameter(queryStrings[2], deviceType.toString());
              List<OrgUserServiceProvider> osps = query.list();
        return osps;
        }

    /*
     * @param OrgUserServiceProvider the OrgUserServiceProvider to be persisted in the database
     */
    @Override
    public void saveOrUpdate(OrgUserServiceProvider newOrgUserServiceProvider)
        {
        if (newOrgUserServiceProvider == null)
            {
            // A null provider is rejected with a logged message before the template is touched.
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_USP_PERSIST));
            }
        getHibernateTemplate().saveOrUpdate(newOrgUserServiceProvider);
        }

    @Override
    public ProtocolServiceProvider getProtocolServiceProvider(long spLevelId)
        {
        // Loads by the mapped implementation class ProtocolServiceProviderImpl and returns it
        // through the interface; yields null when no row has the key.
        return (ProtocolServiceProvider) getHibernateTemplate().get(ProtocolServiceProviderImpl.class, new Long(spLevelId));
        }

    // Without the Apple Push license a separate query is run with APPLEPUSH as its parameter.
    @SuppressWarnings("unchecked")
    @Override
    public Collection<ProtocolServiceProvider> getProtocolServiceProviders(Collection<LicensedComponent> licensedComponents)
        {
        Collection<ProtocolServiceProvider> providers;
        if (!licensedComponents.contains(LicensedComponent.HAS_APPLE_PUSH))
            {
            // queryStrings[7] is itself query text, with APPLEPUSH as its single positional value;
            // the raw result list is returned under an unchecked cast.
            providers = getHibernateTemplate().find(queryStrings[7], MessageProtocol.APPLEPUSH);
            }
        else
            {
            providers = getHibernateTemplate().find(QUERY_ALL_PROTOCOL_PROVIDERS);
            }
        return providers;
        }
    @Override
    public void deleteProtocolLevelProvider(ProtocolServiceProvider pSP)
        {
        if (pSP == null)
            {
            throw new TelviRoCouldNotRemoveException(getLogProxy().logString(LogMessages.INVALID_USP_REMOVE));
            }
        // Soft delete: the flag is set and the entity saved, so the row stays in the table.
        pSP.setIsDeleted(true);
        getHibernateTemplate().saveOrUpdate(pSP);
        }

    @Override
    public void deleteOrgUserServiceProvider(OrgUserServiceProvider uSP)
        {
        if (uSP == null)
            {
            throw new TelviRoCouldNotRemoveException(getLogProxy().logString(LogMessages.INVALID_USP_REMOVE));
            }
        uSP.setIsDeleted(true);
        getHibernateTemplate().saveOrUpdate(uSP);
        }

    /*
     * Return a collection of the devices being used for the given OrgUserServiceProvider.
     */
    @Override
    public Collection<Device> getDevicesInUseBy(OrgUserServiceProvider orgServiceProvider)
        {
        if (orgServiceProvider == null)
            {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_USP));
            }
        Query query = getSession().createQuery(QUERY_DEVICES_FOR_ORG_SERVICE_PROVIDER);
        // The entity itself, not its id, is bound as the named parameter.
        query.setParameter(queryStrings[6], orgServiceProvider);
        return query.list();
        }

    /*
     * Return a collection of the OrgServiceProviders associated with the given ProtocolServiceProvider.
     */
    @Override
    public Collection<OrgUserServiceProvider> getServiceProvidersOfProtocolProvider(ProtocolServiceProvider pSP)
        {
        if (pSP == null)
            {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_ORG_USP));
            }
        try
            {
            // Restrict the query to the given protocol provider through the session filter
            getSession().enableFilter(INTERNAL_PROTOCOL_PROVIDER_FILTER).setParameter(queryStrings[0], pSP.getId());
            return getSession().createQuery(QUERY_ANY_SERVICE_PROVIDERS_OF_PROTOCOL_PROVIDER).list();
            }
        finally
            {
            // Disabling in finally switches the filter off even when the query throws, so later
            // queries on the session are not left restricted to this provider.
            getSession().disableFilter(INTERNAL_PROTOCOL_PROVIDER_FILTER);
            }
        }

    @Override
    public boolean isProtocolProviderInUse(ProtocolServiceProvider pSP)
        {
        boolean isInUse = false;
        // Unlike the other methods, a null provider yields false rather than an exception.
        if (pSP != null)
            {
            // Native SQL, not HQL; the id is bound under the same parameter name the filter uses.
            Query query = getSession().createSQLQuery(QUERY_COUNT_PROTOCOL_PROVIDER_IN_USE);
            query.setParameter(queryStrings[0], Long.valueOf(pSP.getId()));
            Number countResult = (Number) query.uniqueResult();
            // Casting to Number accepts whatever numeric type the driver returns: a count of 0
            // gives false, 3 gives true, and null gives false.
            isInUse = countResult != null && countResult.longValue() > 0;
            }
        return isInUse;
        }

    @Override
    public void saveOrUpdate(ProtocolServiceProvider providerSP)
        {
        if (providerSP == null)
            {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_PSP_PERSIST));
            }
        getHibernateTemplate().saveOrUpdate(providerSP);
        }

    @Override
    public ProtocolServiceProvider mergeProtocolServiceProvider(ProtocolServiceProvider providerSP)
        {
        if (providerSP == null)
            {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_PSP_MERGE));
            }
        // merge copies the state onto a persistent instance and returns that instance; callers
        // must use the return value, because the argument does not become attached.
        return (ProtocolServiceProvider) getHibernateTemplate().merge(providerSP);
        }

    @Override
    public UserServiceProvider mergeUserServiceProvider(UserServiceProvider userServiceProvider)
        {
        if (userServiceProvider == null)
            {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_USP_MERGE));
            }
        return (UserServiceProvider) getHibernateTemplate().merge(userServiceProvider);
        }

    @Override
    public OrgUserServiceProvider mergeOrgUserServiceProvider(OrgUserServiceProvider orgUserServiceProvider)
        {
        if (orgUserServiceProvider == null)
            {
            // Null is reported as TelviRoCouldNotSaveOrUpdateException here, while the other merge
            // methods throw TelviRoInvalidArgumentException.
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_OSP_MERGE));
            }
        return (OrgUserServiceProvider) getHibernateTemplate().merge(orgUserServiceProvider);
        }

    /**
     * The check is performed at the user level OrgServiceProvider
     *
     * @param name
     *            Name entered by the user
     * @param id
     *            PK of the current OrgServiceProvider
     * @param companyId
     *            PK of the company to which the OrgServiceProvider belongs to
     * @return True if the name entered is already in use
     */
    @Override
    public boolean checkIfUserLevelProviderNameExists(String name, Long id, Long companyId)
        {
        // Arguments are checked in order name, id, companyId, so when several are null the name
        // error is the one thrown.
        if (name == null)
            {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_SP_NAME));
            }
        if (id == null)
            {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_SP_ID));
            }
        if (companyId == null)
            {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_COMPANY_ID));
            }
        boolean exists = false;
        Session session = getSession();
        Query q = session.createQuery(QUERY_CHECK_IF_USER_LEVEL_PROTOCOL_NAME_EXISTS);
        // Positional indexes 0, 1 and 2 must match the placeholder order in the query text: name,
        // current id, company id.
        q.setParameter(0, name);
        q.setParameter(1, id);
        q.setParameter(2, companyId);
        Long count = (Long) (q.uniqueResult());
        // Any count of one or more means the name is already taken; a null count is treated as no
        // match.
        if (count != null && count >= 1)
            {
            exists = true;
            }
        return exists;
        }

    /**
     * The check is performed at the global level for the PrototocolServiceProviderImpl
     *
     * @param name
     *            Name entered by the user
     * @param id
     *            PK of the current PrototocolServiceProviderImpl
     * @return True if the name entered is already in use
     */
    @Override
    public boolean checkIfProtocolProviderNameExists(String name, Long id)
        {
        if (name == null)
            {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_SP_NAME));
            }
        if (id == null)
            {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_SP_ID));
            }
        boolean exists = false;
        // Same pattern as the user-level check, with two positional values and no company scope.
        Query q = getSession().createQuery(QUERY_CHECK_IF__PROTOCOL_PROVIDER_NAME_EXISTS);
        q.setParameter(0, name);
        q.setParameter(1, id);
        Long count = (Long) (q.uniqueResult());
        if (count != null && count >= 1)
            {
            exists = true;
            }
        return exists;
        }

    /**
     * The check is performed at the protocol level.
     *
     * @param name
     *            Name entered by the user.
     * @param companyId
     *            PK of the organization to which the ProtocolServiceProvider belong to
     * @return True if the name entered is already in use
     */
    @Override
    public boolean checkIfDeviceServiceProviderExists(String name, Long companyId)
        {
        if (name == null)
            {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_SP_NAME));
            }
        if (companyId == null)
            {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_COMPANY_ID));
            }
        boolean exists = false;
        // Binds name at index 0 and company id at index 1; no id is passed, so no existing row is
        // excluded from the count.
        Query q = getSession().createQuery(QUERY_CHECK_IF_PROTOCOL_PROVIDER_EXISTS);
        q.setParameter(0, name);
        q.setParameter(1, companyId);
        Long count = (Long) (q.uniqueResult());
        if (count != null && count >= 1)
            {
            exists = true;
            }
        return exists;
        }

    @Override
    public boolean checkIfProtocolCategoryIsInUse(MessageProtocol category)
        {
        boolean exists = false;
        Query query = getSession().createQuery(QUERY_CHECK_IF_PROTOCOL_CATEGORY_IN_USE_FOR_PSP);
        // The category is not null-checked and is bound as the enum value itself.
        query.setParameter(0, category);
        Long count = (Long) query.uniqueResult();
        if (count != null && count >= 1)
            {
            exists = true;
            }
        return exists;
        }

    @Override
    public List<ProtocolServiceProvider> getFailedProtocolProviders(final long minutes, final long orgId)
        {
        String query = QUERY_FAILED_PROTOCOL_PROVIDERS;

        // The same availability check runs again below, and both must agree: the table-name
        // parameter is bound only when the pruned variant was chosen.
        if (isPartitionPruneAvailable())
            {
            query = QUERY_FAILED_PROTOCOL_PROVIDERS_USE_PRUNE;
            }

        Query q = getSession().createQuery(query);
        // Cutoff is now minus the window; for minutes = 15 it is 15 × 60000 = 900000 ms earlier.
        // It is bound through the custom TimestampUTCUserType.
        q.setParameter(queryStrings[5], new Date(System.currentTimeMillis() - (ONE_MINUTE_IN_MILLIS * minutes)), Hibernate.custom(TimestampUTCUserType.class));
        // The organization id is bound under the name held at queryStrings[3].
        q.setLong(queryStrings[3], orgId);

        if (isPartitionPruneAvailable())
            {
            // The audit table name is resolved from the ProtocolServiceProviderAuditEvent class,
            // not written into the query.
            q.setParameter(queryStrings[4], getTableName(ProtocolServiceProviderAuditEvent.class));
            }

        return q.list();
        }

    @Override
    public List<UserServiceProvider> getFailedUserServiceProviders(final long minutes, final long orgId)
        {
        String query = QUERY_FAILED_USER_SERVICE_PROVIDERS;

        // Mirrors getFailedProtocolProviders, with the user-level queries and the
        // UserServiceProviderAuditEvent table.
        if (isPartitionPruneAvailable())
            {
            query = QUERY_FAILED_USER_SERVICE_PROVIDERS_USE_PRUNE;
            }

        Query q = getSession().createQuery(query);
        // Same cutoff calculation as the protocol variant; for minutes = 0 the cutoff is the
        // current time.
        q.setParameter(queryStrings[5], new Date(System.currentTimeMillis() - (ONE_MINUTE_IN_MILLIS * minutes)), Hibernate.custom(TimestampUTCUserType.class));
        q.setLong(queryStrings[3], orgId);

        if (isPartitionPruneAvailable())
            {
            // Bound only for the pruned query, as in the protocol variant.
            q.setParameter(queryStrings[4], getTableName(UserServiceProviderAuditEvent.class));
            }

        return q.list();
        }

    @Override
    public OrgUserServiceProvider getUserServiceProvider(String name)
      {
      // No argument check here, so a null name goes straight to the query; the first match or null
      // is returned.
      Query query = getSession().createQuery(QUERY_USER_SERVICE_PROVIDERS_BY_NAME);
      query.setParameter(queryStrings[8], name);
      List result = query.list();
      if (result.size() > 0)
         {
         return (OrgUserServiceProvider) result.get(0);
         }
      return null;
      }

   @Override
   public OrgUserServiceProvider getUserServiceProvider(String name, Long organizationId)
      {
      // isEmptyString rejects the name before the organization id is checked.
      if (StringUtility.isEmptyString(name))
         {
         throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_NAME));
         }
      if (organizationId == null)
         {
         throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_COMPANY_ID));
         }
      // queryStrings[10] supplies the query text, and queryStrings[8] and [9] supply its name and
      // organization parameter names.
      Query query = getSession().createQuery(queryStrings[10]);
      query.setParameter(queryStrings[8], name);
      query.setParameter(queryStrings[9], organizationId);
      List result = query.list();
      if (result.size() > 0)
         {
         return (OrgUserServiceProvider) result.get(0);
         }
      return null;
      }

    /************************************************************************************************
     ************************************ Utility Methods *******************************************
     ************************************************************************************************/
    private LogProxy getLogProxy()
        {
        // Used by every argument check to format the logged message passed to the thrown
        // exception.
        return logProxy;
        }

    // First step of unmasking a stored literal: a single character is XORed with 0x7f.
    private static char[] unmask(String masked)
        {
        // toCharArray returns a new array, so the in-place edits below do not alter the input
        // string.
        char[] chars = masked.toCharArray();
        // Only a one-character input is flipped here; longer inputs pass through unchanged.
        if (chars.length == 1)
            {
            chars[0] ^= 0x7f;
            }
        return chars;
        }

    // Second step of unmasking: each character is XORed with a key cycling over five values.
    private static String unmask(char[] chars)
        {
        for (int i = 0; i < chars.length; i++)
            {
            int key;
            // The key depends on the position modulo 5: for example, index 7 gives 7 % 5 = 2, so
            // key 19, and index 9 gives 4, so key 127.
            switch (i % 5)
                {
                case 0:
                    key = 57;
                    break;
                case 1:
                    key = 60;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 15;
                    break;
                default:
                    key = 127;
                    break;
                }
            chars[i] = (char) (chars[i] ^ key);
            }
        // intern returns the canonical pooled instance, so equal results share one String object.
        return new String(chars).intern();
        }

    }
