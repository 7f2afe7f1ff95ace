/*
 * Starts a phone call-out for recording a voice phrase, with the collaborating services supplied
 * through setters. startVoiceRecording validates the request DTO, then finds or creates the
 * resource detail for the company, event domain and phrase. It reads that detail's current version
 * for the chosen language and starts the call-out through the notification service. Only when the
 * detail was newly created does it go on to build and persist a voice message, whose dependency is
 * set from the recording source, the call-out's event id or the company. The returned value is the
 * language version read before the call-out, or -1.
 */
package com.quabelor.reb.services.panel;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.messaging.VoiceMessage;
import com.mitebex.apex.model.messaging.VoiceMessageDependencyType;
import com.mitebex.apex.model.messaging.VoiceMessageImpl;
import com.mitebex.apex.model.resource.ResourceItem;
import com.mitebex.apex.model.resource.ResourceItemDetail;
import com.mitebex.apex.model.resource.ResourceItemType;
import com.mitebex.apex.services.ResourceServiceImpl;
import com.mitebex.apex.services.messaging.VoiceMessageService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.node.ResourceService;
import com.mitebex.apex.services.view.PersonService;
import com.quabelor.reb.client.panel.AddVoiceRecordingDTO;
import com.quabelor.reb.client.panel.RecordingSource;
import com.quabelor.reb.client.validation.ValidationResults;
import com.quabelor.reb.exceptions.ValidationException;
import com.quabelor.reb.helper.NullUtil;

import java.util.Set;

public class VoiceInteractionServiceImpl implements VoiceInteractionService {

	VoiceMessageService voiceMessageService;
	ResourceService resourceService;
	NotificationService notificationService;
	PersonService personService;
	AddVoiceRecordingServerSideValidator voiceRecordingValidator;

	/**
	 * @see VoiceInteractionService#startVoiceRecording(long, long, AddVoiceRecordingDTO)
	 */
	public long startVoiceRecording(long loggedInUserId, long companyId, AddVoiceRecordingDTO recordingDto) throws com.quabelor.reb.exceptions.ValidationException {
		// A fresh validator is built and stored on each call before the DTO is checked.
		voiceRecordingValidator = new AddVoiceRecordingServerSideValidator();
		ValidationResults results = voiceRecordingValidator.validateVoiceRecording(recordingDto);
		if (results.hasErrors()) {
			// The exception is filled through its setter, so the thrown error carries every failed
			// check.
			ValidationException ex = new ValidationException();
			ex.setValidationResults(results);
			throw ex;
		}
		String phrase = recordingDto.getName();
		String language = recordingDto.getSelectedLanguage();
		String eventDomain = recordingDto.getEventDomain();
		String description = recordingDto.getDescription();

		// The selected device is dereferenced with no null check, so a DTO without a device fails
		// here with a NullPointerException.
		long deviceId = recordingDto.getSelectedDevice().getId();

		// A null result means no detail exists yet for this company, event domain and phrase.
		ResourceItemDetail resourceDetail = resourceService.getResourceDetail(companyId, eventDomain, phrase);
		boolean createVoiceMsg = false;
		// the phrase does not exist
		if (resourceDetail == null) {
			// The flag delays voice-message creation until after the call-out, because the message
			// may depend on the event id the call-out returns.
			resourceDetail = createResourceItemDetail(phrase, description, companyId, eventDomain, recordingDto.isRuntime());
			createVoiceMsg = true;
		} else {
			// An existing detail keeps its phrase and items; only its description is replaced, and
			// it is re-attached to the resource service.
			resourceDetail.setDescription(description);
			resourceService.attachResourceItemDetail(resourceDetail);
		}

		Long resourceId = resourceDetail.getId();
		// For example, items in "en" at version 3 and "fr" at version 1, with language "EN", give
		// 3; language "de" gives -1.
		long version = getRecordingVersionForLanguage(resourceDetail.getItems(), language);
		Person loggedInUser = personService.getPerson(loggedInUserId);

		// Runtime recordings are called out with the cleaned text prompt; other recordings read
		// the phrase itself.
		String phraseForCallout = recordingDto.isRuntime() ? NullUtil.nullCleanString(recordingDto.getTextPrompt()) : phrase; 		
		// The resource id is sent as a string, and the returned event id is what
		// createVoiceMessage may use as the dependency id.
		long eventId = notificationService.initiatePhoneRecordingCallOut(loggedInUser, deviceId, resourceId.toString(), language, false, companyId, eventDomain, false, true, phraseForCallout);
 
		// A voice message is created only for a newly created phrase; re-recording an existing
		// phrase adds none.
		if (createVoiceMsg) createVoiceMessage(phrase, companyId, eventDomain, language, recordingDto, eventId);

		return version;
	}
	
