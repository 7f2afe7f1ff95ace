/*
 * Resolves custom field definitions by name for one organization by passing the name and that
 * organization's id to CustomDAO. validateHeaders builds one for each header check.
 */
package com.mitebex.apex.services.userimport;

import com.mitebex.apex.dao.CustomDAO;
import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.location.Organization;

/**
 * Looks up custom field definitions by name within an org.
 *
 */
class ImportCustomFieldDAOImpl implements ImportCustomFieldDAO {
    private CustomDAO customFieldLookup;

    private Organization org;

    ImportCustomFieldDAOImpl(Organization org, CustomDAO customDAO) {
        this.customFieldLookup = customDAO;
        this.org = org;
    }

    @Override
    public CustomField getCustomFieldByName(String fieldName) {
        return customFieldLookup.getCustomFieldByName(fieldName, org.getId());
    }
}
