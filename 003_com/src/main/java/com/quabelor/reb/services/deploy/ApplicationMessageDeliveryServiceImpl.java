/*
 * Turns an ApplicationMessageHeader and a list of property values into one event and returns that
 * event's id. sendApplicationMessage first checks the required header fields, then runs three
 * validators in turn (properties, recipient names, device filter), throwing on the first group
 * that has errors. It then fills a Hashtable of string tokens from the header, the option map and
 * each property value, creating a runtime voice resource for each recorded text value, and passes
 * the tokens to EventService.addEvent. With the new event's id it saves a creation audit and one
 * audit per response choice of the presentation, then ties the runtime recordings to that event.
 * All collaborators arrive through setters and must be set before the first send.
 */
package com.quabelor.reb.services.deploy;

import com.mitebex.apex.audit.TelviRoAuditEvent;
import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.ProcessAuditEvent;
import com.mitebex.apex.audit.messages.RebEventCreateMessage;
import com.mitebex.apex.audit.messages.ResponseDefinedMessage;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.services.messaging.VoiceMessageService;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.apex.services.node.ResourceService;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.reb.client.deploy.ConferenceBridge;
import com.quabelor.reb.client.deploy.DeviceFilter;
import com.quabelor.reb.client.deploy.DocumentUpload;
import com.quabelor.reb.client.panel.Presentation;
import com.quabelor.reb.client.panel.ResponseChoice;
import com.quabelor.reb.client.properties.Translation;
import com.quabelor.reb.client.properties.value.PropertyValue;
import com.quabelor.reb.client.properties.value.TextPropertyValue;
import com.quabelor.reb.client.validation.ValidationResult;
import com.quabelor.reb.client.validation.ValidationResults;
import com.quabelor.reb.exceptions.ValidationException;
import com.quabelor.reb.helper.ListUtil;
import com.quabelor.reb.helper.NullUtil;
import com.quabelor.reb.services.activityupdates.ActivityUpdatesService;
import com.quabelor.reb.services.panel.MessagePanelService;
import com.quabelor.reb.services.properties.PropertyService;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ApplicationMessageDeliveryServiceImpl implements
		ApplicationMessageDeliveryService {

	/**
	 * Field keys under which recipient and device-filter errors are reported in a
	 * ValidationResult.
	 */
	private static final String RECIPIENTS_TARGET_NAME = "targetName";
	private static final String DEVICE_FILTER = "deviceFilter";
	
	/**
	 * Collaborators injected by the setters below; none is checked for null, so a missing one
	 * fails with NullPointerException at its first use in sendApplicationMessage.
	 */
	private EventService eventService;
	private PropertyService propertyService;
	private MessagePanelService messagePanelService;
	private AuditService auditService;
	private ActivityUpdatesService activityUpdatesService;
	private ResourceService resourceService;
	private VoiceMessageService voiceMessageService;
	
	/**
	 * Each validation group that fails is thrown as its own ValidationException holding only that
	 * group's results, so property errors hide any recipient or device-filter errors in the same
	 * call. isPreview adds the "DEV_" id prefix and leaves out the initiator and site names.
	 */
	public long sendApplicationMessage(ApplicationMessageHeader messageHeader,
										List<PropertyValue> propertyValueList, 
										Person person,
										boolean isPreview) throws ValidationException {		
		
		//Perform minimal validation
		NullUtil.assertNotNull(messageHeader.getCompanyName(), "messageHeader.CompanyName");
		NullUtil.assertNotNull(messageHeader.getSenderTargetName(), "messageHeader.");
		NullUtil.assertNotNull(messageHeader.getDomainName(), "messageHeader.DomainName");
		NullUtil.assertNotNull(messageHeader.getRecipients(), "messageHeader.Recipients");
		// Read once here for the null and empty checks; the token at 119 reads it from the header
		// again.
		String recipientsTargetNames = messageHeader.getRecipients().getTargetNamesAsString();
		NullUtil.assertNotNull(recipientsTargetNames, "messageHeader.Recipients");
		NullUtil.assertNotNull(messageHeader.getOptionHandling(), "messageHeader.OptionHandling");
		NullUtil.assertNotNull(messageHeader.getOptionHandling().getPriority(), "optionHandling.Priority");		
		
		//Validate result properties.  If any invalid properties exist 
		//Throw a ValidationException
		ValidationResults results = validateProperties(propertyValueList);
		// Properties are checked before recipients and devices, so a caller sees at most one group
		// of errors per attempt.
		if (results.hasErrors()) {
			ValidationException ex = new ValidationException();
			ex.setValidationResults(results);
			throw ex;			
		}
		
		//Ensure that recipients target names were provided.
		//If not throw a ValidationException
		ValidationResults recipientValidationResults = validateTargetNames(messageHeader.getCompanyName(), recipientsTargetNames);
		if (recipientValidationResults.hasErrors()) {
			ValidationException ex = new ValidationException();
			ex.setValidationResults(recipientValidationResults);
			throw ex;						
		}
		
		//Ensure that the device filter has at least one device selected 
		//or the device filter is null.  If not throw a ValidationException
        ValidationResults deviceFilterValidationResults = validateDeviceFilter(messageHeader.getDeviceFilter());
        if (deviceFilterValidationResults.hasErrors()) {
                ValidationException ex = new ValidationException();
                ex.setValidationResults(deviceFilterValidationResults);
                throw ex;       
        }
		
		//Build the event token list
		Hashtable<String, String> eventTokens = new Hashtable<String, String>();
		eventTokens.put(	"recipients",
							messageHeader.getRecipients().getTargetNamesAsString());
		// The teams token is written only for a non-empty value, because a Hashtable cannot hold a
		// null value.
		if (!StringUtility.isEmptyString(messageHeader.getEventTeams())) {
			eventTokens.put("xm_event_teams", 
							messageHeader.getEventTeams());
		}
		// Always present, stored as the text "true" or "false".
		eventTokens.put("xm_webServiceInitiated",
						Boolean.toString(messageHeader.isWebServiceInitiated()));

		//Add device filter names
		if (messageHeader.getDeviceFilter() != null) {
		    String deviceNames = messageHeader.getDeviceFilter().getSelectedDeviceNamesAsString();
		    // An empty name list adds no token, which is the same as sending with no device
		    // filter.
		    if (deviceNames != null && !deviceNames.isEmpty()) {
		       eventTokens.put("deviceNameFilter", deviceNames);
		    }
		}

		//TODO: figure out how to use token constants from alarm point project
		Map<String, String> options = messageHeader.getOptionHandling().getOptionHandlingMap();
		// Option entries are added after the header tokens, so an option whose key matches one of
		// them replaces it; the Hashtable also rejects null keys and values in the map.
		eventTokens.putAll(options);
   
        List<String> recordingPhrases = new ArrayList<String>();

		// Null entries are skipped. A text value gives one token per non-empty translation plus an
		// optional recording token, and any other value gives one "xAppProp_" token.
		for (PropertyValue p : propertyValueList) {
			if (p != null) {
				if (p instanceof TextPropertyValue) {
					TextPropertyValue textPropertyValue = (TextPropertyValue) p;
					for (Translation translation : textPropertyValue.getValue()) {
						if (!NullUtil.nullCleanString(translation.getValue()).isEmpty()) {
							// For a property named Site with a translation in language fr this
							// builds "xAppProp_Lang_Site#fr".
							String tokenKey = "xAppProp_Lang_" + p.getProperty().getName() + "#" + translation.getLanguage();
							eventTokens.put(tokenKey, translation.getValue());
						}
					}
					String recordingName = textPropertyValue.getRecordingName();
					if (recordingName != null) {
						/* Create a runtime resource for the recording */
						recordingName = resourceService.createRuntimeResourceForRebScenarios(recordingName);
						recordingPhrases.add(recordingName);
						eventTokens.put("xAppPropPhrase_" + p.getProperty().getName(), recordingName);
					}
                } else {
                    // A null or empty value is stored as "" because the Hashtable rejects null
                    // values.
                    String propertyValue = StringUtility.isEmptyString(p.getValueAsString()) ? "" : p.getValueAsString();
					eventTokens.put("xAppProp_" + p.getProperty().getName(), propertyValue);
                }
            }
		}
		
		if (isPreview) {
			// Preview events get this prefix on their incident id.
			eventTokens.put("incident_id_prefix", "DEV_");
		}
		
		//Add conference bridge information if necessary
		ConferenceBridge conferenceBridge = messageHeader.getConferenceBridge();
		boolean isConferenceBridge = false;
		Long conferenceId = null;
		// A non-null bridge sets the flag even when its id is missing or unparseable: "12345"
		// yields 12345L, while "abc" leaves conferenceId null.
		if (conferenceBridge != null) {
			if (conferenceBridge.getConferenceId() != null) {
				try { 
					conferenceId = Long.parseLong(conferenceBridge.getConferenceId());
				} catch (NumberFormatException e) {
					//If this fails than the conferenceId variable could be left null
				}
			}		
        	isConferenceBridge = true;
		}
		
		// Each callback URL becomes a token only when non-empty.
		if (!StringUtility.isEmptyString(messageHeader.getEventStatusCallback())) {
			eventTokens.put("eventStatusCallbackUrl", messageHeader.getEventStatusCallback());
		}
		
    	if (!StringUtility.isEmptyString(messageHeader.getDeliveryStatusCallback()))
    		eventTokens.put("deliveryStatusCallbackUrl", messageHeader.getDeliveryStatusCallback());
    	
    	if (!StringUtility.isEmptyString(messageHeader.getResponseStatusCallback()))
    		eventTokens.put("responseStatusCallbackUrl", messageHeader.getResponseStatusCallback());
    	// Adds the attachment tokens, or nothing when there is no usable upload.
    	addFileAttachments(messageHeader.getDocumentUpload(), eventTokens);
    	
		// Initiator and site names are added only for real sends, not previews.
		if (!isPreview){
			if (person != null) {
				eventTokens.put("initiator", person.getFullName());
			}
			
			// Site names are joined with "," into a single token value.
			if (messageHeader.getSiteNames() != null && 
				!messageHeader.getSiteNames().isEmpty()) {
				eventTokens.put("siteNames", 
						    	ListUtil.listToString(messageHeader.getSiteNames(), ","));
			}
		}
		
		// The event is created only after every token is in place; its id and company id drive all
		// the audit and recording steps below.
		Event event = eventService.addEvent(
										  	messageHeader.getCompanyId(), 
											messageHeader.getCompanyName(),
											messageHeader.getApplicationName(), 
											messageHeader.getMessagePanelName(),
											messageHeader.getSenderTargetName(), 
											messageHeader.getDomainName(),
											messageHeader.getMessagePanelId(),
											messageHeader.getPresentationId(),
											eventTokens,
											isConferenceBridge,
											conferenceId);    
		

		
       	/*
         * Create audit records for the event.
         */
        TelviRoAuditEvent ae = ProcessAuditEvent.createEvent(
        															event.getId(), 
        															TelviRoAuditEventType.REB_EVENT_CREATE, 
        															event.getCompanyId());
        
        // The options must contain "duration" as a whole number of seconds, for example "30" gives
        // 30000 ms; a missing or non-numeric value throws NumberFormatException after the event
        // already exists.
        long durationInMs = Long.parseLong(options.get("duration")) * 1000L;
        // The create audit records the current time and the duration in milliseconds.
        ae.setTokenMessage(new RebEventCreateMessage(System.currentTimeMillis(), durationInMs).getTokenMessage());
        auditService.saveOrUpdateAuditEvent(ae);

		// The presentation is looked up by the same id given to addEvent, and one RESPONSE_DEFINED
		// audit is saved for each of its response choices.
		Presentation presentation = messagePanelService.getPresentationById(messageHeader.getPresentationId());          
        for (ResponseChoice choice : presentation.getResponseChoices()) {
        	ProcessAuditEvent pae = 
        		ProcessAuditEvent.createEvent(event.getId(), 
        									  TelviRoAuditEventType.RESPONSE_DEFINED, 
        									  event.getCompanyId());
 			pae.setTokenMessage(new ResponseDefinedMessage(choice).getTokenMessage());
			auditService.saveOrUpdateAuditEvent(pae);
        }

        /* Need to now "commit" any runtime recordings */
        if (!recordingPhrases.isEmpty()) {
            // This runs after addEvent because it needs the event id; it is skipped when no text
            // value carried a recording.
            voiceMessageService.updateEventIdForRuntimeVoiceMessages(event.getId(), recordingPhrases);
        }
        
		// The id of the created event is also the one written into every audit record above.
		return event.getId();
	}

	/**
	 * Validate that target names were provided.
	 * @param companyName
	 * @param targetNames
	 * @return ValidationResults
	 */
	private ValidationResults validateTargetNames(String companyName, String targetNames){
		ValidationResults results = new ValidationResults();
		// A null or empty string gives one RECIPIENT error under "targetName" with message key
		// "recipientsRequired"; any other value gives empty results.
		if ((targetNames == null)|| (targetNames.isEmpty())){
			ValidationResult result = new ValidationResult(RECIPIENTS_TARGET_NAME, ValidationResult.Type.RECIPIENT);
			result.addMessage(ValidationResult.Status.ERROR, "recipientsRequired", null);
			results.addResult(result);
		}
		return results;
	}

	/**
	 * Validate that the device filter has at least one selected device
	 * if a device filter has not been selected then the results are valid
	 *
	 *
	 * @param deviceFilter
	 * @return ValidationResults
	 */
	private ValidationResults validateDeviceFilter(DeviceFilter deviceFilter){
	    ValidationResults results = new ValidationResults();
	    // A null filter passes; a filter with no selected device gives one DEVICEFILTER error with
	    // message key "devicesRequired".
	    if ((deviceFilter != null) && !deviceFilter.hasSelectedDevices()){
	            ValidationResult result = new ValidationResult(DEVICE_FILTER, ValidationResult.Type.DEVICEFILTER);
	            result.addMessage(ValidationResult.Status.ERROR, "devicesRequired", null);
	            results.addResult(result);
	    }
	    return results;
	}
	
	/**
	 * Perform validation of the PropertyValues passed into 
	 * the sendApplicationMessage service method
	 * @param propertyValues List with type PropertyValue, basically 
	 * a custom property value object
	 * @throws ValidationException
	 */
	private ValidationResults validateProperties(List<PropertyValue> propertyValues) throws ValidationException {
		//Validate the properties
		return propertyService.validateProperties(propertyValues);
	}
	
	//***************************************************************************************//
	//******************* Setter and Getter methods to support Spring DI ********************//
	
	
	public void setEventService(EventService eventService) {
		// Each setter only stores the reference it is given; no check is made here.
		this.eventService = eventService;
	}

	public void setPropertyService(PropertyService propertyService) {
		this.propertyService = propertyService;
	}

	public void setMessagePanelService(MessagePanelService messagePanelService) {
		this.messagePanelService = messagePanelService;
	}

	public AuditService getAuditService() {
		return auditService;
	}
	
	public void setAuditService(AuditService auditService) {
		this.auditService = auditService;
	}

	public void setActivityUpdatesService(ActivityUpdatesService activityUpdatesService) {
		this.activityUpdatesService = activityUpdatesService;
	}

	public void setResourceService(ResourceService resourceService) {
		this.resourceService = resourceService;
	}

	public void setVoiceMessageService(VoiceMessageService voiceMessageService) {
		this.voiceMessageService = voiceMessageService;
	}

	/**
	 * Writes three tokens: the directory, the file names joined by ListUtil with "/", and that
	 * same "/" under the delimiter key.
	 */
	private void addFileAttachments(DocumentUpload docUpload, Hashtable<String,String> eventTokens){
		
		//No need to add event tokens if the document upload doesn't have any files.
		if ((docUpload == null) || (StringUtility.isEmptyString(docUpload.getFilepath())) || ((docUpload.getFilenames() == null) || (docUpload.getFilenames().size() == 0))){
			return;
		}
		eventTokens.put("xAppAttachmentsDirectory", docUpload.getFilepath());
		List<String> fileNames = docUpload.getFilenames();
		eventTokens.put("xAppAttachments-list-item-delimiter", "/");
		eventTokens.put("xAppAttachments", ListUtil.listToString(fileNames, "/"));
	}
}