	public VoiceMessageService getVoiceMessageService() {
		return voiceMessageService;
	}

	public void setVoiceMessageService(VoiceMessageService voiceMessageService) {
		this.voiceMessageService = voiceMessageService;
	}

	public ResourceService getResourceService() {
		return resourceService;
	}

	public void setResourceService(ResourceService resourceService) {
		this.resourceService = resourceService;
	}

	public NotificationService getNotificationService() {
		return notificationService;
	}

	public void setNotificationService(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	public PersonService getPersonService() {
		return personService;
	}

	public void setPersonService(PersonService personService) {
		this.personService = personService;
	}

	/**
	 * Returns the version of the first item whose resource set's voice language equals the
	 * language, ignoring case. With a null language no item matches and -1 comes back. If several
	 * items match, the one taken depends on the set's iteration order.
	 */
	private long getRecordingVersionForLanguage(Set<ResourceItem> itemSet, String language){
		long version = -1;
		for(ResourceItem item : itemSet){
			if (language != null && language.equalsIgnoreCase(item.getResourceSet().getVoiceLanguage())){
				version = item.getVersion();
				break;
			}
		}
		return version;
	}

	private VoiceMessage createVoiceMessage(String phrase, long companyId, String eventDomain, String language, AddVoiceRecordingDTO recordingDto, long eventId) {
		VoiceMessage voiceMsg = new VoiceMessageImpl(phrase, companyId, eventDomain, language);

		// Runtime recordings depend on a response choice (its source id), a scenario (the event
		// id), or otherwise the event itself. Recordings that are not runtime depend on the
		// organization through companyId.
		if (recordingDto.isRuntime()){
			RecordingSource source = recordingDto.getRecordingSource();
			// A null recording source falls through to the EVENT case.
			if(source != null && source.getType() == RecordingSource.Type.RESPONSE_CHOICE){
				voiceMsg.setDependencyType(VoiceMessageDependencyType.REB_RESPONSE_CHOICE.getName());
				voiceMsg.setDependencyId(recordingDto.getRecordingSource().getSourceId());
			}else if (source != null && source.getType() == RecordingSource.Type.REB_SCENARIO){
				voiceMsg.setDependencyType(VoiceMessageDependencyType.REBSCENARIO.getName());
				voiceMsg.setDependencyId(eventId);			
			}else{
				voiceMsg.setDependencyType(VoiceMessageDependencyType.EVENT.getName());
				voiceMsg.setDependencyId(eventId);
			}
		}else{
			voiceMsg.setDependencyType(VoiceMessageDependencyType.ORGANIZATION.getName());
			voiceMsg.setDependencyId(companyId);
		}

		// The message persisted is the one attachVoiceMessage returns, not the newly built object.
		voiceMsg = getVoiceMessageService().attachVoiceMessage(voiceMsg);
		getVoiceMessageService().persistVoiceMessage(voiceMsg);

		return voiceMsg;
	}

	/**
	 * Builds a PHRASE-type detail whose base file name is derived from the phrase, marks it
	 * transient for runtime recordings, and persists it before the caller reads its id.
	 */
	private ResourceItemDetail createResourceItemDetail(String phrase, String description, long companyId, String eventDomain, boolean isRuntime){
		ResourceItemDetail resourceDetail = resourceService.createResourceItemDetail();
		resourceDetail.setRecordingPhrase(phrase);
		resourceDetail.setResourceItemType(ResourceItemType.PHRASE);
		resourceDetail.setDescription(description);
		resourceDetail.setBaseFileName(ResourceServiceImpl.buildRecordingFileName(phrase));
		resourceDetail.setEventDomain(eventDomain);
		resourceDetail.setOrgId(companyId);
		resourceDetail.setTransient(isRuntime);
		getResourceService().persistResourceItemDetail(resourceDetail);

		return resourceDetail;
	}
}
