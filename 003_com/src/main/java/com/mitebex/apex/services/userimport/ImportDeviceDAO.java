package com.mitebex.apex.services.userimport;

import com.mitebex.apex.model.devices.OrgDeviceName;

/**
 * Looks up the device names of the organization a user import runs for.
 */
interface ImportDeviceDAO {

    /**
     * @return the device name of the organization with the given name, or null
     */
    OrgDeviceName getOrgDeviceNameByName(String name);
}
