/*
 * Builds, launches, halts and reports on enhanced messages made from scenarios, passing storage to
 * the DAOs and delivery to the event, notification, voice message and resource services set
 * through the setters. A launch turns an enhanced message into an event. The event is stored first
 * to get its id, then a voice recording is cloned or linked to it, then the message and the event
 * are persisted, and finally the event is injected into the notification service. The reporting
 * methods walk the notification tree under a message's source notification, treating device and
 * person notifications as leaves and team or group notifications as containers. Each collaborator
 * must be set before a method that uses it runs, because the getters are called with no null
 * checks.
 */
package com.mitebex.apex.services.messaging;

import com.mitebex.apex.component.communication.messages.SynchResourceMessage;
import com.mitebex.apex.component.communication.messages.SynchResourceMessageItem;
import com.mitebex.apex.dao.EnhancedMessageDAO;
import com.mitebex.apex.dao.MessageDAO;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.event.EventImpl;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.messaging.EnhancedMessage;
import com.mitebex.apex.model.messaging.EnhancedMessageImpl;
import com.mitebex.apex.model.messaging.EnhancedMessageMonitor;
import com.mitebex.apex.model.messaging.EnhancedMessageMonitorImpl;
import com.mitebex.apex.model.messaging.EnhancedMessagePredicate;
import com.mitebex.apex.model.messaging.EnhancedMessagePredicateImpl;
import com.mitebex.apex.model.messaging.EnhancedMessagePredicateValue;
import com.mitebex.apex.model.messaging.EnhancedMessageRecipient;
import com.mitebex.apex.model.messaging.EnhancedMessageResponse;
import com.mitebex.apex.model.messaging.EnhancedMessageResponseImpl;
import com.mitebex.apex.model.messaging.MessageDomain;
import com.mitebex.apex.model.messaging.Scenario;
import com.mitebex.apex.model.messaging.ScenarioPredicate;
import com.mitebex.apex.model.messaging.ScenarioRecipient;
import com.mitebex.apex.model.messaging.ScenarioResponse;
import com.mitebex.apex.model.messaging.VoiceMessage;
import com.mitebex.apex.model.messaging.VoiceMessageDependencyType;
import com.mitebex.apex.model.messaging.VoiceMessageImpl;
import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.NotificationResponse;
import com.mitebex.apex.model.notifications.RecipientNotification;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.resource.ResourceItem;
import com.mitebex.apex.model.resource.ResourceItemDetail;
import com.mitebex.apex.model.resource.ResourceItemImpl;
import com.mitebex.apex.model.resource.ResourceItemType;
import com.mitebex.apex.model.resource.ResourceSet;
import com.mitebex.apex.model.resource.ResourceSetType;
import com.mitebex.apex.model.resource.ResourceValue;
import com.mitebex.apex.model.resource.ResourceValueImpl;
import com.mitebex.apex.services.ResourceServiceImpl;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.node.ResourceService;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Implements <code>EnhancedMessageService</code>.
 */
public class EnhancedMessageServiceImpl implements EnhancedMessageService {
	
	/**
	 * Stores and looks up events; launch attaches, reloads and persists the event through it.
	 */
	private EventService eventService;

	/**
	 * Receives launched events and halt responses, and resolves recipient notifications by id for
	 * the delivery and fill counts.
	 */
	private NotificationService notificationService;
	
	private EnhancedMessageDAO enhancedMessageDAO;
	
	/**
	 * Only used to inject the resource synchronization message that launch builds for a voice
	 * recording.
	 */
	private MessageDAO messageDAO;
	
	/**
	 * Supplies message numbers for incident ids; makeEvent also reattaches the message domain
	 * through it.
	 */
	private MessageDomainService messageDomainService;
	
	/**
	 * Stores a launch's voice message once it is linked to the event.
	 */
	private VoiceMessageService voiceMessageService;
	
	/**
	 * Reads the scenario recording's details and stores the cloned copy when a launch needs its
	 * own voice message.
	 */
	private ResourceService resourceService;
	
	public EnhancedMessageServiceImpl()
	{
		
	}

	public EnhancedMessage createEnhancedMessage()
	{
		return new EnhancedMessageImpl();
	}

