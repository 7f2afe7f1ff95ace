/*
 * Contract for managing external property sets: fetching sets by id, name, application, message
 * panel or integration service id, and saving sets, items and responses. A set is deleted only
 * when no panel section references it.
 */
package com.quabelor.reb.services.properties;

import com.mitebex.apex.exceptions.ExternalPropertySetInUseException;
import com.quabelor.reb.client.properties.ExternalPropertyItem;
import com.quabelor.reb.client.properties.ExternalPropertySet;
import com.quabelor.reb.client.properties.ExternalPropertySetResponse;

import jakarta.validation.constraints.NotNull;

import java.util.List;

public interface ExternalPropertySetService {

    ExternalPropertySet getById(long propertySetId);
    ExternalPropertyItem getExternalPropertyItemById(long propertyId);

	void saveOrUpdate(ExternalPropertySet externalPropertySet);

	/**
	 * Throws ExternalPropertySetInUseException when panel sections still reference the set.
	 */
	void deleteEPSById(long externalPropertySetId) throws ExternalPropertySetInUseException;

	List<String> getMessagePanelNamesUsingEPS(long externalPropertySetId);

	ExternalPropertySet findExternalPropertySetByName(String name, long applicationId);

	List<ExternalPropertySet> retrieveEPSListByApplicationId(long applicationId);

	List<ExternalPropertySet> retrieveEPSListByMessagePanelId(long messagePanelId);

	void saveOrUpdate(ExternalPropertyItem externalPropertyItem);

	List<ExternalPropertySet> retrieveEPSListByIntrSvcId(long introSvcId);

	void refresh(ExternalPropertySet externalPropertySet);

	void saveOrUpdateResponse(ExternalPropertySetResponse response);

	ExternalPropertySetResponse retrieveEPSResponseByResponseUuid(String responseUuid);

	/**
	 * The name match ignores case and counts only items of the same input or output kind, leaving
	 * out excludeItemId.
	 */
	boolean isParameterNameUsed(long propertySetId, long excludeItemId, @NotNull String name, boolean isInput);
}
