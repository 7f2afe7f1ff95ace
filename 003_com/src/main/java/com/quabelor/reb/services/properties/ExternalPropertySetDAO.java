/*
 * Extends the raw GenericDAO, which is why rawtypes warnings are suppressed. It adds queries by
 * name, application, panel and the id that retrieveEPSListByIntrSvcId takes. It also adds saving
 * of items, section links and stored responses.
 */
package com.quabelor.reb.services.properties;

import com.mitebex.apex.dao.GenericDAO;
import com.quabelor.reb.client.properties.ExternalPropertyItem;
import com.quabelor.reb.client.properties.ExternalPropertySet;
import com.quabelor.reb.client.properties.ExternalPropertySetResponse;
import com.quabelor.reb.client.properties.PanelSectionExternalPropertySetItem;
import java.util.List;

/**
 * Storage of external property sets, their items, the panel sections using them and the stored
 * responses of outside services.
 */
@SuppressWarnings("rawtypes")
public interface ExternalPropertySetDAO extends GenericDAO
{
    /**
     * Matches the name together with an application id, not on its own.
     */
    ExternalPropertySet findExternalPropertySetByName(String name, long applicationId);

    List<ExternalPropertySet> retrieveEPSListByApplicationId(long applicationId);

    List<ExternalPropertySet> retrieveEPSListByMessagePanelId(long messagePanelId);

    void deleteEPSById(long externalPropertySetId);

    ExternalPropertySet getExternalPropertySetById(long id);

    ExternalPropertyItem getExternalPropertyItemById(long propertyId);

    void createOrUpdatePanelSectionExternalPropertySetItem(PanelSectionExternalPropertySetItem psepsi);

    void saveOrUpdate(ExternalPropertyItem externalPropertyItem);

    List<ExternalPropertySet> retrieveEPSListByIntrSvcId(long introSvcId);

    void refresh(ExternalPropertySet externalPropertySet);

    /**
     * Keys stored responses by a UUID in String form rather than by a numeric id.
     */
    ExternalPropertySetResponse getExternalPropertySetResponseByUuid(String uuid);

    void saveOrUpdateResponse(ExternalPropertySetResponse response);

    /**
     * Takes an archive period in milliseconds rather than a cut-off date.
     */
    void purgeExternalPropertySetResponses(long archivePeriodMillis);

    /**
     * Besides the set id and the name, takes the id of an item to leave out and an isInput flag
     * that picks which parameter kind to test.
     */
    boolean isParameterNameUsed(long propertySetId, long excludeItemId, String propName, boolean isInput);
}
