/*
 * Persists and queries two tiers of service providers: protocol-level providers and
 * organization-level user providers. It covers soft deletion, name-uniqueness checks, usage counts
 * and failure lookups. Most reads build HQL or native SQL on the current Hibernate session from
 * GenericDAOImpl, bind named parameters and hand the query to HibernateCastUtil or uniqueResult.
 * Writes and merges pass to the inherited saveOrUpdate and merge after a null check. Deletion sets
 * the entity's deleted flag and saves it, and many queries keep only rows whose deletedId is -1.
 * Failure lookups count audit events newer than a cutoff derived from a period in minutes.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.ServiceProviderDAO;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.exceptions.TelviRoCouldNotRemoveException;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.devices.DeviceType;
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
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;

public class ServiceProviderDAOImpl extends GenericDAOImpl implements ServiceProviderDAO {
    /**
     * Used only through getLogProxy, to format the messages of the argument exceptions thrown
     * below.
     */
    private LogProxy logProxy = new LogProxy( getClass() );
    /**
     * Converts the period arguments of the failure lookups from minutes to milliseconds; a period
     * of 30 becomes 1,800,000 ms.
     */
    private static final long ONE_MINUTE_IN_MILLIS = 60000;
    /**
     * Name of the session filter that getServiceProvidersOfProtocolProvider enables with a
     * protocolProviderId parameter; its condition is not defined in this class.
     */
    private static final String INTERNAL_PROTOCOL_PROVIDER_FILTER = "ContainsInternalProtocolProviderFilter";
    /**
     * Counts same-named providers in one organization, ignoring case and skipping the provider's
     * own id, so a provider that keeps its name when re-saved does not clash with itself.
     */
    private static final String QUERY_CHECK_IF_USER_LEVEL_PROTOCOL_NAME_EXISTS = " select count(provider) "
            + " from " + OrgUserServiceProvider.class.getName() + " as provider"
            + " where lower(provider.name) = lower(:name) "
            + " and provider.id != :providerId "
            + " and provider.organization.id = :orgId ";

    /**
     * The same check for protocol-level providers, with no organization scope.
     */
    private static final String QUERY_CHECK_IF__PROTOCOL_PROVIDER_NAME_EXISTS = " select count(provider) "
            + " from " + ProtocolServiceProvider.class.getName() + " as provider"
            + " where lower(provider.name) = lower(:name) "
            + " and provider.id != :id ";

    /**
     * Has no deletedId condition, so soft-deleted protocol providers are included.
     */
    private static final String QUERY_ALL_PROTOCOL_PROVIDERS = "from ProtocolServiceProviderImpl";
    /**
     * Leaves out the two template organizations, whose ids are concatenated into the HQL text.
     */
    private static final String QUERY_ALL_ORG_SERVICE_PROVIDERS = "from OrgUserServiceProvider where organization.id not in (" 
    		+ Organization.TEMPLATE_ORG_ID + "," 
    		+ Organization.TRIAL_PROMOTION_TEMPLATE_ORG_ID + ")";
    /**
     * Has no where clause, so results are narrowed only by whatever session filters are enabled
     * when it runs.
     */
    private static final String QUERY_ANY_SERVICE_PROVIDERS_OF_PROTOCOL_PROVIDER =
            "from " + OrgUserServiceProvider.class.getName();
    /**
     * Native count of undeleted org providers linked through ORG_SVC_PROV_PROTS to an undeleted
     * protocol provider; it counts join rows, so each link adds one.
     */
    private static final String QUERY_COUNT_PROTOCOL_PROVIDER_IN_USE =
              "SELECT COUNT(sp.ORG_SVC_PROV_ID) "
            + "FROM ORG_SVC_PROVS sp "
            + " JOIN ORG_SVC_PROV_PROTS osp ON sp.ORG_SVC_PROV_ID = osp.ORG_SVC_PROV_ID AND sp.DELETED_ID = -1 "
            + " JOIN PROV_PROTS pp ON osp.PROV_PROT_ID = pp.PROV_PROT_ID AND pp.DELETED_ID = -1 "
            + " WHERE pp.PROV_PROT_ID = :protocolProviderId";
    private static final String QUERY_DEVICES_FOR_ORG_SERVICE_PROVIDER =
            "from com.mitebex.apex.model.DeviceImpl dev where dev.provider = :serviceProvider";
    /**
     * Case-insensitive name match inside one organization, limited to undeleted providers.
     */
    private static final String QUERY_FIND_BY_ORG_NAME = " select ousp "
            +	"  from " + OrgUserServiceProvider.class.getName() + " ousp "	
            +  "     ," + Organization.class.getName() + " org "
            +  " where ousp.organization = org "
            +  "   and org.id = :orgId "
            +  "   and UPPER(ousp.name) = UPPER(:name) "
            +  "   and ousp.deletedId = -1";
    
    /**
     * Expects orgName already upper-cased by the calling method and compares deviceType as a
     * string.
     */
    private static final String QUERY_FIND_BY_ORG_NAME_DEVICE_TYPE =
    		"from OrgUserServiceProvider where UPPER(organization.name) = :orgName and deviceType = :deviceType";

    private static final String QUERY_FIND_BY_ORG_UUID_DEVICE_TYPE =
    		"from OrgUserServiceProvider where organization.customerId = :orgUuid and deviceType = :deviceType";

    private static final String QUERY_FAILED_PROTOCOL_PROVIDER_IDS =
              "select audit_event.protocolProviderId "
            + " from com.mitebex.apex.audit.ProtocolServiceProviderAuditEvent audit_event "
            + " where audit_event.timestamp > :period"
            + " group by audit_event.protocolProviderId"
            + " having count(audit_event.protocolProviderId) >= :failuresThreshold ";

    /**
     * Selects protocol providers with at least failuresThreshold audit events after :period; with
     * a threshold of 3, a provider with three events in the window is returned and one with two is
     * not.
     */
    private static final String QUERY_FAILED_PROTOCOL_PROVIDERS =
              "from com.mitebex.apex.model.engines.providers.ProtocolServiceProviderImpl protocol_provider"
            + " where protocol_provider.id in ("
            + " select audit_event.protocolProviderId "
            + " from com.mitebex.apex.audit.ProtocolServiceProviderAuditEvent audit_event "
            + " where audit_event.timestamp > :period"
            + " group by audit_event.protocolProviderId"
            + " having count(audit_event.protocolProviderId) >= :failuresThreshold )";

    private static final String QUERY_FAILED_USER_SERVICE_PROVIDER_IDS =
              "select audit_event.userServiceProviderId "
            + " from com.mitebex.apex.audit.UserServiceProviderAuditEvent audit_event "
            + " where audit_event.timestamp > :period"
            + " group by audit_event.userServiceProviderId"
            + " having count(audit_event.userServiceProviderId) >= :failuresThreshold ";

    /**
     * Applies the same failure rule to org user service providers and their own audit events.
     */
    private static final String QUERY_FAILED_USER_SERVICE_PROVIDERS =
              "from com.mitebex.apex.model.engines.providers.OrgUserServiceProvider user_service_provider"
            + " where user_service_provider.id in ("
            + " select audit_event.userServiceProviderId "
            + " from com.mitebex.apex.audit.UserServiceProviderAuditEvent audit_event "
            + " where audit_event.timestamp > :period"
            + " group by audit_event.userServiceProviderId"
            + " having count(audit_event.userServiceProviderId) >= :failuresThreshold )";

    /**
     * Lower-cases both sides so the name match ignores case; callers may append further
     * and-conditions.
     */
    private static final String QUERY_USER_SERVICE_PROVIDERS_BY_NAME =
              "from com.mitebex.apex.model.engines.providers.OrgUserServiceProvider user_service_provider"
            + " where lower(user_service_provider.name) = lower(:name) ";
    
    /**
     * Native query for one non-null caller id validation URL; with no ORDER BY, the database
     * decides which row supplies it.
     */
    private static final String QUERY_CALLER_ID_VALIDATION_URL = 
    		"select caller_id_validation_url from PROT_HTTPXMCONF where caller_id_validation_url is not null limit 1";

    /**
     * Counts protocol providers of a category, deleted ones included.
     */
    private static final String QUERY_CHECK_IF_PROTOCOL_CATEGORY_IN_USE_FOR_PSP =
            "select count( protocol_provider.id)"
            + " from com.mitebex.apex.model.engines.providers.ProtocolServiceProviderImpl protocol_provider"
            + " where protocol_provider.protocolCategory = :category ";

    /**
     * Walks from an organization through its org providers and protocol links to the config row,
     * keeping only enabled links and undeleted providers, and orders by seq_num so the
     * first-ordered protocol wins.
     */
    private static final String QUERY_TWILIO_STATUS_CALLBACK_WEBHOOK_URL = "SELECT ph.status_webhook_url FROM orgs o " +
                "JOIN org_svc_provs osp ON osp.org_id = o.org_id " +
                "JOIN org_svc_prov_prots ospp ON ospp.org_svc_prov_id = osp.org_svc_prov_id " +
                "JOIN prov_prots pp ON pp.prov_prot_id = ospp.prov_prot_id " +
                "JOIN prot_httpxmconf ph ON ph.prov_prot_id = pp.prov_prot_id " +
                "WHERE o.org_id = :organizationId AND ospp.is_enabled = 'Y' " +
                "AND osp.deleted_id = -1 AND pp.deleted_id = -1 " +
                "ORDER BY ospp.seq_num ASC LIMIT 1";

    @Override
    public UserServiceProvider getUserServiceProvider( long id ) {
        // Looks the entity up by the UserServiceProvider interface type, whereas
        // getProtocolServiceProvider(long) uses the implementation class.
        return get( UserServiceProvider.class , Long.valueOf( id ) );
    }

    @Override
    public OrgUserServiceProvider getOrgUserServiceProvider( long id ) {
        return get( OrgUserServiceProvider.class , Long.valueOf( id ) );
    }
    
    @Override
	public OrgUserServiceProvider getOrgUserServiceProviderByOrgName(
			final long orgId, final String name) {
    	// Parameters go to findFirstBy as alternating name and value arguments.
    	OrgUserServiceProvider provider = (OrgUserServiceProvider) findFirstBy( QUERY_FIND_BY_ORG_NAME
    			,"orgId", orgId
    			,"name", name
    			);
    	return provider;
	}
    
    @SuppressWarnings("unchecked")
	@Override
	public List<OrgUserServiceProvider> getOrgUserServiceProviderByOrgNameDeviceType(final String orgName, final DeviceType deviceType) {
    	Query query = getSession().createQuery(QUERY_FIND_BY_ORG_NAME_DEVICE_TYPE);
        // Upper-cased here to match UPPER(organization.name); a null orgName or deviceType throws
        // NullPointerException before any query runs.
        query.setParameter("orgName", orgName.toUpperCase());
        query.setParameter("deviceType", deviceType.toString());

        return HibernateCastUtil.list(query);
	}
    
    @SuppressWarnings("unchecked")
	@Override
	public List<OrgUserServiceProvider> getOrgUserServiceProviderByOrgUuidDeviceType(final UUID orgUuid, final DeviceType deviceType) {
    	Query query = getSession().createQuery(QUERY_FIND_BY_ORG_UUID_DEVICE_TYPE);
        // The UUID is matched against organization.customerId.
        query.setParameter("orgUuid", orgUuid);
        query.setParameter("deviceType", deviceType.toString());

        return HibernateCastUtil.list(query);
	}

	@Override
    public void saveOrUpdate( OrgUserServiceProvider userProvider ) {
        // Null is refused with an invalid-argument exception instead of reaching the inherited
        // saveOrUpdate.
        if ( userProvider == null ) {
            throw new TelviRoInvalidArgumentException( getLogProxy().format( LogMessages.INVALID_USP_PERSIST ) );
        }
        super.saveOrUpdate( userProvider );
    }

    @Override
    public ProtocolServiceProvider getProtocolServiceProvider( long id ) {
        return get( ProtocolServiceProviderImpl.class , Long.valueOf( id ) );
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<ProtocolServiceProvider> getProtocolServiceProviders() {
        // Returns every protocol provider, soft-deleted ones included.
        return find( QUERY_ALL_PROTOCOL_PROVIDERS );
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ProtocolServiceProvider> getProvidersForProtocols(Collection<MessageProtocol> protocols) {
        // An empty collection means no category restriction, which also avoids binding an empty IN
        // list; both branches return only undeleted providers.
        if (protocols.isEmpty()) {
            return find("from ProtocolServiceProviderImpl p where p.deletedId = -1");
        } else {
            Query query = getSession().createQuery(
                    "from ProtocolServiceProviderImpl where deletedId = -1 and protocolCategory in (:protocols)");

            query.setParameterList("protocols", protocols);

            return HibernateCastUtil.list(query);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<OrgUserServiceProvider> getOrgUserServiceProviders(Collection<DeviceType> deviceTypes) {
        // Empty means every device type; in either branch the template organizations stay
        // excluded.
        if (deviceTypes.isEmpty()) {
            return find(QUERY_ALL_ORG_SERVICE_PROVIDERS);
        } else {
            // The device-type clause is appended to the shared base query.
            Query query = getSession().createQuery(QUERY_ALL_ORG_SERVICE_PROVIDERS + " and deviceType in (:deviceTypes)");
            query.setParameterList("deviceTypes", deviceTypes);

            return HibernateCastUtil.list(query);
        }
    }

    @Override
    public ProtocolServiceProvider getProtocolServiceProvider( String providerName ) {
        // Null or empty names return null without touching the session.
        if ( StringUtils.isEmpty( providerName ) ) {
            return null;
        }
        // Case-insensitive match on undeleted providers; setMaxResults(1) keeps uniqueResult from
        // failing when several rows match, and it returns null when none do.
        return (ProtocolServiceProvider)getSession().createQuery(
                "from ProtocolServiceProviderImpl where deletedId = -1 and lower(name) = lower(:name)")
                .setParameter("name", providerName)
                .setMaxResults(1)
                .uniqueResult();
    }

    @Override
    public void deleteProtocolLevelProvider( ProtocolServiceProvider protocolProvider ) {
        // Soft delete: null gets a could-not-remove exception; otherwise the flag is set and the
        // provider goes through the ProtocolServiceProvider overload of saveOrUpdate, so the row
        // stays in the table.
        if ( protocolProvider == null ) {
            throw new TelviRoCouldNotRemoveException( getLogProxy().format( LogMessages.INVALID_USP_REMOVE ) );
        }
        protocolProvider.setIsDeleted( true );
        saveOrUpdate( protocolProvider );
    }

    @Override
    public void deleteOrgUserServiceProvider( OrgUserServiceProvider provider ) {
        // The same soft delete for org user service providers, saved through the
        // OrgUserServiceProvider overload.
        if ( provider == null ) {
            throw new TelviRoCouldNotRemoveException( getLogProxy().format( LogMessages.INVALID_USP_REMOVE ) );
        }
        provider.setIsDeleted( true );
        saveOrUpdate( provider );
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<Device> getDevicesInUseBy( OrgUserServiceProvider serviceProvider ) {
        if ( serviceProvider == null ) {
            throw new TelviRoInvalidArgumentException( getLogProxy().format( LogMessages.INVALID_USP ) );
        }
        // Devices are matched on their provider association to this entity.
        Query query = getSession().createQuery( QUERY_DEVICES_FOR_ORG_SERVICE_PROVIDER );
        query.setParameter( "serviceProvider" , serviceProvider );

        return HibernateCastUtil.list(query);

    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<OrgUserServiceProvider> getServiceProvidersOfProtocolProvider(
            ProtocolServiceProvider protocolProvider ) {
        if ( protocolProvider == null ) {
            throw new TelviRoInvalidArgumentException( getLogProxy().format( LogMessages.INVALID_ORG_USP ) );
        }

        // Once enabled, the filter stays on the session, so the finally block turns it off even
        // when the query throws; otherwise later queries in the same session would be filtered
        // too.
        try{
            // The filter must be enabled and its parameter set before the query runs, because the
            // HQL has no condition of its own.
            getSession().enableFilter( INTERNAL_PROTOCOL_PROVIDER_FILTER )
                .setParameter( "protocolProviderId" , protocolProvider.getId() );

            Query query = getSession().createQuery( QUERY_ANY_SERVICE_PROVIDERS_OF_PROTOCOL_PROVIDER );

            return HibernateCastUtil.list(query);
        }
        finally{
            getSession().disableFilter( INTERNAL_PROTOCOL_PROVIDER_FILTER );
        }


    }

    @Override
    public boolean isProtocolProviderInUse( ProtocolServiceProvider protocolProvider ) {
        // True when at least one undeleted org provider links to it; a null provider counts 0, so
        // it is not in use.
        return getProtocolProviderUseCount(protocolProvider) > 0;
    }

    @Override
    public int getProtocolProviderUseCount( ProtocolServiceProvider protocolProvider ) {
        int orgCount = 0;
        // A null provider gives 0 without running a query.
        if (protocolProvider != null) {
            NativeQuery query
                    = getSession().createNativeQuery(QUERY_COUNT_PROTOCOL_PROVIDER_IN_USE);
            query.setParameter("protocolProviderId", protocolProvider.getId());
            // A native COUNT comes back as a driver-chosen numeric type, so it is read as Number
            // and narrowed to int.
            Number result = (Number)query.uniqueResult();
            orgCount = result != null ? result.intValue() : 0;
        }
        return orgCount;
    }

    @Override
    public void saveOrUpdate( ProtocolServiceProvider protocolProvider ) {
        if ( protocolProvider == null ) {
            throw new TelviRoInvalidArgumentException( getLogProxy().format( LogMessages.INVALID_PSP_PERSIST ) );
        }
        super.saveOrUpdate( protocolProvider );
    }

    @Override
    public ProtocolServiceProvider mergeProtocolServiceProvider(ProtocolServiceProvider protocolProvider ) {
        // Each of the three merge methods refuses null before calling merge; the org variant
        // throws a could-not-save-or-update exception instead of an invalid-argument one.
        if ( protocolProvider == null ) {
            throw new TelviRoInvalidArgumentException( getLogProxy().format( LogMessages.INVALID_PSP_MERGE ) );
        }
        return merge( protocolProvider );
    }

    @Override
    public UserServiceProvider mergeUserServiceProvider(UserServiceProvider serviceProvider) {
        if ( serviceProvider == null ) {
            throw new TelviRoInvalidArgumentException( getLogProxy().format( LogMessages.INVALID_USP_MERGE ) );
        }
        return merge( serviceProvider );
    }

    @Override
    public OrgUserServiceProvider mergeOrgUserServiceProvider(OrgUserServiceProvider serviceProvider) {
        if ( serviceProvider == null ) {
            throw new TelviRoCouldNotSaveOrUpdateException( getLogProxy().format( LogMessages.INVALID_OSP_MERGE ) );
        }
        return merge( serviceProvider );
    }

    @Override
    public boolean checkIfUserLevelProviderNameExists(
            String providerName, Long providerid, Long companyId ) {
        // All three arguments are required, and each null raises its own invalid-data exception
        // before any query.
        if( providerName == null) {
            throw new TelviRoInvalidDataException( getLogProxy().format( LogMessages.INVALID_SP_NAME ) );
        }
        if( providerid == null ) {
            throw new TelviRoInvalidDataException( getLogProxy().format( LogMessages.INVALID_SP_ID ) );
        }
        if( companyId == null ) {
            throw new TelviRoInvalidDataException( getLogProxy().format( LogMessages.INVALID_COMPANY_ID ) );
        }


        // Example: org 3 holds provider id 5 named "Alpha"; checking ("alpha", 5, 3) counts 0 and
        // returns false, while ("ALPHA", 9, 3) counts 1 and returns true. For an unsaved provider,
        // pass an id that no row has.
        Query query = getSession().createQuery(QUERY_CHECK_IF_USER_LEVEL_PROTOCOL_NAME_EXISTS);
        query.setParameter( "name", providerName );
        query.setParameter( "providerId", providerid );
        query.setParameter( "orgId", companyId );

        Long result = 0L;
        result = ( Long )query.uniqueResult();
        // A missing or zero count means the name is free.
        if( result == null || result < 1 ) {
            return false;
        }
        return true;
    }

    @Override
    public boolean checkIfProtocolProviderNameExists(String providerName, Long providerid) {
        if( providerName == null ) {
            throw new TelviRoInvalidDataException( getLogProxy().format( LogMessages.INVALID_SP_NAME ) );
        }
        if( providerid == null ) {
            throw new TelviRoInvalidDataException( getLogProxy().format( LogMessages.INVALID_SP_ID ) );
        }

        // The check spans all protocol providers, deleted ones included.
        Query query = getSession().createQuery(QUERY_CHECK_IF__PROTOCOL_PROVIDER_NAME_EXISTS);
        query.setParameter( "name", providerName );
        query.setParameter( "id", providerid );

        Long result = 0L;
        result = ( Long )query.uniqueResult();
        if( result == null || result < 1 ) {
            return false;
        }
        return true;
    }

    @Override
    public boolean checkIfProtocolCategoryIsInUse( MessageProtocol category ) {
        // Any count above zero means at least one protocol provider uses the category.
        Query query = getSession().createQuery( QUERY_CHECK_IF_PROTOCOL_CATEGORY_IN_USE_FOR_PSP );
        query.setParameter( "category" , category );
        
        Long result = 0L;
        result = ( Long )query.uniqueResult();
        if( result == null || result < 1 ) {
            return false;
        }
        return true;
    }

    @Override
    public List<ProtocolServiceProvider> getFailedProtocolProviders( long period, long failuresThreshold ) {
        Query query = getSession().createQuery( QUERY_FAILED_PROTOCOL_PROVIDERS );

        // The cutoff is now minus period minutes: with period 15 it lies 900,000 ms back, and only
        // audit events stamped after it are counted.
        Date periodDate = new Date( System.currentTimeMillis() - ( ONE_MINUTE_IN_MILLIS * period ) );
        // The cutoff is bound with TimestampUTCUserType.INSTANCE as its Hibernate type instead of
        // the type Hibernate would infer from java.sql.Date.
        query.setParameter( "period", periodDate, TimestampUTCUserType.INSTANCE );
        query.setParameter( "failuresThreshold", failuresThreshold );

        return HibernateCastUtil.list(query);
    }

    @Override
    public List<UserServiceProvider> getFailedUserServiceProviders( long period, long failuresThreshold ) {
        Query query = getSession().createQuery( QUERY_FAILED_USER_SERVICE_PROVIDERS );

        // Uses the same cutoff arithmetic and binding as the protocol-provider lookup.
        Date periodDate = new Date( System.currentTimeMillis() - ( ONE_MINUTE_IN_MILLIS * period ) );
        query.setParameter( "period", periodDate, TimestampUTCUserType.INSTANCE );
        query.setParameter( "failuresThreshold", failuresThreshold );

        return HibernateCastUtil.list(query);
    }

    @Override
    public OrgUserServiceProvider getUserServiceProvider( String name ) {
        // Matches the name in any organization, ignoring case; fetch size and max results are both
        // 1, so at most one row is read before listFirst takes it.
        Query query = getSession()
                .createQuery( QUERY_USER_SERVICE_PROVIDERS_BY_NAME )
                .setParameter( "name", name )
                .setFetchSize( 1 )
                .setMaxResults( 1 );

        return HibernateCastUtil.listFirst( query, null );
    }

    @Override
    public OrgUserServiceProvider getUserServiceProvider( String name, Long orgId ) {
        // An empty name or a null orgId is refused before querying.
        if ( StringUtility.isEmptyString( name ) ){
            throw new TelviRoInvalidDataException( getLogProxy().format( LogMessages.INVALID_NAME ) );
        }
        if ( orgId == null ) {
            throw new TelviRoInvalidDataException( getLogProxy().format( LogMessages.INVALID_COMPANY_ID ) );
        }
        // The org condition is appended to the shared name query, scoping the lookup to one
        // organization.
        Query query = getSession()
                .createQuery( QUERY_USER_SERVICE_PROVIDERS_BY_NAME + " and organization.id = :orgId" )
                .setParameter( "name", name )
                .setParameter( "orgId", orgId )
                .setFetchSize( 1 )
                .setMaxResults( 1 );

        return HibernateCastUtil.listFirst( query, null );
    }

	@Override
	public String getCallerIdValidationURL()
	{
		NativeQuery query = getSession().createNativeQuery(QUERY_CALLER_ID_VALIDATION_URL);
        // Returns null when no row qualifies, since uniqueResult yields null for an empty result.
        return (String) query.uniqueResult();
	}

    @Override
    public String getStatusCallbackWebHookURL(long orgId) {
        // Ordering by seq_num with LIMIT 1 lets uniqueResult see at most one row; an organization
        // with no enabled, undeleted link yields null.
        Query query = getSession()
                .createNativeQuery(QUERY_TWILIO_STATUS_CALLBACK_WEBHOOK_URL)
                .setParameter("organizationId", orgId);

        return (String)query.uniqueResult();
    }

	private LogProxy getLogProxy() {
        return logProxy;
    }

}
