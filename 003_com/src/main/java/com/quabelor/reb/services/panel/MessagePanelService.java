/*
 * Declares operations on message panels by id or name: reading, deleting, ordering and name
 * checks. It also covers saving and reading sections, optionally for a Person, and the properties
 * and section items offered to the text message designer. Further operations cover in-use checks
 * against the presentation, recipients, device filters, and states such as active, fax-enabled or
 * deployable.
 */
package com.quabelor.reb.services.panel;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.quabelor.reb.client.deploy.DeviceFilter;
import com.quabelor.reb.client.panel.MessagePanel;
import com.quabelor.reb.client.panel.MessagePanelDeviceFilter;
import com.quabelor.reb.client.panel.PanelSection;
import com.quabelor.reb.client.panel.PanelSectionItem;
import com.quabelor.reb.client.panel.PanelSectionType;
import com.quabelor.reb.client.panel.Presentation;
import com.quabelor.reb.client.properties.Property;
import com.quabelor.reb.helper.GwtFriendlyUuid;
import java.util.Collection;
import java.util.List;

/**
 * Message panels (forms): their sections, properties, presentation, device filters and
 * permissions.
 */
public interface MessagePanelService
{
    MessagePanel retrieveMessagePanelById(long id);

    String getMessagePanelNameById(long panelId);

    void deleteMessagePanelById(long id);

    /**
     * Filters by both a Person and an application id, as getWebservicePanelsByApplication also
     * does.
     */
    List<MessagePanel> getPermittedPanelsFor(Person person, long applicationId);

    List<MessagePanel> getWebservicePanelsByApplication(Person person, long applicationId);

    boolean isMessagePanelNameUnique(MessagePanel panel);

    /**
     * Takes the section's position as a short.
     */
    void saveOrUpdateSection(PanelSection section, short order);

    /**
     * Saves a panel's whole list of sections in one call, together with a single DeviceFilter.
     */
    void savePanelSections(long messagePanelId, List<PanelSection> panelSections, DeviceFilter deviceFilter);

    /**
     * Takes a Person, as getPanelCustomSections does, while getHandlingPanelSection takes only the
     * panel id.
     */
    List<PanelSection> getPanelSections(Person person, long messagePanelId);

    List<PanelSection> getPanelCustomSections(Person person, long messagePanelId);

    PanelSection getHandlingPanelSection(long messagePanelId);

    /**
     * Tests for a section type by PanelSectionType. doesMessagePanelHaveSectionType does the same
     * with a raw short database type id.
     */
    boolean hasSection(long panelId, PanelSectionType type);

    List<Property> retrievePropertiesForTextMessageDesigner(long panelId);

    List<PanelSectionItem> retrievePanelSectionItemsForTextMessageDesigner(long panelId);

    List<Property> retrieveAvailablePropertiesForAdd(long panelId);

    /**
     * Narrows the check to one property of one section item, named by a GwtFriendlyUuid.
     */
    boolean isPropertyInUseByPresentation(Property property, PanelSection panelSection, GwtFriendlyUuid panelSectionItemId);

    boolean isPanelInUseByPresentation(PanelSection panelSection);

    /**
     * Looks up by presentation id, the same key that PresentationService.getPresentationByID
     * takes.
     */
    Presentation getPresentationById(long presentationId);

    boolean doesMessagePanelHaveSectionType(long panelId, short dbTypeId);

    /**
     * Takes only panel ids, while ApplicationService.updateApplicationOrder also takes a company
     * id.
     */
    void updateMessagePanelOrder(List<Long> messagePanelIds);

    MessagePanel retrieveMessagePanelByName(String name, Long applicationId);

    MessagePanelDeviceFilter retrieveDeviceFilterByMessagePanelId(long messagePanelId);

    PanelSection populateHandlingSectionProperties(PanelSection section);

    /**
     * Attaches recipients by id to one section of the panel, named by its GwtFriendlyUuid.
     */
    void saveMessagePanelRecipients(List<Long> recipientIds, long messagePanelId, GwtFriendlyUuid panelSectionId);

    boolean getCollapseFlag(GwtFriendlyUuid panelSectionId);

    boolean isPanelAndApplicationActive(long panelId);

    String retrieveApplicationName(long panelId);

    boolean isFaxEnabled(long panelId);

    /**
     * Accepts any Collection of ids and returns Recipient objects as a List.
     */
    List<Recipient> getRecipientsByIds(Collection<Long> recipientIds);

    boolean isMessagePanelDeployable(long panelId);
}
