/*
 * Service layer over the external property set DAO, with most methods passing straight through. It
 * adds checks the DAO lacks. A null set on save raises an error. Deletion first inspects the set's
 * panel-section links and refuses with the sorted section titles if any exist. The message-panel
 * DAO is used only to turn those links into panel names. Both DAOs arrive through setters and must
 * be injected before any method that uses them is called.
 */
package com.quabelor.reb.services.properties;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.ExternalPropertySetInUseException;
import com.quabelor.reb.client.properties.ExternalPropertyItem;
import com.quabelor.reb.client.properties.ExternalPropertySet;
import com.quabelor.reb.client.properties.ExternalPropertySetResponse;
import com.quabelor.reb.client.properties.PanelSectionExternalPropertySetItem;
import com.quabelor.reb.services.panel.MessagePanelDAO;

import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ExternalPropertySetServiceImpl extends TelviRoObject implements ExternalPropertySetService {

	/**
	 * Both DAOs are package-visible fields filled only by the setters below; nothing else assigns
	 * them.
	 */
	ExternalPropertySetDAO externalPropertySetDAO;
	MessagePanelDAO messagePanelDAO;

	@Override
	public ExternalPropertySet getById(long propertySetId) {
		return externalPropertySetDAO.getExternalPropertySetById(propertySetId);
	}

	@Override
	public ExternalPropertyItem getExternalPropertyItemById(long propertyId) {
		return externalPropertySetDAO.getExternalPropertyItemById(propertyId);
	}

	public void setExternalPropertySetDAO(ExternalPropertySetDAO externalPropertySetDAO) {
		this.externalPropertySetDAO = externalPropertySetDAO;
	}

	public void setMessagePanelDAO(MessagePanelDAO messagePanelDAO) {
		this.messagePanelDAO = messagePanelDAO;
	}

	@Override
	public void saveOrUpdate(ExternalPropertySet externalPropertySet) {
		// Unlike item and response saves, which the DAO skips on null, a null set raises
		// TelviRoCouldNotSaveOrUpdateException with a message built by logString.
		if(externalPropertySet == null){
			throw new TelviRoCouldNotSaveOrUpdateException(logString(LogMessages.INVALID_EXTERNAL_PROPERTY_SET));
		}
		externalPropertySetDAO.saveOrUpdate(externalPropertySet);
	}

	@Override
	public void deleteEPSById(long externalPropertySetId) throws ExternalPropertySetInUseException {
		ExternalPropertySet externalPropertySet = getById(externalPropertySetId);
		// A missing set is treated as already gone, and no exception is thrown.
		if (externalPropertySet == null) return;
		if (!externalPropertySet.getPanelSectionExternalPropertySetItems().isEmpty()) {
			List<String> associatedFormNames = new ArrayList<>();
			Iterator<PanelSectionExternalPropertySetItem> panelSectionEPSItemIterator = externalPropertySet.getPanelSectionExternalPropertySetItems().iterator();
			while (panelSectionEPSItemIterator.hasNext()) {
				// Collects each linked section's title, repeating a title if several links share
				// that section. The exception carries the sorted list.
				associatedFormNames.add(panelSectionEPSItemIterator.next().getPanelSection().getTitle());
			}
			Collections.sort(associatedFormNames);
			throw new ExternalPropertySetInUseException(associatedFormNames);
		}
		// Reached only when the set has no panel-section links. The DAO looks the set up again by
		// id before deleting it.
		externalPropertySetDAO.deleteEPSById(externalPropertySetId);
	}

	@Override
	public List<String> getMessagePanelNamesUsingEPS(long externalPropertySetId) {
		ExternalPropertySet externalPropertySet = getById(externalPropertySetId);
		// Returns null, not an empty list, both for an unknown id and for a set without links, so
		// callers must check for null.
		if (externalPropertySet == null) return null;
		if (!externalPropertySet.getPanelSectionExternalPropertySetItems().isEmpty()) {
			List<String> associatedFormNames = new ArrayList<>();
			Iterator<PanelSectionExternalPropertySetItem> panelSectionEPSItemIterator = externalPropertySet.getPanelSectionExternalPropertySetItems().iterator();
			while (panelSectionEPSItemIterator.hasNext()) {
				// Each link is resolved to its message panel's name with one DAO call per link.
				// Names are not de-duplicated, so two sections of one panel give that name twice.
				associatedFormNames.add(messagePanelDAO.getPanelNameById(panelSectionEPSItemIterator.next().getPanelSection().getMessagePanelId()));
			}
			Collections.sort(associatedFormNames);
			return associatedFormNames;
		}
		return null;
	}

	@Override
	public ExternalPropertySet findExternalPropertySetByName(String name, long applicationId) {
		return externalPropertySetDAO.findExternalPropertySetByName(name, applicationId);
	}

	@Override
	public List<ExternalPropertySet> retrieveEPSListByApplicationId(long applicationId) {
		return externalPropertySetDAO.retrieveEPSListByApplicationId(applicationId);
	}

	@Override
	public List<ExternalPropertySet> retrieveEPSListByMessagePanelId(long messagePanelId) {
		return externalPropertySetDAO.retrieveEPSListByMessagePanelId(messagePanelId);
	}

	@Override
	public void saveOrUpdate(ExternalPropertyItem externalPropertyItem) {
		// No null check here, because the DAO returns without saving when the item is null.
		externalPropertySetDAO.saveOrUpdate(externalPropertyItem);
	}

	@Override
	public List<ExternalPropertySet> retrieveEPSListByIntrSvcId(long intrSvcId) {
		return externalPropertySetDAO.retrieveEPSListByIntrSvcId(intrSvcId);
	}

	@Override
	public void refresh(ExternalPropertySet externalPropertySet) {
		// A null set is ignored by the DAO.
		externalPropertySetDAO.refresh(externalPropertySet);
	}

	@Override
	public void saveOrUpdateResponse(ExternalPropertySetResponse response) {
		externalPropertySetDAO.saveOrUpdateResponse(response);
	}

	@Override
	public ExternalPropertySetResponse retrieveEPSResponseByResponseUuid(String responseUuid) {
		// The uuid is passed as the key to the DAO's generic get, so there is no query by column.
		return externalPropertySetDAO.getExternalPropertySetResponseByUuid(responseUuid);
	}

	@Override
	public boolean isParameterNameUsed(long propertySetId, long excludeItemId, @NotNull String name, boolean isInput) {
		// The name is passed on as given; the DAO lowers it and treats null as empty.
		return externalPropertySetDAO.isParameterNameUsed(propertySetId, excludeItemId, name, isInput);
	}
}