	/**
	 * Builds a new message from the scenario that has not been persisted yet, and names the
	 * launcher as its first monitor. Recipients keep their fill counts from the scenario, and only
	 * the scenario's selected predicates are carried over.
	 */
	public EnhancedMessage createEnhancedMessage(Scenario scenario, Person launcher)
	{	
		EnhancedMessage resultMessage = createEnhancedMessage();
		
		MessageDomain messageDomain = scenario.getMessageDomain();
		
		resultMessage.setLauncher(launcher);
		// The incident id joins the message domain name, the event domain id and the next message
		// number from the message domain service. For a domain named Fire with event domain id 7
		// and next number 42, the id is Fire-7-42.
		resultMessage.setIncidentId(scenario.getMessageDomain().getName() + "-" + messageDomain.getEventDomain().getId() + "-" + getMessageDomainService().nextMessageNumber(messageDomain));
		resultMessage.setAdditionalFillCount		(scenario.getAdditionalFillCount());
		resultMessage.setDescription				(scenario.getDescription());
		resultMessage.setDuration					(scenario.getDuration());
		resultMessage.setDurationDisplay			(scenario.getDurationDisplay());
		resultMessage.setMessage					(scenario.getMessage());
		resultMessage.setMessageDomain				(messageDomain);
		resultMessage.setName						(scenario.getName());
		resultMessage.setNotifyInitiation			(scenario.isNotifyInitiation());
		resultMessage.setNotifyConclusion			(scenario.isNotifyConclusion());
		resultMessage.setOrganization				(scenario.getOrganization());
		resultMessage.setOverrideDeviceHandling		(scenario.isOverrideDeviceHandling());
		resultMessage.setEscalationOverride			(scenario.getEscalationOverride());
		resultMessage.setBypassOutboundAuthentication(scenario.isBypassOutboundAuthentication());
		resultMessage.setPriority					(scenario.getPriority());
		resultMessage.setScenario					(scenario);
		resultMessage.setUniqueRecipients			(scenario.isUniqueRecipients());
		resultMessage.setEscalationOverride			(scenario.getEscalationOverride());
		// A new set is made, so later edits to the message's filter set leave the scenario's set
		// untouched.
		resultMessage.setDeviceFilters				(new HashSet<OrgDeviceName>(scenario.getDeviceFilters())); 
		
		// Add the recipients from the Scenario, correlating to the new EnhancedMessage.
		for (ScenarioRecipient scenarioRecipient : scenario.getRecipients()) 
		{
			resultMessage.addRecipient(scenarioRecipient.getRecipient(), scenarioRecipient.getFillCount());
		}
		
		// Add the responses from the Scenario, correlating to the new EnhancedMessage.
		for ( ScenarioResponse scenarioResponse : scenario.getResponses()) 
		{		
			resultMessage.addResponse(new EnhancedMessageResponseImpl(scenarioResponse));
		}
		
		// Add the monitor as the launcher, correlating to the new EnhancedMessage.
		resultMessage.addMonitor(new EnhancedMessageMonitorImpl(resultMessage, launcher));
		
		// Add predicates to the new EnhancedMessage that were instantiated as SelectedPredicates in the Scenario.
		for (ScenarioPredicate scenarioPredicate : scenario.getSelectedScenarioPredicates())  
		{	
			// Each predicate is created against the new message; makeEvent later reads their
			// actual values into the event commodity.
			resultMessage.addPredicate(new EnhancedMessagePredicateImpl(resultMessage, scenarioPredicate));					
		}
		
		return resultMessage;
	}
	
	/**
	 * launch reads the id from the returned object, so callers should use the return value rather
	 * than the argument.
	 */
	public EnhancedMessage attachEnhancedMessage(EnhancedMessage enhancedMessage)
	{
		return getEnhancedMessageDAO().attachEnhancedMessage(enhancedMessage);
	}

	public void persistEnhancedMessage(EnhancedMessage enhancedMessage)
	{
		getEnhancedMessageDAO().persistEnhancedMessage(enhancedMessage);
	}

	public void deleteEnhancedMessage(EnhancedMessage enhancedMessage)
	{
		getEnhancedMessageDAO().deleteEnhancedMessage(enhancedMessage);
	}

	/**
	 *  {@inheritDoc}
	 */
	public EnhancedMessagePredicate getEnhancedMessagePredicateById(long id)
	{
		return getEnhancedMessageDAO().getEnhancedMessagePredicateById(id);
	}

	public ResourceService getResourceService() {
		return resourceService;
	}

