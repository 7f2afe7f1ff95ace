/*
 * Binds one organization to an OrganizationDAO so that import code can look up device names by
 * name alone. Each call passes the stored org and the name straight to the DAO.
 */
package com.mitebex.apex.services.userimport;

import com.mitebex.apex.dao.OrganizationDAO;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.location.Organization;

/**
 * Looks up device names by name within an org.
 */
class ImportDeviceDAOImpl implements ImportDeviceDAO {

    private OrganizationDAO organizationDAO;

    private Organization org;

    ImportDeviceDAOImpl(Organization org, OrganizationDAO organizationDAO) {
        this.organizationDAO = organizationDAO;
        this.org = org;
    }

    @Override
    public OrgDeviceName getOrgDeviceNameByName(String name) {
        return organizationDAO.getOrgDeviceNameByName(org, name);
    }
}
