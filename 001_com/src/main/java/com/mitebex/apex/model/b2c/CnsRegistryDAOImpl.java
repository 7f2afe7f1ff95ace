/*
 * Stores and finds CnsRegistry entries through Hibernate HQL queries, each built from constant
 * strings and run on the session that GenericDAOImpl provides. Lookups by client id or by service
 * name ignore case, while lookups by api key must match exactly. saveOrUpdate gives an entry with
 * no position the slot after the current highest, then either saves it as new or merges it over
 * the stored entry that has the same uuid. The billing methods find an entry by api key and save
 * it only when its billing id changes.
 */
package com.mitebex.apex.model.b2c;

import com.mitebex.apex.dao.hibernate.GenericDAOImpl;
import com.mitebex.apex.database.HibernateCastUtil;
import com.quabelor.reb.helper.GwtFriendlyUuid;
import com.quabelor.reb.helper.NullUtil;

import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.hibernate.Query;

public class CnsRegistryDAOImpl extends GenericDAOImpl implements CnsRegistryDAO {
    /**
     * Base HQL that names the entity by its fully qualified class name; every other query string
     * in this class is built on it.
     */
    private static final String QUERY_REGISTRIES = "from " + CnsRegistry.class.getName();
    private static final String ORDER_BY = "order by organization.name, clientId, serviceName";
    /**
     * Applying lower() to both the column and the parameter lets "Abc" and "ABC" match the same
     * row.
     */
    private static final String QUERY_REGISTRY_BY_CLIENT_ID = QUERY_REGISTRIES + " where lower(clientId) = lower(:clientId)";
    private static final String QUERY_REGISTRY_BY_SERVICE_NAME = QUERY_REGISTRIES + " where lower(serviceName) = lower(:serviceName)";
    private static final String QUERY_REGISTRY_BY_CLIENT_ID_AND_API_KEY = QUERY_REGISTRIES + " where lower(clientId) = lower(:clientId) and apiKey = :apiKey";

    private static final String QUERY_NUM_REGISTRY_BY_CLIENT_ID = "select count(id) " + QUERY_REGISTRIES +
            " where lower(clientId) = lower(:clientId)";

    private static final String QUERY_NUM_REGISTRY_BY_SERVICE_NAME = "select count(id) " + QUERY_REGISTRIES +
            " where lower(serviceName) = lower(:serviceName)";

    private static final String QUERY_NUM_REGISTRY_BY_ANY_SVR_CLI_ID = "select count(id) " + QUERY_REGISTRIES +
            " where lower(clientId) = lower(:clientId) or lower(serviceName) = lower(:serviceName)";

    /**
     * Over an empty table max() yields null, which getNextEntryOrderNumber turns into position 0.
     */
    private static final String QUERY_NEXT_ORDER_NUM = "select max(position) " + QUERY_REGISTRIES;
    
    private static final String QUERY_REGISTRY_BY_KEY = QUERY_REGISTRIES + " where apiKey = :apiKey";
    
    @Override
    public CnsRegistry findByClientId(String clientId) {
        Query query = getSession().createQuery(QUERY_REGISTRY_BY_CLIENT_ID);
        query.setParameter("clientId", clientId);
        // uniqueResult gives null when no row matches and throws when more than one row matches.
        return (CnsRegistry) query.uniqueResult();
    }

    @Override
    public CnsRegistry findByServiceName(String serviceName) {
        Query query = getSession().createQuery(QUERY_REGISTRY_BY_SERVICE_NAME);
        query.setParameter("serviceName", serviceName);
        return (CnsRegistry) query.uniqueResult();
    }
    
    @Override
    public CnsRegistry findAndUpdateBilling(String apiKey, String billingId) {
        CnsRegistry found = findByApiKey(apiKey);
        updateBillingId(found, billingId);

        return found;
    }
    