	public void setResourceService(ResourceService resourceService) {
		this.resourceService = resourceService;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public long launch(EnhancedMessage enhancedMessage)
	{
		return launch(enhancedMessage,null);
	}
	
	/**
	 * Launching an <code>EnhancedMessage</code> entails creating an <code>Event</code> for it and injecting that event
	 * into the <code>NotificationService</code>.
	 */
	public long launch(EnhancedMessage enhancedMessage, VoiceMessage voiceMessage)
	{
		
		// A positive id marks a message that has already been stored. Instead of reusing it, a
		// fresh message is built from its scenario with a new incident id. The launch-time
		// settings, test mode and recipients are then copied onto it, so each launch gets its own
		// record.
		if (enhancedMessage.getId() > 0) 
		{
			// We have a previous EnhancedMessage. Create a new instance from its Scenario and copy over certain attributes.
			EnhancedMessage newEM = createEnhancedMessage(enhancedMessage.getScenario(), 
															   enhancedMessage.getLauncher());
			
			newEM.setPriority						(enhancedMessage.getPriority());
			newEM.setDuration						(enhancedMessage.getDuration());
			newEM.setDurationDisplay				(enhancedMessage.getDurationDisplay());
			newEM.setOverrideDeviceHandling			(enhancedMessage.isOverrideDeviceHandling());
			newEM.setBypassOutboundAuthentication	(enhancedMessage.isBypassOutboundAuthentication());
			newEM.setEscalationOverride				(enhancedMessage.getEscalationOverride());
			newEM.setNotifyInitiation				(enhancedMessage.isNotifyInitiation());
			newEM.setNotifyConclusion				(enhancedMessage.isNotifyConclusion());	
			newEM.setDeviceFilters					(new HashSet<OrgDeviceName>(enhancedMessage.getDeviceFilters()));
			newEM.setIsTestMode				(enhancedMessage.getIsTestMode());
			
			// Add the recipients of the given EnhancedMessage to the new one
			newEM.getRecipients().clear();
			// The copy's scenario recipients are cleared just above, so the recipients and their
			// fill counts come only from the earlier message.
			for (EnhancedMessageRecipient r : enhancedMessage.getRecipients()) 
			{
				newEM.addRecipient(r.getRecipient(), r.getFillCount());
			}	
			
			enhancedMessage = newEM;
		}
		
		// Create the event and then persist it to the database. This will assign it an id that can be used later to link to 
		// the notification.
		Event event = makeEvent(enhancedMessage);
		// The event is attached first so that it has an id. The message's event id here and the
		// voice message's dependency id below both depend on that id.
		event = getEventService().attachEvent(event);
		enhancedMessage.setCreationTime(new Date());
		enhancedMessage.setEventId(event.getId());
		
		SynchResourceMessage synMessage = null;
		// A voice message passed by the caller is used as it is. Only when none is given and the
		// scenario has one is the scenario's recording cloned under a new random phrase, giving
		// this launch its own copy of the resources.
		if ((voiceMessage == null) && (enhancedMessage.getScenario().getVoiceMessage()  != null))
		{
			VoiceMessage scenVoiceMessage = enhancedMessage.getScenario().getVoiceMessage();
			ResourceItemDetail scenarioDetail = getResourceService().getResourceItemDetail(scenVoiceMessage);
			
			// A random UUID string serves as both the recording phrase and the description, and
			// the base file name is built from it, so each clone gets its own name.
			String phrase = UUID.randomUUID().toString();
			ResourceItemDetail newDetail = getResourceService().createResourceItemDetail();
			newDetail.setRecordingPhrase(phrase);
			newDetail.setDescription(phrase);
			newDetail.setEventDomain(scenarioDetail.getEventDomain());
			newDetail.setBaseFileName(ResourceServiceImpl.buildRecordingFileName( newDetail.getRecordingPhrase()));
			newDetail.setCacheable(scenarioDetail.isCacheable());
			newDetail.setTransient(scenarioDetail.isTransient());
			newDetail.setResourceItemType(ResourceItemType.MESSAGE);
			
			
			// Each item of the scenario recording is copied. Its bytes go into a new resource
			// value, and the new item reuses the item's resource set, points at the new detail and
			// starts at version 0.
			for(ResourceItem item : scenarioDetail.getItems())
			{
				ResourceSet set = item.getResourceSet();
				ResourceValue value = new ResourceValueImpl();
				
				getResourceService().attachResourceValue(item.getValue());
				value.setValueInBytes(item.getValue().getValueInBytes());
				value = getResourceService().attachResourceValue(value);
				
				getResourceService().attachResourceSet(set);
				
				ResourceItem newResource = new ResourceItemImpl();
				newResource.setResourceSet(set);
				newResource.setDetail(newDetail);
				newResource.setVersion(0);
				newResource.setValue(value);
				
				getResourceService().saveOrUpdateResourceItem(newResource);
			}
			// The cloned voice message keeps the scenario message's domain and language but refers
			// to the new phrase.
			voiceMessage = new VoiceMessageImpl(newDetail.getRecordingPhrase(), scenVoiceMessage.getDomain(), scenVoiceMessage.getLanguage());
			
		}
		
		// The event is read back by id, and the returned object replaces the local reference. The
		// voice message, the enhanced message id and the commodity data below are all set on that
		// instance before it is persisted.
		event = getEventService().getEvent(event.getId());
		if(voiceMessage != null)
		{
			// Ties the voice message to this launch's event through dependency type EVENT and the
			// event id.
			voiceMessage.setDependecyType(VoiceMessageDependencyType.EVENT.toString());
			voiceMessage.setDependecyId(enhancedMessage.getEventId());
			getVoiceMessageService().attachVoiceMessage(voiceMessage);
			
			event.setVoiceMessage(voiceMessage);
			
			// Builds a synchronization message with one item, naming the recording file under the
			// voice message's domain and the set type for its language. It is injected only after
			// the event and the message are persisted.
			synMessage = new SynchResourceMessage();
			SynchResourceMessageItem sitem = new SynchResourceMessageItem();
			sitem.setDomain(voiceMessage.getDomain());
			
			String identifier = ResourceServiceImpl.buildRecordingFileName(voiceMessage.getPhrase());
			// The extension check ignores case, so a name ending in .Vox is left as it is. When
			// the name lacks the extension, a lowercase .vox is appended.
			if(!identifier.toUpperCase().endsWith(".VOX"))
			{
				//fall back
				identifier += ".VOX".toLowerCase();
			}
			sitem.setItemIdentifier(identifier);
			sitem.setSetType(ResourceSetType.getVoiceLanguageSetType(voiceMessage.getLanguage()));
			
			synMessage.addItem(sitem);
			
		}
		
		// Attaching the message yields the id that the event then records. The returned instance
		// replaces the local one, so later steps work on it.
		enhancedMessage = attachEnhancedMessage(enhancedMessage);
		event.setEnhancedMessageId(enhancedMessage.getId());
		// The bypass flag and the device filter names go into the event commodity beside the data
		// makeEvent added.
		event.getEventCommodity().addData("bypassOutboundAuthentication", enhancedMessage.isBypassOutboundAuthentication());
		attachDeviceFilterCommodity(event, enhancedMessage);
		// The event and the message are persisted first. Then the recording sync message is
		// injected, and only after that the event itself.
		getEventService().persistEvent(event);
		persistEnhancedMessage(enhancedMessage);
		if(synMessage != null)
		{
			getMessageDAO().injectMessage(synMessage);
		}
		getNotificationService().injectEventMessage(event);
		
		// The caller gets the event id, not the enhanced message id.
		return event.getId();
	
	}

	/**
	 * Adds the names of the message's device filters as a list under deviceNamefilter; with no
	 * filters, an empty list is still added.
	 */
	private void attachDeviceFilterCommodity(Event event,
			EnhancedMessage enhancedMessage) {
		
		List deviceFilters = new ArrayList();
		for(OrgDeviceName orgDevice : enhancedMessage.getDeviceFilters())
		{
			deviceFilters.add(orgDevice.getName());
		}
		
		event.getEventCommodity().addData("deviceNamefilter", deviceFilters);
	
	}

	public EnhancedMessageRecipient attachEnhancedMessageRecipient(EnhancedMessageRecipient enhancedMessageRecipient) 
	{
		return getEnhancedMessageDAO().attachEnhancedMessageRecipient(enhancedMessageRecipient);
	}
	
	public void persistEnhancedMessageRecipient(EnhancedMessageRecipient enhancedMessageRecipient) 
	{
		getEnhancedMessageDAO().persistEnhancedMessageRecipient(enhancedMessageRecipient);
	}
	
	public EnhancedMessageResponse attachEnhancedMessageResponse(EnhancedMessageResponse enhancedMessageResponse) 
	{	
		return getEnhancedMessageDAO().attachEnhancedMessageResponse(enhancedMessageResponse);
	}
	
	public void persistEnhancedMessageResponse(EnhancedMessageResponse response)
	{
		getEnhancedMessageDAO().persistEnhancedMessageResponse(response);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public List<EnhancedMessage> getEnhancedMessagesByPersonDate( Person person, Date startDate, Date endDate ) 
	{
		return getEnhancedMessageDAO().getEnhancedMessagesByPersonDate( person, startDate, endDate );
	}
	
	/**
	 * {@inheritDoc}
	 */
	public List<EnhancedMessage> getEnhancedMessagesByPersonDateEventIncident ( Person person, Date startDate, Date endDate, Long eventId, String incedentId) 
	{
		return getEnhancedMessageDAO().getEnhancedMessagesByPersonDateEventIncident( person, startDate, endDate, eventId, incedentId);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public List<EnhancedMessage> getEnhancedMessagesByIds( Collection<String> ids )
	{
		List enhancedMessages = new ArrayList();
		for (String id : ids) {
			// Each id is parsed with Long.parseLong, so a non-numeric string throws
			// NumberFormatException. Results follow the input order, with one entry per id,
			// duplicates included.
			long realId = Long.parseLong(id);
			enhancedMessages.add(getEnhancedMessage(realId));
		}
		return enhancedMessages;
	}

	/**
	 * {@inheritDoc}
	 */
	public List<EnhancedMessage> getEnhancedMessagesByScenario( Scenario scenario )
	{
		return getEnhancedMessageDAO().findEnhancedMessagesByScenario( scenario );
	}
	
	/**
	 * {@inheritDoc}
	 */
	public List<EnhancedMessage> getActiveEnhancedMessagesByLauncher(Person person) {
		
		return getEnhancedMessageDAO().getActiveEnhancedMessagesByLauncher( person );
	}
	
	/**
	 *  {@inheritDoc}
	 */
	public EnhancedMessage getEnhancedMessageByName(Organization org, String enhancedMessageName) 
	{
		return getEnhancedMessageDAO().getEnhancedMessageByName(org, enhancedMessageName);
	}

	@SuppressWarnings("unchecked")
	public List<EnhancedMessage> getEnhancedMessagesByOrganization(Organization org) {
		return getEnhancedMessageDAO().getEnhancedMessagesByOrganization(org);
	}
	
	public EnhancedMessageDAO getEnhancedMessageDAO() {
		return enhancedMessageDAO;
	}

	public void setEnhancedMessageDAO(EnhancedMessageDAO enhancedMessageDAO) {
		this.enhancedMessageDAO = enhancedMessageDAO;
	}

	@SuppressWarnings("unchecked")
	public EnhancedMessageMonitor attachEnhancedMessageMonitor(
			EnhancedMessageMonitor monitor) {
		return getEnhancedMessageDAO().attachEnhancedMessageMonitor(monitor);	
	}	

	@SuppressWarnings("unchecked")

	public EnhancedMessage getEnhancedMessage(long enhancedMessageId) {
		return getEnhancedMessageDAO().getEnhancedMessageById(enhancedMessageId);
	}

	@SuppressWarnings("unchecked")
	public void persistEnhancedMessageMonitor(EnhancedMessageMonitor monitor) {	
		getEnhancedMessageDAO().persistEnhancedMessageMonitor(monitor);
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public int getMiscFillCount( EnhancedMessage enhancedMessage )
	{
		// Counts the direct device or person children of the source notification that have at
		// least one fill, so each adds at most one. A message without a notification gives 0.
		int miscFillCount = 0;

		SourceNotification sourceNotification = enhancedMessage.getNotification();
		
		if( sourceNotification != null )
		{
			for( Notification notification: sourceNotification.getChildren() )
			{
				if( notification.isRecipientNotification() )
				{
					if( ( notification.getCategory() == NotificationCategory.DEVICE ) ||
						( notification.getCategory() == NotificationCategory.PERSON ) )
					{
						if( countFilledNotifications( notification, enhancedMessage.getResponses(), false ) > 0 )
						{
							miscFillCount++;
						}
					}
				}
			}
		}
		
		return miscFillCount;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public Map<String,Integer> getResponseTallyMap( EnhancedMessage enhancedMessage )
	{
		// Every response name starts at zero, so responses nobody chose still appear. The keys
		// keep the message's own spelling, which the tally lookups rely on.
		Map<String,Integer> tally = new HashMap<String,Integer>();

		Map<String,EnhancedMessageResponse> responses = enhancedMessage.getResponses();
		for( String response: responses.keySet() )
		{
			tally.put( response, new Integer( 0 ) );
		}

		SourceNotification notification = enhancedMessage.getNotification();
		// Without a source notification, the all-zero tally is returned.
		if(notification == null) return tally; 
		
		for( Notification aNotification : notification.getChildren() )
		{
			if( aNotification.isRecipientNotification() )
			{
				// Only recipient notifications among the direct children are walked; recursion
				// reaches the people and devices inside teams and groups.
				addToResponseTallyMapForRecipient( tally, (RecipientNotification)aNotification, enhancedMessage.getResponses().keySet() );
			}
		}

		return tally;
	}

	/**
	 * addToResponseTallyMapForRecipient
	 * 
	 * recurses notifications and increments the tally of each responded recipient's first valid response
	 * 
	 * @param tallyMap counts per response
	 * @param recipientNotification the notification to count
	 * @param validResponses the accepted responses
	 */
	@SuppressWarnings("unchecked")
	public void addToResponseTallyMapForRecipient( Map<String,Integer> tallyMap, RecipientNotification recipientNotification, Collection<String> validResponses )
	{
		// Device and person notifications are leaves. The earliest valid response is mapped to the
		// message's spelling, for example yes to Yes, and counted only when the delivery status is
		// RESPONDED. A person's device children are not visited here, so a person counts at most
		// once.
		if( recipientNotification.isDeviceNotification() || recipientNotification.isPersonNotification() )
		{
			NotificationResponse response = getFirstValidResponse( recipientNotification, validResponses );
			if( response != null )
			{
				String responseString = getRealResponseString(response.getResponse(), validResponses);
				// The map must already hold every valid response name, as getResponseTallyMap sets
				// up; otherwise get returns null here.
				int prevCount = ( tallyMap.get( responseString ) ).intValue();
				if( recipientNotification.getDeliveryStatus().compareTo( DeliveryStatus.RESPONDED ) == 0 )
				{
					prevCount++;
					tallyMap.put( responseString, prevCount );
				}	
			}
		}
		else if(recipientNotification.isTeamNotification() || recipientNotification.isGroupNotification())
		{
			// Teams and groups add only through their recipient children; other categories add
			// nothing.
			for(Notification child : recipientNotification.getChildren())
			{
				if(child.isRecipientNotification())
				{
					addToResponseTallyMapForRecipient( tallyMap, (RecipientNotification)child, validResponses );
				}
			}
		}
	}

	/**
	 * True when the response equals any valid response, ignoring case; a null response or a null
	 * collection gives false.
	 */
	private boolean checkResponseIgnoreCase(String response,
			Collection<String> validResponses) 
	{
		
		if( response != null && validResponses != null)
		{
			for(String validResponse: validResponses)
			{
				if(response.equalsIgnoreCase(validResponse))
				{
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Returns the valid response's own spelling for a match that ignores case, or null. With valid
	 * responses Yes and No, a reply of YES yields Yes.
	 */
	private String getRealResponseString(String response,
			Collection<String> validResponses) {
		
		if( response != null && validResponses != null)
		{
			for(String validResponse: validResponses)
			{
				if(response.equalsIgnoreCase(validResponse))
				{
					return validResponse;
				}
			}
		}
		return null;
	}
	
	/**
	 * Only the earliest valid response is recognized for each Recipient.
	 * For Person Notifications the responses of the child Notifications are taken into account as well.
	 * 
	 * @param recipientNotification the notification to inspect
	 * @param validResponses the accepted responses
	 * @return the earliest valid response, or null if there is none
	 */
	public NotificationResponse getFirstValidResponse( RecipientNotification recipientNotification,
															  Collection<String> validResponses 
															)
	{
		// Responses are compared with before, so when two valid responses have the same time, the
		// one seen first is kept.
		NotificationResponse firstResponse = null;
		
		//
		// Device
		//
		if( recipientNotification.isDeviceNotification() )
		{
			// Example: a device has replies Yes at 10:05, maybe at 10:01 and No at 10:03, and the
			// valid responses are Yes and No. Yes is taken first, maybe is skipped as invalid, and
			// No replaces Yes as earlier, so No is returned.
			for( NotificationResponse response : recipientNotification.getNotificationResponses() )
			{
				if(	( ( firstResponse == null ) || 
						( response.getResponseTime().before(firstResponse.getResponseTime()) ) 
					) && 
					( checkResponseIgnoreCase( response.getResponse(), validResponses ) ) 
				  ) 
				{
					firstResponse = response;
				}
			}
		}
		
		//
		// Person
		//
		else if( recipientNotification.isPersonNotification() )
		{
			//
			// recurse to find best device response in case person has more than one
			//
			for(Notification child : recipientNotification.getChildren() )
			{
				// A person's children are searched first, each by recursion. The earliest valid
				// response among them becomes the baseline that the person's own responses must
				// beat.
				if(child.isRecipientNotification())
				{
					NotificationResponse response = getFirstValidResponse((RecipientNotification)child, validResponses);
					if((response != null) &&
					   ((firstResponse == null) ||
						(response.getResponseTime().before(firstResponse.getResponseTime()))) 										                          
					)
					{
						firstResponse = response;
					}
				}
			}
			
			//
			// then look at the person's own responses
			//
			for( NotificationResponse response : recipientNotification.getNotificationResponses() )
			{
				if(	( ( firstResponse == null ) || 
						( response.getResponseTime().before(firstResponse.getResponseTime()) ) 
					) && 
					( checkResponseIgnoreCase( response.getResponse(), validResponses ) ) 
				  ) 
				{
					firstResponse = response;
				}
			}
		}
		
		//
		// Group
		//

		if( recipientNotification.isGroupNotification() )
		{
			// Groups are checked only against their own responses. Teams and other categories
			// match no branch and get null.
			for( NotificationResponse response : recipientNotification.getNotificationResponses() )
			{
				if(	( ( firstResponse == null ) || 
						( response.getResponseTime().before(firstResponse.getResponseTime()) ) 
					) && 
					( checkResponseIgnoreCase( response.getResponse(), validResponses ) ) 
				  ) 
				{
					firstResponse = response;
				}
			}

		}
		
		return firstResponse;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getMiscDeliveredCount( EnhancedMessage enhancedMessage )
	{
		// Counts the device and person recipients that have at least one delivered notification.
		// Each is looked up by the source notification id and the recipient's target name, and
		// only the first id returned is used.
		int miscDeliveryCount = 0;
		for( EnhancedMessageRecipient enhancedMessageRecipient: enhancedMessage.getRecipients() )
		{
			Recipient recipient = enhancedMessageRecipient.getRecipient();

			if( ( recipient.getCategory() == RecipientCategory.DEVICE ) ||
				( recipient.getCategory() == RecipientCategory.PERSON ) )
			{
				SourceNotification sourceNotification = enhancedMessageRecipient.getEnhancedMessage().getNotification();
				// When the recipient's message has no source notification, the method returns 0 at
				// once.
				if(sourceNotification==null) return 0;
				
				List notificationIds = getNotificationService().getRecipientNotificationIds( sourceNotification.getId(), recipient.getTargetName() ); 
				// A recipient with no matching notification is skipped, and the count goes on with
				// the next recipient.
				if((notificationIds==null) || (notificationIds.size() == 0)) continue;
				
				RecipientNotification recipientNotification = getNotificationService().getRecipientNotification( (Long)notificationIds.get(0) );
				if(recipientNotification==null) continue;
				
				if( countDeliveredNotifications( recipientNotification ) > 0 )
				{
					miscDeliveryCount++;
				}
			}
		}
		
		return miscDeliveryCount;
	}
	/**
	 * {@inheritDoc}
	 */
	public int getRecipientFillCount( EnhancedMessageRecipient enhancedMessageRecipient )
	{
		Recipient recipient = enhancedMessageRecipient.getRecipient();
		SourceNotification sourceNotification = enhancedMessageRecipient.getEnhancedMessage().getNotification();
		
		if(sourceNotification==null) return 0;
		
		// Only the first notification id found for the recipient's target name is examined. A
		// missing source notification, id list or notification gives 0.
		List notificationIds = getNotificationService().getRecipientNotificationIds( sourceNotification.getId(), recipient.getTargetName() ); 
		if((notificationIds==null) || (notificationIds.size() == 0)) return 0;
		
		RecipientNotification recipientNotification = getNotificationService().getRecipientNotification( (Long)notificationIds.get(0) );		
		if(recipientNotification==null) return 0;
		
		// Passing false means only responses marked as affecting the fill are counted.
		return countFilledNotifications( recipientNotification, enhancedMessageRecipient.getEnhancedMessage().getResponses(), false );
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getRecipientDeliveredCount( EnhancedMessageRecipient enhancedMessageRecipient )
	{
		Recipient recipient = enhancedMessageRecipient.getRecipient();
		SourceNotification sourceNotification = enhancedMessageRecipient.getEnhancedMessage().getNotification();
		
		if(sourceNotification==null) return 0;
		
		// Same lookup as the fill count, followed by the delivered count of that one notification.
		List notificationIds = getNotificationService().getRecipientNotificationIds( sourceNotification.getId(), recipient.getTargetName() ); 
		if((notificationIds==null) || (notificationIds.size() == 0)) return 0;
		
		RecipientNotification recipientNotification = getNotificationService().getRecipientNotification( (Long)notificationIds.get(0) );
		if(recipientNotification==null) return 0;
		
		return countDeliveredNotifications( recipientNotification );
	}
	
	/**
	 * recursively counts the delivered notifications for the recipient notification
	 * 
	 * @param notification - the notification to count
	 * @return a cumulative count
	 */
	@SuppressWarnings("unchecked")
	private int countDeliveredNotifications( Notification notification )
	{
		// A person notification counts as one delivery on its own, without looking at its devices.
		// For a team holding two people and a device, the people add 1 each and the device child
		// is skipped, giving 2.
		if(notification.getCategory()==NotificationCategory.PERSON)
		{
			return 1;
		}
		
		Set<Notification> notificationsToCount = notification.getChildren();

		int notificationCount = 0;
		
		// A null child set gives 0.
		if( notificationsToCount != null )
		{
			for( Notification aNotification: notificationsToCount )
			{
				NotificationCategory cat = aNotification.getCategory();
				
				// Device and live children are never counted; any other child is counted by
				// recursion.
				switch(cat)
				{
					case DEVICE:
					case LIVE:
						break;
					default:
						notificationCount += countDeliveredNotifications( aNotification );
				}

			}
		}

		return notificationCount;
	}

	/**
	 * recursively counts the filled notifications for the recipient notification
	 * 
	 * @param recipientNotification the notification to count
	 * @param enhancedMessageResponses the responses of the enhanced message, by name
	 * @param countAllResponses whether responses that don't affect the fill count as well
	 * @return a cumulative count
	 */
	@SuppressWarnings("unchecked")
	private int countFilledNotifications( Notification recipientNotification, 
											   Map<String,EnhancedMessageResponse> enhancedMessageResponses, 
											   boolean countAllResponses 
											 )
	{
		// Person and device notifications are leaves, and the cast requires them to be recipient
		// notifications. Example: Yes is marked as affecting the fill and No is not. A person
		// whose earliest valid reply is yes, with status RESPONDED, gives 1. A reply of no gives 0
		// unless countAllResponses is true.
		if(recipientNotification.getCategory()==NotificationCategory.PERSON || 
		   recipientNotification.getCategory()==NotificationCategory.DEVICE)
		{
			NotificationResponse response = getFirstValidResponse((RecipientNotification)recipientNotification, enhancedMessageResponses.keySet());
			if(response==null) return 0;
			
			String reply = getRealResponseString(response.getResponse(), enhancedMessageResponses.keySet());
			
			// loop through the responses looking for a "fill."  If "countAllResponses" is false, a response only counts
			// when its affects-fill attribute is true.
			for( Map.Entry<String,EnhancedMessageResponse> entry: enhancedMessageResponses.entrySet() )
			{
				EnhancedMessageResponse enhancedMessageResponse = (EnhancedMessageResponse)entry.getValue();
				
				// Names are matched ignoring case. A matching response whose notification is not
				// in RESPONDED status ends the search with 0.
				if(enhancedMessageResponse.getName().equalsIgnoreCase(reply) && 
				   (enhancedMessageResponse.isAffectsFill() || countAllResponses == true))
				{
					// we have found a good response, but still need to determine if it is a fill
					// by looking at the notification delivery status
					if(recipientNotification.getDeliveryStatus().compareTo( DeliveryStatus.RESPONDED ) == 0)
					{
						return 1;
					}
					break;
				}
				
			}
			
			return 0;
		}
		
		int notificationCount = 0;
		
		NotificationCategory cat = recipientNotification.getCategory();
		
		// Live notifications add nothing; teams, groups and other categories sum the counts of all
		// their children by recursion.
		switch(cat)
		{
			case DEVICE:
			case LIVE:
				break;
			default:
				Set<Notification> notifications = recipientNotification.getChildren();
				for( Notification aNotification: notifications )
				{
					notificationCount += countFilledNotifications( aNotification, enhancedMessageResponses, countAllResponses );
				}
		}	

		return notificationCount;
	}	

	public EventService getEventService() {
		return eventService;
	}

	public void setEventService(EventService eventService) {
		this.eventService = eventService;
	}

	public NotificationService getNotificationService() {
		return notificationService;
	}

	public void setNotificationService(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	public MessageDomainService getMessageDomainService() {
		return messageDomainService;
	}

	public void setMessageDomainService(MessageDomainService messageDomainService) {
		this.messageDomainService = messageDomainService;
	}

	private Event makeEvent(EnhancedMessage enhancedMessage) 
	{
		
		// Builds an unsaved event carrying the message's incident id, event domain, organization
		// and enhanced message id. Its commodity holds the recipients, the payload, the sender
		// details and the predicate values.
		EventImpl event = new EventImpl();
	
		// Tie to the domain. Like other objects, the domain can be assumed
		// to exist. 
				
		event.setIncidentId(enhancedMessage.getIncidentId());
		event.setDomain(enhancedMessage.getMessageDomain().getEventDomain());
		
		// Tie to the company of the enhanced message.
		
		event.setCompanyId(enhancedMessage.getOrganization().getId());
		event.setCompanyName(enhancedMessage.getOrganization().getName());
		
		getMessageDomainService().attachMessageDomain(enhancedMessage.getMessageDomain());
		event.setDomainName(enhancedMessage.getMessageDomain().getEventDomain().getName());
		
		// launch sets this again from the attached message before persisting the event.
		event.setEnhancedMessageId(enhancedMessage.getId());
		
		// Set up the list of recipients

		List recipients = new ArrayList();
		for (EnhancedMessageRecipient recipient : enhancedMessage.getRecipients()) {
			// Recipients are listed by notification target name, in the order the message returns
			// them.
			recipients.add(recipient.getRecipient().getNotificationTargetName());
		}
		event.getEventCommodity().addData("recipients", recipients);
		
		// Set up the message payload.
		
		if (!StringUtility.isEmptyString(enhancedMessage.getMessage())) {
            // The payload key is added only when StringUtility.isEmptyString reports the message
            // as not empty.
            event.getEventCommodity().addData("payload", enhancedMessage.getMessage());
        }
		
		Person sender = enhancedMessage.getLauncher();
		// Sender data is added only when a launcher is set. The organization, first name and last
		// name entries are each skipped when null.
		if (sender != null) {
			
			// Give the event the sender information if the sender
			// is known.

			event.setSender(sender.getTargetName());
			event.getEventCommodity().addData("sender", sender.getTargetName());
			if (sender.getOrganization() != null) {
				event.getEventCommodity().addData("organization", sender.getOrganization().getName());
			}
			if (sender.getFirstName() != null) {
				event.getEventCommodity().addData("firstName", sender.getFirstName());
			}
			if (sender.getLastName() != null) {
				event.getEventCommodity().addData("lastName", sender.getLastName());
			}
	   	}
		
		// Add the actual values of each predicate to the event commodity.
		for (Predicate predicate : enhancedMessage.getPredicates()) {
			List valueList = new ArrayList();
			// Each predicate must be an EnhancedMessagePredicate. Its actual values are added as a
			// list under the predicate's own name, so predicate names share the commodity keys
			// with the entries above.
			for (EnhancedMessagePredicateValue value : ((EnhancedMessagePredicate)predicate).getActualValues())
			{
				valueList.add(value.getValue());
			}
			event.getEventCommodity().addData(predicate.getName(), valueList);
		}
	
		return event;
	}

	public boolean haltEnhancedMessage( long enhancedMessageId, Person halter) 
	{	
		
		// Halts with the halter recorded as responding from a browser device.
		return haltEnhancedMessage(enhancedMessageId, halter, DeviceType.BROWSER);
	}
	
	public boolean haltEnhancedMessage( long enhancedMessageId, Person halter, DeviceType deviceType ) 
	{	
		EnhancedMessage em = getEnhancedMessage( enhancedMessageId );
		
		attachEnhancedMessage(em);
		
		// A halt goes through only once. A message that has a completion status or a halter gives
		// false, as does one with no source notification. Otherwise a HALT response is injected
		// against the source notification from the halter and device type, and the halter is
		// saved.
		if ((em.getCompletionStatus() == null) && (em.getHalter() == null))
		{
			if(em.getNotification() != null)
			{
				getNotificationService().injectResponseMessage(em.getNotification().getId(), NotificationEventStatus.RECEIVED_RESPONSE, "HALT", halter, deviceType );
				em.setHalter(halter);
				persistEnhancedMessage(em);
				return true;
			}
			
		}
		
		return false;		
	}
	
	/**
	 * Set the voice message service
	 * 
	 * @param voiceMessageService Voice Message Service
	 */
	public void setVoiceMessageService(VoiceMessageService voiceMessageService) {
		this.voiceMessageService = voiceMessageService;
	}
	
	/**
	 * Get the voice message service
	 * 
	 * @return Voice Message Service
	 */
	public VoiceMessageService getVoiceMessageService() {
		return voiceMessageService;
	}
	
	/**
	 * Used only by launch, to inject the recording synchronization message.
	 */
	public MessageDAO getMessageDAO() {
		return messageDAO;
	}
	public void setMessageDAO(MessageDAO messageDAO) {
		this.messageDAO = messageDAO;
	}
}
