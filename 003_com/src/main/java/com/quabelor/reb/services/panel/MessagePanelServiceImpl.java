/*
 * Manages message panels for an application by delegating storage to injected DAOs while enforcing
 * validation and section rules around them. Saving a panel first runs the name, description and
 * response-choice validation, then persists it; a newly created panel also gets a visible
 * recipients section and custom section. Section saves replace all of a panel's sections, persist
 * their item properties, keep or drop the panel's device filter, and then clean up scenario
 * property values through the scenario service. Handling sections with no items are filled with
 * seven default system properties before they are stored. Presentation checks look for "${uuid}"
 * tokens in the email, subject and SMS templates and then in voice script steps.
 */
package com.quabelor.reb.services.panel;

import com.mitebex.apex.dao.RecipientDAO;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.messaging.DurationDisplayType;
import com.mitebex.apex.model.notifications.NotificationPriority;
import com.mitebex.apex.services.node.VoiceMailOptions;
import com.quabelor.reb.client.deploy.DeviceFilter;
import com.quabelor.reb.client.deploy.DeviceName;
import com.quabelor.reb.client.deploy.DeviceNameGroup;
import com.quabelor.reb.client.panel.DeviceGroupType;
import com.quabelor.reb.client.panel.MessagePanel;
import com.quabelor.reb.client.panel.MessagePanelDevice;
import com.quabelor.reb.client.panel.MessagePanelDeviceFilter;
import com.quabelor.reb.client.panel.MessagePanelDeviceGroup;
import com.quabelor.reb.client.panel.MessagePanelRecipient;
import com.quabelor.reb.client.panel.PanelSection;
import com.quabelor.reb.client.panel.PanelSectionItem;
import com.quabelor.reb.client.panel.PanelSectionType;
import com.quabelor.reb.client.panel.Presentation;
import com.quabelor.reb.client.properties.BooleanProperty;
import com.quabelor.reb.client.properties.ConferenceBridgeProperty;
import com.quabelor.reb.client.properties.DurationProperty;
import com.quabelor.reb.client.properties.ListPossibleValue;
import com.quabelor.reb.client.properties.Property;
import com.quabelor.reb.client.properties.PropertyBaseType;
import com.quabelor.reb.client.properties.SingleSelectListTextProperty;
import com.quabelor.reb.client.validation.ValidationResults;
import com.quabelor.reb.exceptions.ValidationException;
import com.quabelor.reb.helper.GwtFriendlyUuid;
import com.quabelor.reb.services.deploy.ApplicationMessageUtil;
import com.quabelor.reb.services.properties.PropertyDAO;
import com.quabelor.reb.services.properties.PropertyServerSideFactory;
import com.quabelor.reb.services.scenario.RebScenarioService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessagePanelServiceImpl implements MessagePanelService
{
	/**
	 * Format for the placeholder that marks a section item in a template, so item uuid "abc"
	 * becomes "${abc}".
	 */
	private static final String PROPERTY_TOKEN = "${%s}";

	private RebScenarioService rebScenarioService;
	
	private MessagePanelDAO messagePanelDAO;
	
	private MessagePanelRecipientDAO messagePanelRecipientDAO;

	private RecipientDAO recipientDAO;

	/**
	 * Used by section saving to create, update or delete the panel's device filter; must be
	 * injected before savePanelSections runs.
	 */
	private MessagePanelDeviceFilterDAO messagePanelDeviceFilterDAO;
	
	/**
	 * The validator is handed this service and calls isMessagePanelNameUnique on it, so name
	 * checks go through messagePanelDAO and need that DAO to be set first.
	 */
	private final MessagePanelServerSideValidator validator = new MessagePanelServerSideValidator( this );
	
	/**
	 * Applied in createOrUpdateMessagePanel only when a person is given, because it needs that
	 * person's preferred language code.
	 */
	private final ResponseChoiceServerSideValidator responseChoiceValidator = new ResponseChoiceServerSideValidator();
	
	private PropertyDAO propertyDAO;

    /**
     * @return the messagePanelRecipientDAO
     */
    public MessagePanelRecipientDAO getMessagePanelRecipientDAO()
    {
        return this.messagePanelRecipientDAO;
    }
    
	public RebScenarioService getRebScenarioService() {
		return rebScenarioService;
	}

	public void setRebScenarioService(RebScenarioService rebScenarioService) {
		this.rebScenarioService = rebScenarioService;
	}

    /**
     * @param messagePanelRecipientDAO the messagePanelRecipientDAO to set
     */
    public void setMessagePanelRecipientDAO(MessagePanelRecipientDAO messagePanelRecipientDAO)
    {
        this.messagePanelRecipientDAO = messagePanelRecipientDAO;
    }

	public void setRecipientDAO(RecipientDAO recipientDAO) 
	{
		this.recipientDAO = recipientDAO;
	}

	public RecipientDAO getRecipientDAO()
	{
		return this.recipientDAO;
	}
	
	/**
	 * @param messagePanelDAO
	 */
	public void setMessagePanelDAO( MessagePanelDAO messagePanelDAO )
	{
		this.messagePanelDAO = messagePanelDAO;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public MessagePanel retrieveMessagePanelById( long id )
	{
		return this.messagePanelDAO.getById( id );
	}

	/**
	 * @see MessagePanelService#getMessagePanelNameById(long)
	 */
	public String getMessagePanelNameById( long panelId )
	{
		return this.messagePanelDAO.getPanelNameById( panelId );
	}
	
	/**
	 * @see MessagePanelService#deleteMessagePanelById(long)
	 */
	public void deleteMessagePanelById( long id )
	{
		// Sections are removed before the panel row they belong to.
		this.messagePanelDAO.deleteSections( id );
		this.messagePanelDAO.deletePanelById( id );
	}
	
	/**
	 * {@inheritDoc}
	 */
	public MessagePanel createOrUpdateMessagePanel(Person person, MessagePanel messagePanel ) throws ValidationException
	{
		// Read before saving, because saving returns the stored panel and the flag decides whether
		// default sections are added afterwards.
		boolean isNewPanel = messagePanel.isNew();
		
		// Validate message panel
		ValidationResults results = this.validator.validateMessagePanel( messagePanel );
		// Without a person the response choices are not checked; only the name and description
		// results count.
		if ( person != null )
		{
			results.addResults( responseChoiceValidator.validateResponseChoices( messagePanel.getPresentation().getResponseChoices(), person.getPreferredLanguageCode() ) );
		}		

		// On any error nothing is written and the caller gets a ValidationException that carries
		// the full results.
		if ( !results.hasErrors() )
		{
			messagePanel = this.messagePanelDAO.saveMessagePanel(person, messagePanel);
			
			// Since this is a new panel, create a custom and recipient section by default.
			if ( isNewPanel )
			{
				// The recipients section gets order 0 and the custom section order 1, so
				// recipients come first; both use the id of the panel returned by the save.
				PanelSection recipientSection = new PanelSection( messagePanel.getId(), null, PanelSectionType.RECIPIENTS );
				recipientSection.setVisible( true );

				PanelSection customSection = new PanelSection( messagePanel.getId(), null, PanelSectionType.CUSTOM_SECTION );
				customSection.setVisible( true );
				
				this.saveOrUpdateSection( recipientSection, (short)0 );
				this.saveOrUpdateSection( customSection, (short)1 );
			}
		}
		else
		{
			ValidationException ex = new ValidationException();
			ex.setValidationResults( results );
			throw ex;
		}
		
		return messagePanel;
	}


	/**
	* {@inheritDoc}
	*/
	public List<MessagePanel> getPanelsByAppId(long applicationId)
	{
		return this.messagePanelDAO.getAllPanelsByApplication(applicationId);
	}
		
	/**
	 * @see MessagePanelService#getPermittedPanelsFor(Person, long)
	 */
	public List<MessagePanel> getPermittedPanelsFor( Person person, long applicationId )
	{
		return this.messagePanelDAO.getPermittedPanelsByApplication(person, applicationId);
	}
	
	/**
     * @see MessagePanelService#getWebservicePanelsByApplication(Person, long)
     */
	@Override
    public List<MessagePanel> getWebservicePanelsByApplication(Person person, long applicationId)
    {
		return this.messagePanelDAO.getWebservicePanelsByApplication(person, applicationId);
    }

	/**
	 * {@inheritDoc}
	 */
	public boolean isMessagePanelNameUnique( MessagePanel panel )
	{
		return this.messagePanelDAO.isMessagePanelNameUnique( panel );
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void saveOrUpdateSection( PanelSection section, short order )
	{
		// Handling sections get their default system properties if they have no items yet
		if(section.getSectionType() == PanelSectionType.HANDLING_OPTIONS) 
		{
			// Fills an empty handling section with its defaults; a section that already has items
			// keeps them as they are.
			populateHandlingSectionProperties(section);
		}
		
		this.messagePanelDAO.saveOrUpdatePanelSection( section, order );
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void savePanelSections( long messagePanelId, List<PanelSection> panelSections, DeviceFilter deviceFilter )
	{
		// Every existing section of the panel is deleted first, so the given list fully replaces
		// what was stored and a section missing from it is gone afterwards.
		this.messagePanelDAO.deleteSections(messagePanelId);
		boolean hasDeviceFilterSection = false;
		
		// The list index becomes each section's stored order, so sections [A, B, C] are saved with
		// orders 0, 1 and 2.
		for ( short i=0; i< panelSections.size(); i++ )
		{
			PanelSection panelSection = panelSections.get(i);
			// Update the order in the PanelSection
			panelSection.setOrderForDAO( i );
			PanelSectionType sectionType = panelSection.getSectionType();
			
			//if it is a custom section, we need to persist properties uniquely
			if (sectionType == PanelSectionType.CUSTOM_SECTION)
			{
				for ( PanelSectionItem item : panelSection.getItems())
				{
					// Hierarchy properties are not persisted
					if (item.getProperty().getBaseType() != PropertyBaseType.HIERARCHY)
					{
						// The value returned by persist is not put back into the item here, unlike
						// in handling sections.
						this.propertyDAO.persist(item.getProperty());
					}
				}
			}
			//if it is a handling section, we need to persist properties uniquely
			else if (sectionType == PanelSectionType.HANDLING_OPTIONS)
			{
				for ( PanelSectionItem item : panelSection.getItems() )
				{
					// The persisted property replaces the item's property, so the items saved
					// below hold the stored version.
					item.setProperty(this.propertyDAO.persist(item.getProperty()));
				}
			}
			//If its a device filter section then we need to persist Device Filter Device data
			else if (sectionType == PanelSectionType.DEVICE_FILTER)
			{
				hasDeviceFilterSection = true;
				// The filter is keyed by the section's own panel id and is skipped when
				// deviceFilter is null or that id is not positive.
				createOrUpdateMessagePanelDeviceFilter(panelSection.getMessagePanelId(), deviceFilter);
			}

		}
		this.messagePanelDAO.savePanelSections(messagePanelId, panelSections );
		if (!hasDeviceFilterSection)
		{
			// When the new section list has no device filter section, any filter left from an
			// earlier save is removed.
			messagePanelDeviceFilterDAO.deleteDeviceFilterByMessagePanelId(messagePanelId);
		}
		// Runs last, once the new sections and their properties are stored, so scenario property
		// values tied to dropped items can be found as orphans.
		rebScenarioService.deleteOrphanesScenarioPropertyValues(messagePanelId);
	}
	
	/**
	 * @see MessagePanelService#getPanelSections(Person, long)
	 */
	public List<PanelSection> getPanelSections(Person person, long messagePanelId )
	{
		return this.messagePanelDAO.retrievePanelSections(messagePanelId);
	}
	
	/**
     * @see MessagePanelService#getPanelCustomSections(Person, long)
     */
	@Override
    public List<PanelSection> getPanelCustomSections( Person person, long messagePanelId )
    {
		return messagePanelDAO.retrievePanelCustomSections( messagePanelId );
    }

	/**
	 * @see MessagePanelService#getHandlingPanelSection(long)
	 */
	public PanelSection getHandlingPanelSection(long messagePanelId)
	{
		// Returns the first section of type HANDLING_OPTIONS in the order the DAO gives, or null
		// when the panel has none.
		List<PanelSection> sections = this.messagePanelDAO.retrievePanelSections(messagePanelId);
		PanelSection handlingSection = null;
		
		for (PanelSection section : sections)
		{
			if (section.getSectionType() == PanelSectionType.HANDLING_OPTIONS)
			{
				handlingSection = section;
				break;
			}
		}
		
		return handlingSection;
	}
	
    /**
	 * @see
	 * com.quabelor.reb.services.panel.MessagePanelService#hasSection(long, com.quabelor.reb.client.panel.PanelSectionType)
	 */
	public boolean hasSection(long panelId, PanelSectionType type)
	{
		return this.messagePanelDAO.hasSection(panelId, type);
	}

	/**
	 * @see
	 * com.quabelor.reb.services.panel.MessagePanelService#retrievePropertiesForTextMessageDesigner(long)
	 */
	@Override
	public List<Property> retrievePropertiesForTextMessageDesigner(long panelId)
	{
		return this.messagePanelDAO.retrievePropertiesForTextMessageDesigner(panelId);
	}
	
	/**
	 * @see
	 * com.quabelor.reb.services.panel.MessagePanelService#retrievePanelSectionItemsForTextMessageDesigner(long)
	 */
	@Override
	public List<PanelSectionItem> retrievePanelSectionItemsForTextMessageDesigner(long panelId) 
	{
		return this.messagePanelDAO.retrievePanelSectionItemsForTextMessageDesigner(panelId);
	}
	
	/**
	 * @see
	 * com.quabelor.reb.services.panel.MessagePanelService#retrieveAvailablePropertiesForAdd(long)
	 */
	@Override
	public List<Property> retrieveAvailablePropertiesForAdd(long panelId) 
	{
		return this.messagePanelDAO.retrieveAvailablePropertiesForAdd(panelId);
	}
	
	/**
	 * @see
	 * com.quabelor.reb.services.panel.MessagePanelService#isPropertyInUseByPresentation(com.quabelor.reb.client.properties.Property, com.quabelor.reb.client.panel.PanelSection, com.quabelor.reb.helper.GwtFriendlyUuid)
	 */
	@Override
	public boolean isPropertyInUseByPresentation(Property property, PanelSection panelSection, GwtFriendlyUuid panelSectionItemId) 
	{
		MessagePanel messagePanel = this.messagePanelDAO.getById(panelSection.getMessagePanelId());
		Presentation presentation = messagePanel.getPresentation();
		// The item counts as used if its token appears in the email body, the email subject or the
		// SMS text.
		List<String> templates = Arrays.asList(presentation.getEmail(), presentation.getEmailSubject(), presentation.getSms());
		// Matching uses the section item's uuid, not the property id, so two items sharing one
		// property are checked separately.
		boolean isUsed = ApplicationMessageUtil.isTokenExist(this.getPropertyToken(panelSectionItemId.getUuid()), templates);
	    
	    // If still not used, we need to check voice script
	    if ( !isUsed )
	    {
	    	// Voice script steps are looked up by property id and presentation id, and only when
	    	// no text template holds the token.
	    	isUsed = this.messagePanelDAO.isPropertyInUseByVoiceScriptSteps(property.getId(), presentation.getId());
	    }
	    
		return isUsed;
	}
	
	/**
	 * @see
	 * com.quabelor.reb.services.panel.MessagePanelService#isPanelInUseByPresentation(com.quabelor.reb.client.panel.PanelSection)
	 */
	@Override
	public boolean isPanelInUseByPresentation( PanelSection panelSection ) 
	{
		// For a conference bridge section, three bridge-number properties are added to the given
		// section at positions 1, 2 and 3 before the scan, so the caller's section object is
		// changed by this call.
		if (panelSection.getSectionType().equals( PanelSectionType.CONFERENCE_BRIDGE )) 
		{
			panelSection.addItem( 1, new PanelSectionItem( new ConferenceBridgeProperty( 0L, "xm.tollFreeNumber" ) ) );
			panelSection.addItem( 2, new PanelSectionItem( new ConferenceBridgeProperty( 0L, "xm.tollNumber" ) ) );
			panelSection.addItem( 3, new PanelSectionItem( new ConferenceBridgeProperty( 0L, "xm.bridgeNumber" ) ) );
		}
		// Stops at the first item found in use; an empty section gives false.
		for (PanelSectionItem sectionItem : panelSection.getItems() ) 
		{
			if (this.isPropertyInUseByPresentation(sectionItem.getProperty(), panelSection, sectionItem.getUuid() )) 
			{
				return true;
			}
		}
		return false;
	}
	
	private String getPropertyToken(String uuid) {
		return String.format(PROPERTY_TOKEN, uuid);
	}
	
	/**
	 * @see
	 * com.quabelor.reb.services.panel.MessagePanelService#getPresentationById(long)
	 */
	@Override
	public Presentation getPresentationById(long presentationId) 
	{
		return this.messagePanelDAO.getPresentationById(presentationId);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean doesMessagePanelHaveSectionType( long panelId, short dbTypeId )
	{
		return this.messagePanelDAO.doesMessagePanelHaveSectionType( panelId, dbTypeId );
	}

	/**
     * {@inheritDoc}
     */
    public void updateMessagePanelOrder(List<Long> messagePanelIds)
    {
        this.messagePanelDAO.updateMessagePanelOrder(messagePanelIds);
    }
  
	@Override
	public MessagePanel retrieveMessagePanelByName(String name, Long applicationId)
	{
		return this.messagePanelDAO.retrieveMessagePanelByName(name, applicationId);
	}

	@Override
	public MessagePanelDeviceFilter retrieveDeviceFilterByMessagePanelId(long messagePanelId) {
		return messagePanelDeviceFilterDAO.retrieveDeviceFilterByMessagePanelId(messagePanelId);
	}
	/**
	 * @param propertyDAO the propertyDAO to set
	 */
	public void setPropertyDAO(PropertyDAO propertyDAO)
	{
		this.propertyDAO = propertyDAO;
	}

	/**
	 * @see
	 * com.quabelor.reb.services.panel.MessagePanelService#populateHandlingSectionProperties(com.quabelor.reb.client.panel.PanelSection)
	 */
	@Override
	public  PanelSection populateHandlingSectionProperties(PanelSection section)
	{
		if (section.getItems().size() == 0)
		{
			// Looks up the panel to get its application id, so the section's panel must already be
			// stored.
			long appId = retrieveMessagePanelById(section.getMessagePanelId()).getApplicationId();
			
			// Each system property name ends with the panel id, so for panel 42 this one is
			// ":system:handling:priority42" and the names differ from panel to panel.
			SingleSelectListTextProperty priority = (SingleSelectListTextProperty) PropertyServerSideFactory.createProperty(
					appId, PropertyBaseType.LIST_TEXT_SINGLE_SELECT, ":system:handling:priority" + section.getMessagePanelId());

			// Offers low, medium and high, with medium marked as the default.
			List<ListPossibleValue> priorityValues = Arrays.asList(
					new ListPossibleValue(NotificationPriority.LOW.getFormattedName(), false), 
					new ListPossibleValue(NotificationPriority.MEDIUM.getFormattedName(), true), 
					new ListPossibleValue(NotificationPriority.HIGH.getFormattedName(), false));
			
			priority.setPossibleValues(priorityValues);
			priority.setSystem(true);
			
			DurationProperty expiration = (DurationProperty) PropertyServerSideFactory.createProperty(
					appId, PropertyBaseType.DURATION, ":system:handling:duration" + section.getMessagePanelId());
			// The default is written as amount, a bar, then the unit name, so the expiration
			// defaults to 3 hours.
			expiration.setDefaultValueFromString("3|" + DurationDisplayType.HOURS.getFormattedName());
			expiration.setSystem(true);
			
			// The four boolean handling options below all default to false.
			BooleanProperty overrideDR = (BooleanProperty) PropertyServerSideFactory.createProperty(
					appId, PropertyBaseType.BOOLEAN, ":system:handling:overrideDeviceRestrictions" + section.getMessagePanelId());
			overrideDR.setDefaultValue(Boolean.FALSE);
			overrideDR.setSystem(true);
			
			BooleanProperty escalationOverride = (BooleanProperty) PropertyServerSideFactory.createProperty(
					appId, PropertyBaseType.BOOLEAN, ":system:handling:escalationOverride" + section.getMessagePanelId());
			escalationOverride.setDefaultValue(Boolean.FALSE);
			escalationOverride.setSystem(true);
			
			BooleanProperty bypassPhoneIntro = (BooleanProperty) PropertyServerSideFactory.createProperty(
					appId, PropertyBaseType.BOOLEAN, ":system:handling:bypassPhoneIntro" + section.getMessagePanelId());
			bypassPhoneIntro.setDefaultValue(Boolean.FALSE);
			bypassPhoneIntro.setSystem(true);
			
			BooleanProperty requirePhonePassword = (BooleanProperty) PropertyServerSideFactory.createProperty(
					appId, PropertyBaseType.BOOLEAN, ":system:handling:requireAuthentication" + section.getMessagePanelId());
			requirePhonePassword.setDefaultValue(Boolean.FALSE);
			requirePhonePassword.setSystem(true);
			
			SingleSelectListTextProperty voicemailOption = (SingleSelectListTextProperty) PropertyServerSideFactory.createProperty(
					appId, PropertyBaseType.LIST_TEXT_SINGLE_SELECT, ":system:handling:voiceMailOptions" + section.getMessagePanelId());
			
			// Four voicemail choices, with callback marked as the default.
			List<ListPossibleValue> voicemailValues = Arrays.asList(
					new ListPossibleValue(VoiceMailOptions.getEventValue(VoiceMailOptions.CONTENT_AND_CALLBACK), false), 
					new ListPossibleValue(VoiceMailOptions.getEventValue(VoiceMailOptions.CONTENT), false), 
					new ListPossibleValue(VoiceMailOptions.getEventValue(VoiceMailOptions.CALLBACK), true), 
					new ListPossibleValue(VoiceMailOptions.getEventValue(VoiceMailOptions.HANG_UP), false));
			
			voicemailOption.setPossibleValues(voicemailValues);
			voicemailOption.setSystem(true);
			
			// Every default item is made visible, so all seven show on a new handling section.
			PanelSectionItem prioritySectionItem = new PanelSectionItem(priority);
			prioritySectionItem.setVisible(true);

			PanelSectionItem expirationSectionItem = new PanelSectionItem(expiration);
			expirationSectionItem.setVisible(true);

			PanelSectionItem overrideDRSectionItem = new PanelSectionItem(overrideDR);
			overrideDRSectionItem.setVisible(true);

			PanelSectionItem escalationSectionItem = new PanelSectionItem(escalationOverride);
			escalationSectionItem.setVisible(true);

			PanelSectionItem bypassPhoneSectionItem = new PanelSectionItem(bypassPhoneIntro);
			bypassPhoneSectionItem.setVisible(true);

			PanelSectionItem requirePasswordSectionItem = new PanelSectionItem(requirePhonePassword);
			requirePasswordSectionItem.setVisible(true);

			PanelSectionItem voicemailSectionItem = new PanelSectionItem(voicemailOption);
			voicemailSectionItem.setVisible(true);

			// Items are placed at positions 0 to 6 in the order they were built, with priority
			// first and voicemail last.
			section.addItem(0, prioritySectionItem);
			section.addItem(1, expirationSectionItem);
			section.addItem(2, overrideDRSectionItem);
			section.addItem(3, escalationSectionItem);
			section.addItem(4, bypassPhoneSectionItem);
			section.addItem(5, requirePasswordSectionItem);
			section.addItem(6, voicemailSectionItem);
		}
		
		return section;
		
	}
	
	@Override
	public void saveMessagePanelRecipients(List<Long> recipientIds, long messagePanelId, GwtFriendlyUuid panelSectionId) 
	{
		MessagePanel messagePanel = this.messagePanelDAO.getById(messagePanelId);

		// The stored recipient list is replaced, not merged: ids left out of recipientIds are
		// dropped, and an empty list clears every recipient.
		messagePanel.getRecipients().clear();
		Iterator<Long> recipientIterator = recipientIds.iterator();
		// Add each recipient id to the panel
		while (recipientIterator.hasNext()) 
		{
			messagePanel.addRecipient(recipientIterator.next());
		}		
	
		this.messagePanelDAO.saveOrUpdate(messagePanel);
		
		//If none of the recipients has been assigned to the panel then make the Recipient Section visible
		if(recipientIds.isEmpty()) 
		{
			PanelSection panelSection = this.messagePanelDAO.getPanelSectionById(panelSectionId);
			panelSection.setVisible(true);
			this.messagePanelDAO.savePanelSection(panelSection);
		}
	}
	
	private void createOrUpdateMessagePanelDeviceFilter(long messagePanelId, DeviceFilter deviceFilter)
	{
		if (deviceFilter != null && messagePanelId > 0)
		{
			MessagePanelDeviceFilter messagePanelDeviceFilter = retrieveDeviceFilterByMessagePanelId(messagePanelId);
			// An existing filter for the panel is reused so it is updated in place; otherwise a
			// new one is made for the panel id.
			if (messagePanelDeviceFilter == null)
				messagePanelDeviceFilter= new MessagePanelDeviceFilter(messagePanelId);
			Set<MessagePanelDevice> devices = new HashSet<MessagePanelDevice>();
			// Each available device becomes one entry holding its id and its selected and visible
			// flags.
			for (Map.Entry<String, DeviceName> d : deviceFilter.getAvailableDevices().entrySet())
			{
				devices.add(new MessagePanelDevice(d.getValue().getId(), d.getValue().isSelected(), d.getValue().isVisible()));
			}
			// The stored device set is cleared and refilled, so it ends up matching the given
			// filter exactly.
			messagePanelDeviceFilter.getDevices().clear();
			messagePanelDeviceFilter.getDevices().addAll(devices);

			Set<MessagePanelDeviceGroup> deviceGroups = new HashSet<MessagePanelDeviceGroup>();
			for (Map.Entry<String, DeviceNameGroup> d : deviceFilter.getAvailableDeviceGroups().entrySet())
			{
				// The group name must equal a DeviceGroupType constant name, because valueOf
				// throws IllegalArgumentException for any other name.
				deviceGroups.add(new MessagePanelDeviceGroup(DeviceGroupType.valueOf(d.getValue().getName()), d.getValue().isSelected(), d.getValue().isVisible()));
			}
			messagePanelDeviceFilter.getDeviceGroups().clear();
			messagePanelDeviceFilter.getDeviceGroups().addAll(deviceGroups);
			
			messagePanelDeviceFilterDAO.createOrUpdateMessagePanelDeviceFilter(messagePanelDeviceFilter);
		}
	}
	
	/** {@inheritDoc}
	 */
	@Override
	public boolean getCollapseFlag(GwtFriendlyUuid panelSectionId) 
	{
		boolean returnBoolean = false;
		// Reads the stored collapsed flag of the section with this id.
		PanelSection panelSection = this.messagePanelDAO.getPanelSectionById(panelSectionId);
		returnBoolean = panelSection.isCollapsed();
		return returnBoolean;
	}
	
	/** {@inheritDoc}
	 */
	public List<Recipient> getRecipientsForMessagePanel(long messagePanelId)
	{
		List<MessagePanelRecipient> panelRecipients = this.messagePanelRecipientDAO.getMessagePanelRecipients(messagePanelId);

		List<Recipient> recipients = new ArrayList<Recipient>();
		for (MessagePanelRecipient messagePanelRecipient : panelRecipients)
		{
			// One recipient lookup per link, so the result keeps the link order and has exactly as
			// many entries as there are links.
			Recipient oneRecipient = this.recipientDAO.getRecipient(messagePanelRecipient.getRecipientId());
			recipients.add(oneRecipient);
		}

		return recipients;
	}

	@Override
	public boolean isPanelAndApplicationActive(long panelId)
	{
		return this.messagePanelDAO.isPanelAndApplicationActive(panelId);
	}
	
	/**
	 * @see MessagePanelService#retrieveApplicationName(long)
	 */
	@Override
	public String retrieveApplicationName( long panelId )
	{
		return this.messagePanelDAO.retrieveApplicationName( panelId );
	}
	
	@Override
	public boolean isFaxEnabled(long panelId)
	{
		return messagePanelDAO.isFaxEnabled(panelId);
	}

	@Override
	public List<Recipient> getRecipientsByIds(Collection<Long> recipientIds) 
	{
		return this.recipientDAO.getRecipientsByIds(recipientIds);
	}
	public void setMessagePanelDeviceFilterDAO(MessagePanelDeviceFilterDAO messagePanelDeviceFilterDAO) {
		this.messagePanelDeviceFilterDAO = messagePanelDeviceFilterDAO;
	}
	
	/**
	 * @see
	 * com.quabelor.reb.services.panel.MessagePanelService#isMessagePanelDeployable(long)
	 */
	@Override
	public boolean isMessagePanelDeployable( long panelId )
	{
		return this.messagePanelDAO.isMessagePanelDeployable( panelId );
	}
}