    @Override
    public CnsRegistry findAndUpdateBilling(String apiKey) {
        CnsRegistry found = findByApiKey(apiKey);
        
        if (found != null){
            updateBillingId(found, found.getClientId()); 
        }
        return found;
    }
    
    private void updateBillingId(CnsRegistry found, String billingId){
        if (found == null){
            return;
        }
        
        // ObjectUtils.equals treats two nulls as equal, so the entry is written only when the
        // billing id really changes.
        if(!ObjectUtils.equals(found.getBillingId(), billingId)){
            found.setBillingId(billingId);
            this.getSession().save(found);
        }
    }

    @Override
    public boolean hasClientId(String clientId) {
        Query query = getSession().createQuery(QUERY_NUM_REGISTRY_BY_CLIENT_ID);
        query.setParameter("clientId", clientId);
        // The count is read through Number so the code works whatever numeric box type the query
        // returns.
        return ((Number)query.uniqueResult()).intValue() > 0;
    }

    @Override
    public boolean hasServiceName(String serviceName) {
        Query query = getSession().createQuery(QUERY_NUM_REGISTRY_BY_SERVICE_NAME);
        query.setParameter("serviceName", serviceName);
        return ((Number)query.uniqueResult()).intValue() > 0;
    }

    @Override
    public CnsRegistry saveOrUpdate(CnsRegistry registry) {
        NullUtil.assertNotNull(registry, "registry");
        // A negative position means none is set yet; for example, if the highest stored position
        // is 4, the entry gets 5.
        if (registry.getPosition() < 0) {
            registry.setPosition(getNextEntryOrderNumber());
        }
        
        CnsRegistry existingProfile = getRegistryByUuid(registry.getUuid());
        
        if (existingProfile == null) {
            getSession().save(registry);
        } else {
            // When an update arrives with a null api key, the stored key is copied in so the merge
            // does not clear it.
            if(registry.getApiKey() == null){
                registry.setApiKey(existingProfile.getApiKey());
            }
            // merge copies this object's state onto the managed instance; the method returns the
            // argument, not the instance that merge gives back.
            getSession().merge(registry);
        }
        
        return registry;
    }

    @Override
    public List<CnsRegistry> getRegistries() {
        Query query = getSession().createQuery(QUERY_REGISTRIES + " " + ORDER_BY);
        return HibernateCastUtil.list(query);
    }

    @Override
    public boolean isUnique(CnsRegistry registry) {
        Query query = getSession().createQuery(QUERY_NUM_REGISTRY_BY_ANY_SVR_CLI_ID);
        query.setParameter("serviceName", registry.getServiceName());
        query.setParameter("clientId", registry.getClientId());
        // Returns true only when no row has the same service name or the same client id, ignoring
        // case; the query does not leave out a row with this registry's own id.
        return ((Number)query.uniqueResult()).intValue() <= 0;
    }

    @Override
    public void delete(List<GwtFriendlyUuid> ids) {
        // A null or empty list does nothing, and any uuid with no stored entry is skipped.
        if (ids == null || ids.isEmpty()) {
            return;
        }

        for (GwtFriendlyUuid id : ids) {
            CnsRegistry registryToDelete = getRegistryByUuid(id);
            if (registryToDelete == null) {
                continue;
            }

            getSession().delete(registryToDelete);
        }
    }

    private CnsRegistry getRegistryByUuid(GwtFriendlyUuid registryUuid) {
        return (CnsRegistry) getSession().get(CnsRegistry.class, registryUuid);
    }

    private int getNextEntryOrderNumber() {
        Query query = getSession().createQuery(QUERY_NEXT_ORDER_NUM);
        Integer result = (Integer) query.uniqueResult();
        if (result == null) {
            return 0;
        }

        return result.intValue() + 1;
    }

    @Override
    public CnsRegistry findByApiKey(String apiKey) {
        Query query = getSession().createQuery(QUERY_REGISTRY_BY_KEY);
        query.setParameter("apiKey", apiKey);
        return (CnsRegistry) query.uniqueResult();
    }
}
