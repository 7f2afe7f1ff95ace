package com.mitebex.apex.datasynchronizer.services;

import com.mitebex.apex.model.location.Cluster;
import com.mitebex.apex.services.view.ClusterService;

/**
 * This is an adapter for the DataSyncService. It is used to manipulate Cluster data.
 *
 */
public class DataSyncClusterServiceImpl extends AbstractSimpleDataSynchronizationService {
    ClusterService clusterService;

    //Inherited method being used by DataSyncService
    @Override
    public Object getModelObjectByReferenceKey(String referenceKey) {
        // Clusters are found by name alone, with no organization filter, which is consistent with
        // getOrgId() ignoring the organization.
        return getClusterService().getClusterByName(referenceKey);
    }

    //Inherited method being used by SimpleDataSyncService
    @Override
    public String getExternalKey(Object modelObject) {
        // A null object yields a null key with no audit event. The cluster name is the key both
        // here and in getModelObjectByReferenceKey.
        if (modelObject != null) {
            if (modelObject instanceof Cluster) {
                return ((Cluster) modelObject).getName();
            } else {
                throw logWrongClass(modelObject.getClass());
            }
        }
        return null;
    }

    //Inherited method being used by SimpleDataSyncService
    @Override
    public Class getModelObjectClass() {
        return Cluster.class;
    }

    //Inherited method being overridden, and not being used by SimpleDataSyncService
    @Override
    public void setOrgId(long orgId) {
    }

    //Inherited method being overridden, and not being used by SimpleDataSyncService
    @Override
    public long getOrgId() {
        // Always 0, since clusters are not scoped to an organization here; setOrgId is ignored.
        return 0;
    }

    public ClusterService getClusterService() {
        return clusterService;
    }

    public void setClusterService(ClusterService clusterService) {
        this.clusterService = clusterService;
    }
}
