/*
 * Persistence contract for registry entries: lookups by client id, service name or API key,
 * boolean existence and uniqueness checks, saveOrUpdate returning the stored entry, and delete by
 * entry uuids.
 */
package com.mitebex.apex.model.b2c;

import com.quabelor.reb.helper.GwtFriendlyUuid;
import java.util.List;

public interface CnsRegistryDAO {
    CnsRegistry findByClientId(String clientId);
    CnsRegistry findByServiceName(String serviceName);
    CnsRegistry findAndUpdateBilling(String apiKey, String billingId);
    CnsRegistry findAndUpdateBilling(String apiKey);
    boolean hasClientId(String clientId);
    boolean hasServiceName(String serviceName);
    CnsRegistry saveOrUpdate(CnsRegistry registry);
    List<CnsRegistry> getRegistries();
    boolean isUnique(CnsRegistry registry);
    void delete(List<GwtFriendlyUuid> ids);
    CnsRegistry findByApiKey(String apiKey);
}
