package com.mitebex.apex.datasynchronizer.processor.field.validator;

import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncLevelType;
import com.mitebex.apex.audit.TelviRoSyncStatusType;
import com.mitebex.apex.audit.SynchronizerAuditEvent;
import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.services.view.SiteService;

/**
 * Used for validating for sites with unique names.
 * 
 *
 */
public class UniqueSiteNameValidator implements FieldValidator {

    /* (non-Javadoc)
     * @see com.mitebex.apex.datasynchronizer.processor.field.validator.FieldValidator#validate(java.lang.Object, java.lang.String, java.lang.Class, java.lang.Object, long)
     */
    @SuppressWarnings("unchecked")
    public SynchronizerAuditEvent validate(Object partner, String fieldName, Class fieldType, Object fieldValue, long orgId) {

        // partner must be a Site and fieldValue a String, or the casts throw ClassCastException.
        Site site = (Site) partner;
        // siteService must be injected before validate is called. The lookup is scoped to orgId,
        // so names only need to be unique within one organization.
        Site anotherSite = getSiteService().getSiteByOrgName(orgId, (String)fieldValue);

        // A problem occurs if: There is another site with the given fieldValue name (anotherSite != null) and this site 
        // is not that site and its name is the same as the value that's passed in. If any of these are not true, 
        // this validator will return null signifying everything's okay.
        if ((anotherSite != null) && (site.getId() != anotherSite.getId()) && anotherSite.getName().equals((String) fieldValue)) {
            
            // With value 'Main' and org 7 this reads: Site name 'Main' is already being by an
            // existing site in organization: 7
            StringBuilder message = new StringBuilder();
            message.append("Site name '");
            message.append(fieldValue);
            message.append("' is already being by an existing site in organization: ");
            message.append(orgId);
            
            // A returned event marks the failure; the caller treats null as valid.
            SynchronizerAuditEvent sae = SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.FIELD,
                    TelviRoSyncAuditEventType.INVALID_VALUE, TelviRoSyncStatusType.FAILURE);
            
            sae.setAuditMessage(message.toString());
            return sae;
        }
        return null;
    }

    private SiteService siteService;

    public SiteService getSiteService() {
        return siteService;
    }

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

}
