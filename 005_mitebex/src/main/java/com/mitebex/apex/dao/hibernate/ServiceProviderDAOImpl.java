/*
 * Hibernate-backed data access for service providers. It covers three kinds of work: lookups by
 * id, name and organization; saves, merges and soft deletes; and queries that report which
 * providers have failed too often. Each query is an HQL string constant. The failed-provider
 * queries nest a subquery that groups audit events per provider id, and each has a partition-prune
 * variant chosen when the inherited isPartitionPruneAvailable check returns true. Simple loads and
 * writes go through getHibernateTemplate, while queries with bound parameters use getSession
 * directly. One lookup enables a session filter around its query and disables it again afterwards.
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
import org.hibernate.Query;

/**
 * Hibernate Specific Implementation for ServiceProviderDAO.
 *
 */
public class ServiceProviderDAOImpl extends DBMetaDataDAOImpl implements
    ServiceProviderDAO
{

    /** To Log the Messages */
    private LogProxy logProxy = new LogProxy(getClass());

    /** Constant for one minute in milliseconds. */
    private final static long ONE_MINUTE_IN_MILLIS = 60 * 1000;

    /** Query to check if service provider name is already used */
    private final static String QUERY_CHECK_IF_USER_LEVEL_PROTOCOL_NAME_EXISTS =
                  " select count(provider) "
                + " from com.mitebex.apex.model.engines.providers.OrgUserServiceProvider as provider"
                + " where lower(provider.name) = lower(?) "
                + " and provider.id != ? "
                + " and provider.organization.id = ? ";

    /** Query to check if service provider name is already used */
    private final static String QUERY_CHECK_IF__PROTOCOL_PROVIDER_NAME_EXISTS =
        " select count(provider) " +
        " from com.mitebex.apex.model.engines.providers.ProtocolServiceProvider as provider" +
        " where " +
        "lower(provider.name) = lower(?) " +
        " and provider.id != ? ";


    /**
     * Has no where clause. getProtocolServiceProviders runs it and returns the mapped
     * ProtocolServiceProviderImpl rows unchanged.
     */
    private final static String QUERY_ALL_PROTOCOL_PROVIDERS = "from com.mitebex.apex.model.engines.providers.ProtocolServiceProviderImpl";

    /**
     * Query parameter 1: Organization
     */
    private final static String QUERY_SERVICE_PROVIDERS_OF_PROTOCOL_PROVIDER =
        "from com.mitebex.apex.model.engines.providers.OrgUserServiceProvider ousp " +
        "where ousp.organization = :org ";

    /**
     * Named parameter serviceProvider is bound to the provider entity itself, so the match is on
     * the device's provider association rather than on an id value.
     */
    private final static String QUERY_DEVICES_FOR_ORG_SERVICE_PROVIDER =
        "from com.mitebex.apex.model.DeviceImpl dev " +
        "where dev.provider = :serviceProvider";


    /**Query parameter 1: Organization Id
     *              2:    Service Provider Name
     */
    private final static String QUERY_FIND_BY_ORG_NAME =
        " select ousp " +
        "   from com.mitebex.apex.model.engines.providers.OrgUserServiceProvider ousp " +
        "      ,com.mitebex.apex.model.location.Organization org " +
        " where ousp.organization = org " +
        "   and org.id = ? " +
        "   and ousp.name = ?";

    /** Queries to get failed protocol providers */
    private final static String QUERY_FAILED_PROTOCOL_PROVIDER_IDS =
        "select audit_event.protocolProviderId"
        + " from com.mitebex.apex.audit.ProtocolServiceProviderAuditEvent audit_event"
        + " where audit_event.timestamp > :period"
        + " group by audit_event.protocolProviderId"
        + " having count(audit_event.protocolProviderId) >= :failuresThreshold ";

    /**
     * Built by text replacement, so the search string must match the base query exactly; otherwise
     * replace returns the base query unchanged with no error. After replacement the clause reads
     * "where audit_event.timestamp > :period  and audit_event.id > part_prune.pk(:aeActivePrune)"
     * and is followed by the group by. The :aeActivePrune parameter therefore exists only in this
     * variant.
     */
    private final static String QUERY_FAILED_PROTOCOL_PROVIDER_IDS_USE_PRUNE = QUERY_FAILED_PROTOCOL_PROVIDER_IDS.replace(
                    "where audit_event.timestamp > :period", "where audit_event.timestamp > :period"
                    + " "
                    + " and audit_event.id > part_prune.pk(:aeActivePrune)");

    /**
     * Keeps protocol providers whose id appears in the subquery, meaning providers with at least
     * :failuresThreshold audit events newer than :period.
     */
    private final static String QUERY_FAILED_PROTOCOL_PROVIDERS =
        "from com.mitebex.apex.model.engines.providers.ProtocolServiceProviderImpl protocol_provider"
        + " where protocol_provider.id in (" + QUERY_FAILED_PROTOCOL_PROVIDER_IDS + ")";

    /**
     * Same outer query as the plain version, but it embeds the prune subquery, so callers must
     * also bind :aeActivePrune.
     */
    private final static String QUERY_FAILED_PROTOCOL_PROVIDERS_USE_PRUNE = "from com.mitebex.apex.model.engines.providers.ProtocolServiceProviderImpl protocol_provider"
        + " where protocol_provider.id in (" + QUERY_FAILED_PROTOCOL_PROVIDER_IDS_USE_PRUNE + ")";

    /** Queries to get failed user service providers */
    private final static String QUERY_FAILED_USER_SERVICE_PROVIDER_IDS =
        "select audit_event.userServiceProviderId"
        + " from com.mitebex.apex.audit.UserServiceProviderAuditEvent audit_event"
        + " where audit_event.timestamp > :period"
        + " group by audit_event.userServiceProviderId"
        + " having count(audit_event.userServiceProviderId) >= :failuresThreshold ";

    /**
     * The search text here omits the leading "where", unlike the protocol variant. It still has to
     * match the base string character for character.
     */
    private final static String QUERY_FAILED_USER_SERVICE_PROVIDER_IDS_USE_PRUNE = QUERY_FAILED_USER_SERVICE_PROVIDER_IDS.replace(
                    "audit_event.timestamp > :period", "audit_event.timestamp > :period and audit_event.id > part_prune.pk(:aeActivePrune)");

    /**
     * Keeps organization-level user service providers whose id has at least :failuresThreshold
     * audit events after :period.
     */
    private final static String QUERY_FAILED_USER_SERVICE_PROVIDERS =
        "from com.mitebex.apex.model.engines.providers.OrgUserServiceProvider user_service_provider"
        + " where user_service_provider.id in (" + QUERY_FAILED_USER_SERVICE_PROVIDER_IDS + ")";

    /**
     * Prune counterpart of the query above. It needs :aeActivePrune bound in addition to :period
     * and :failuresThreshold.
     */
    private final static String QUERY_FAILED_USER_SERVICE_PROVIDERS_USE_PRUNE = "from com.mitebex.apex.model.engines.providers.OrgUserServiceProvider user_service_provider"
        + " where user_service_provider.id in (" + QUERY_FAILED_USER_SERVICE_PROVIDER_IDS_USE_PRUNE + ")";

    /** Query to get user service providers by name */
    private final static String QUERY_USER_SERVICE_PROVIDERS_BY_NAME =
        "from com.mitebex.apex.model.engines.providers.OrgUserServiceProvider user_service_provider"
        + " where lower(user_service_provider.name) = lower(:name) ";

    /**
     * Uses a positional parameter and counts protocol providers whose protocolCategory equals the
     * bound MessageProtocol.
     */
    private final static String QUERY_CHECK_IF_PROTOCOL_CATEGORY_IN_USE_FOR_PSP =
        "select count( protocol_provider.id)"
        + " from com.mitebex.apex.model.engines.providers.ProtocolServiceProviderImpl protocol_provider"
        + " where protocol_provider.protocolCategory = ? ";

    /*
     * @see com.mitebex.apex.dao.ServiceProviderDAO#getUserServiceProvider(long)
     */
    @Override
    public UserServiceProvider getUserServiceProvider(long id)
    {
        // The template's get takes a Serializable id, so the primitive long is boxed first.
        Long id_obj = Long.valueOf(id);
        // Loads by the UserServiceProvider type, whereas getProtocolServiceProvider loads by the
        // concrete Impl class. HibernateTemplate.get returns null when no row has this id.
        return (UserServiceProvider) getHibernateTemplate().get( UserServiceProvider.class, id_obj);
    }

    /*
     * @see com.mitebex.apex.dao.ServiceProviderDAO#getOrgUserServiceProvider (long)
     */
    @Override
    public OrgUserServiceProvider getOrgUserServiceProvider(long id)
    {
        return (OrgUserServiceProvider) getHibernateTemplate().get(
            OrgUserServiceProvider.class, Long.valueOf(id));
    }

    @Override
    public OrgUserServiceProvider getOrgUserServiceProviderByOrgName(long orgId, String name)
    {
        // Positional parameters bind in array order: organization id, then name. The name
        // comparison here is exact and case-sensitive, unlike the lower() comparisons in the other
        // name queries.
        List<OrgUserServiceProvider> results =
            getHibernateTemplate().find(QUERY_FIND_BY_ORG_NAME,
                new Object[] { new Long(orgId), name });

        // An empty result is reported as null rather than as an exception.
        if (results.isEmpty())
        {
            return null;
        }

        // The query has no order by, so if several rows match, which one comes first is not fixed.
        return (OrgUserServiceProvider) results.get(0);
    }

    /*
     * @see com.mitebex.apex.dao.ServiceProviderDAO#saveOrUpdate(com.mitebex .apex.model.engines.providers.OrgUserServiceProvider)
     */
    @Override
    public void saveOrUpdate(OrgUserServiceProvider userProvider)
    {
        // Null is rejected before any session work, with a logged message in the exception.
        if (userProvider == null) {
            throw new TelviRoInvalidArgumentException(
                getLogProxy().logString(LogMessages.INVALID_USP_PERSIST));
        }
        getHibernateTemplate().saveOrUpdate(userProvider);
    }



    /** Gets protocol service provider by its id */
    @Override
    public ProtocolServiceProvider getProtocolServiceProvider(long id)
    {
        Long id_obj = Long.valueOf(id);
        return (ProtocolServiceProvider) getHibernateTemplate().get(
            ProtocolServiceProviderImpl.class, id_obj);
    }


    /*
     * @see com.mitebex.apex.dao.ServiceProviderDAO#getProtocolServiceProviders()
     */
    @Override
    public Collection<ProtocolServiceProvider> getProtocolServiceProviders()
    {
        return (Collection<ProtocolServiceProvider>)getHibernateTemplate().find(QUERY_ALL_PROTOCOL_PROVIDERS);
    }


    /*
     * @see com.mitebex.apex.dao.ServiceProviderDAO#deleteProtocolLevelProvider (com.mitebex.apex.model.engines.providers. ProtocolServiceProvider)
     */
    @Override
    public void deleteProtocolLevelProvider(ProtocolServiceProvider protocolProvider)
    {

        if (protocolProvider == null)
        {
            throw new TelviRoCouldNotRemoveException(getLogProxy()
                .logString(LogMessages.INVALID_USP_REMOVE));
        }

        // Deletion is soft: the flag is set and the entity is saved, so the row stays in the
        // table.
        protocolProvider.setIsDeleted(true);


        getHibernateTemplate().saveOrUpdate(protocolProvider);

    }


    /*
     * @see com.mitebex.apex.dao.ServiceProviderDAO#deleteOrgUserServiceProvider(com.mitebex .apex.model.engines.providers.OrgUserServiceProvider)
     */
    @Override
    public void deleteOrgUserServiceProvider(OrgUserServiceProvider provider)
    {
        if (provider == null)
        {
            throw new TelviRoCouldNotRemoveException(getLogProxy()
                .logString(
                    LogMessages.INVALID_USP_REMOVE));
        }

        // Soft delete as for protocol providers; the row remains and only its deleted flag
        // changes.
        provider.setIsDeleted(true);

        getHibernateTemplate().saveOrUpdate(provider);

    }

    /*
     * @see com.mitebex.apex.dao.ServiceProviderDAO#getDevicesInUseBy (com.mitebex.apex.model.engines.providers. OrgUserServiceProvider)
     */
    @Override
    public Collection<Device> getDevicesInUseBy(OrgUserServiceProvider serviceProvider)
    {
        // A null provider would otherwise be bound as a null parameter, so it is rejected up
        // front.
        if (serviceProvider == null)
        {
            throw new TelviRoInvalidArgumentException(getLogProxy()
                .logString(LogMessages.INVALID_USP));
        }

        Query query = getSession().createQuery(
            QUERY_DEVICES_FOR_ORG_SERVICE_PROVIDER);

        query.setParameter("serviceProvider", serviceProvider);

        // Returns whatever list Hibernate produces, which is empty when no device references the
        // provider.
        return (Collection<Device>) query.list();
    }



    /*
     * @see com.mitebex.apex.dao.ServiceProviderDAO#getServiceProvidersOfProtocolProvider (com.mitebex.apex.model.location.Organization, com.mitebex.apex.model.engines.providers. ProtocolServiceProvider)
     */
    @Override
    public Collection<OrgUserServiceProvider> getServiceProvidersOfProtocolProvider(Organization org,
        ProtocolServiceProvider protocolProvider)
    {
        // Both arguments are needed: the org is bound to the query and the protocol provider id
        // feeds the session filter.
        if(org == null || protocolProvider == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(
                                             LogMessages.INVALID_ORG_USP));

        }

        try {
            // The HQL constant restricts only by organization. The protocol provider is applied
            // through this session filter, whose protocolProviderId parameter is set here before
            // the query is created and run.
            getSession().enableFilter("ContainsInternalProtocolProviderFilter").setParameter("protocolProviderId",
                                             protocolProvider.getId());

            Query query = getSession().createQuery(QUERY_SERVICE_PROVIDERS_OF_PROTOCOL_PROVIDER);
            query.setParameter("org", org);

            // The list is fetched while the filter is still enabled on the session.
            return query.list();
        } finally {
            // Runs even when the query throws, so later queries on the same session are not
            // silently narrowed by a leftover filter.
            getSession().disableFilter("ContainsInternalProtocolProviderFilter");
        }
    }


    /*
     * @see com.mitebex.apex.dao.ServiceProviderDAO#saveOrUpdate (com.mitebex.apex.model.engines.providers. ProtocolServiceProvider)
     */
    @Override
    public void saveOrUpdate(ProtocolServiceProvider protocolProvider)
    {
        // Same null guard as the user-provider overload, but it logs the protocol-provider
        // message.
        if(protocolProvider == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(
                                             LogMessages.INVALID_PSP_PERSIST));
        }
        getHibernateTemplate().saveOrUpdate(protocolProvider);
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.ServiceProviderDAO#mergeProtocolServiceProvider(com.mitebex.apex.model.engines.providers.ProtocolServiceProvider)
     */
    @Override
    public ProtocolServiceProvider mergeProtocolServiceProvider(
                    ProtocolServiceProvider protocolProvider)
    {
        if (protocolProvider == null) {
            throw new TelviRoInvalidArgumentException(
                                    getLogProxy().logString(LogMessages.INVALID_PSP_MERGE));

        }
        // Hibernate merge copies the state onto a managed instance and returns that instance.
        // Callers should keep the returned object, not the argument.
        return (ProtocolServiceProvider) getHibernateTemplate().merge(protocolProvider);
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.ServiceProviderDAO#mergeUserServiceProvider(com.mitebex.apex.model.engines.providers.UserServiceProvider)
     */
    @Override
    public UserServiceProvider mergeUserServiceProvider(
                    UserServiceProvider serviceProvider)
    {
        if (serviceProvider == null) {
            throw new TelviRoInvalidArgumentException(
                                    getLogProxy().logString(LogMessages.INVALID_USP_MERGE));

        }
        // Same merge contract: use the returned UserServiceProvider for further changes.
        return (UserServiceProvider) getHibernateTemplate().merge(serviceProvider);
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.ServiceProviderDAO#mergeOrgUserServiceProvider(com.mitebex.apex.model.engines.providers.OrgUserServiceProvider)
     */
    @Override
    public OrgUserServiceProvider mergeOrgUserServiceProvider(
                    OrgUserServiceProvider serviceProvider)
    {
        // Unlike the other merge methods, a null argument here raises the save-or-update exception
        // type rather than the invalid-argument one.
        if(serviceProvider == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
                                             LogMessages.INVALID_OSP_MERGE));
        }
        return (OrgUserServiceProvider) getHibernateTemplate().merge(serviceProvider);
    }


  /*
   * @see com.mitebex.apex.dao.ServiceProviderDAO#checkIfUserLevelProviderNameExists(java.lang.String, java.lang.Long, java.lang.Long)
   */
  @Override
  public boolean checkIfUserLevelProviderNameExists(String providerName, Long providerid,
                  Long companyId)
  {
          // All three arguments must be non-null; each missing one raises its own invalid-data
          // message.
          if (providerName == null)
          {
              throw new TelviRoInvalidDataException(
                getLogProxy().logString(LogMessages.INVALID_SP_NAME));
          }

          if (providerid == null)
          {
              throw new TelviRoInvalidDataException(
              getLogProxy().logString(LogMessages.INVALID_SP_ID));
          }

        if (companyId == null)
        {
            throw new TelviRoInvalidDataException(
                getLogProxy()
                    .logString(LogMessages.INVALID_COMPANY_ID));
        }

          // Positional parameters 0, 1 and 2 map in order to name, excluded id and organization
          // id.
          Query query = getSession().createQuery(QUERY_CHECK_IF_USER_LEVEL_PROTOCOL_NAME_EXISTS);

          query.setParameter(0, providerName);
          // The provider's own id is excluded so that saving an existing provider under its
          // current name does not count as a clash. Example: "alpha" is stored with id 5 in org 7.
          // Checking "ALPHA" with id 5 gives a count of 0, so false. Checking it with id 9 gives
          // 1, so true.
          query.setParameter(1, providerid);
          query.setParameter(2, companyId);


          // count returns a Long; null is treated like zero.
          Long result = ( Long ) query.uniqueResult();

          if (result != null && result >= 1)
          {
              return true;
          }
          else
          {
              return false;
          }

  }


  /*
   * @see com.mitebex.apex.dao.ServiceProviderDAO#checkIfProtocolProviderNameExists(java.lang.String, java.lang.Long)
   */
  @Override
  public boolean checkIfProtocolProviderNameExists(String providerName, Long providerid)
  {
      // Name and id are required; no organization applies, so protocol provider names must be
      // unique across all rows.
      if(providerName == null)
      {
          throw new TelviRoInvalidDataException(getLogProxy().logString(
                                             LogMessages.INVALID_SP_NAME));
      }

      if(providerid == null)
      {
          throw new TelviRoInvalidDataException(getLogProxy().logString(
                                             LogMessages.INVALID_SP_ID));
      }

      // Same case-insensitive, self-excluding count as the user-level check, without the
      // organization condition.
      Query query = getSession().createQuery(this.QUERY_CHECK_IF__PROTOCOL_PROVIDER_NAME_EXISTS);

      query.setParameter(0, providerName);
      query.setParameter(1, providerid);

      Long result = ( Long ) query.uniqueResult();

      if (result != null && result >= 1)
      {
          return true;
      }
      else
      {
          return false;
      }

  }

  @Override
  public boolean checkIfProtocolCategoryIsInUse(MessageProtocol category)
  {
      // The category argument is bound without a null check.
      Query query = getSession().createQuery(QUERY_CHECK_IF_PROTOCOL_CATEGORY_IN_USE_FOR_PSP);

      query.setParameter(0, category);

      Long result = ( Long ) query.uniqueResult();

      // True as soon as one protocol provider uses the category.
      if (result != null && result >= 1)
      {
          return true;
      }
      else
      {
          return false;
      }

  }

    /**
    * {@inheritDoc}
    */
    @Override
    public List<ProtocolServiceProvider> getFailedProtocolProviders(long period,
                    long failuresThreshold)
    {
        // Picks the prune variant when the inherited check returns true; otherwise it uses the
        // plain subquery.
        String strQuery = QUERY_FAILED_PROTOCOL_PROVIDERS;
        if (isPartitionPruneAvailable()) {
                strQuery = QUERY_FAILED_PROTOCOL_PROVIDERS_USE_PRUNE;
            }
        Query query = getSession().createQuery(strQuery);

        // period is in minutes. Example: period 15 gives now minus 15 × 60000 = 900000 ms, so only
        // events after that instant count.
        Date periodPassed = new Date(System.currentTimeMillis() - period * ONE_MINUTE_IN_MILLIS);
        // Bound through the custom UTC timestamp type, so the cutoff is compared as a timestamp
        // with its full millisecond value, not as a day.
        query.setParameter("period", periodPassed, Hibernate.custom(TimestampUTCUserType.class));
        // The threshold is inclusive (>=). Example: with threshold 3, a provider with exactly 3
        // events in the window is returned.
        query.setLong("failuresThreshold", failuresThreshold);
        // This must give the same answer as the check above: :aeActivePrune may be bound only when
        // the prune query, which declares it, was chosen.
        if (isPartitionPruneAvailable()) {
                // The parameter receives the table name that the inherited getTableName resolves
                // for the protocol audit event class.
                query.setParameter("aeActivePrune", getTableName(ProtocolServiceProviderAuditEvent.class));
            }
        return query.list();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<UserServiceProvider> getFailedUserServiceProviders(long period,
                    long failuresThreshold)
    {
        // Same selection as for protocol providers, using the user-service-provider audit event
        // queries.
        String strQuery = QUERY_FAILED_USER_SERVICE_PROVIDERS;
        if (isPartitionPruneAvailable()) {
                strQuery = QUERY_FAILED_USER_SERVICE_PROVIDERS_USE_PRUNE;
            }
        Query query = getSession().createQuery(strQuery);
        // Same minutes-to-milliseconds cutoff: period × 60000 ms before now.
        Date periodPassed = new Date(System.currentTimeMillis() - period * ONE_MINUTE_IN_MILLIS);
        query.setParameter("period", periodPassed, Hibernate.custom(TimestampUTCUserType.class));
        query.setLong("failuresThreshold", failuresThreshold);
        if (isPartitionPruneAvailable()) {
                // Uses the table of UserServiceProviderAuditEvent, matching the audit entity named
                // in this subquery.
                query.setParameter("aeActivePrune", getTableName(UserServiceProviderAuditEvent.class));
            }
        return query.list();
    }

    @Override
    public OrgUserServiceProvider getUserServiceProvider(String name) {
        // Matches the name case-insensitively across all organizations; name is not validated
        // here.
        Query query = getSession().createQuery(QUERY_USER_SERVICE_PROVIDERS_BY_NAME);

        query.setParameter("name", name);
        List<OrgUserServiceProvider> results = (List<OrgUserServiceProvider>) query.list();
        // Returns the first match or null. With several organizations using the same name, the row
        // returned is not fixed by the query.
        if (results.size() > 0) {
            return results.get(0);
        } else {
            return null;
        }
    }
    
    @Override
    public OrgUserServiceProvider getUserServiceProvider(String name, Long orgId) {
        // Rejects a name that StringUtility considers empty before any query is built.
        if (StringUtility.isEmptyString(name)) {
                throw new TelviRoInvalidDataException(getLogProxy().logString(
                                                 LogMessages.INVALID_NAME));
        }
        
        if (orgId == null) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(
                                             LogMessages.INVALID_COMPANY_ID));

        }
        
        // Narrows the shared name query to one organization by appending a named orgId condition
        // to the base string.
        String queryString = QUERY_USER_SERVICE_PROVIDERS_BY_NAME + " and organization.id = :orgId";
        Query query = getSession().createQuery(queryString);

        query.setParameter("name", name);
        query.setParameter("orgId", orgId);
        List<OrgUserServiceProvider> results = (List<OrgUserServiceProvider>) query.list();
        if (results.size() > 0) {
            // Returns the first matching row, or null when none matches the name in that
            // organization.
            return results.get(0);
        } else {
            return null;
        }
    }

    /**
     * Gives the guard clauses one logger, whose logString output becomes each exception's message.
     */
    private LogProxy getLogProxy() {
        return logProxy;
    }

}
