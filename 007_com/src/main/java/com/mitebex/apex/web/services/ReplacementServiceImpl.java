/*
 * Stores a vacation replacement and notifies the people it affects, building on the shared
 * replacement service it extends. addTemoraryReplacement chooses coverage or global handling by
 * type, names the replacement from its period in the replacement person's timezone, and saves it
 * through the group or person service. It then builds the text arguments that
 * sendVacationReplacementMessage uses to send one message to the replacement and one to each of
 * the vacationer's supervisors, all in the replacement's preferred language. The four services are
 * injected through setters and must be set before a replacement is added.
 */
package com.mitebex.apex.web.services;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.VacationReplacementCategory;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacement;
import com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacement;
import com.mitebex.apex.model.vacationReplacements.VacationReplacement;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.web.messages.UserMessageType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ReplacementServiceImpl extends
		com.mitebex.apex.services.ReplacementServiceImpl implements ReplacementService {

	GroupService groupService;
	PersonService personService;
	NotificationService notificationService;
	UserMessageService userMessageService;
	
	public VacationReplacement addTemoraryReplacement(
			VacationReplacement vacationReplacement) {
		
		// Any type other than COVERAGE falls to the else branch, where the object must be a
		// GlobalVacationReplacement or the cast throws ClassCastException.
		if ( VacationReplacementCategory.COVERAGE == vacationReplacement.getType()){
			CoverageVacationReplacement coverageReplacement = (CoverageVacationReplacement) vacationReplacement;
			Group group = coverageReplacement.getCoverage();
			
			// save the replacement as a Group Replacement
			Person vacationer = coverageReplacement.getVacationer();
			Person replacement = coverageReplacement.getReplacement();
			
			// Dates are formatted in the replacement person's preferred timezone, both for the
			// name and for the message arguments. The name includes the group's display name here
			// and null in the global branch.
			String startDateString = vacationReplacement.getReplacementPeriod().getStartDateFormattedAsString( replacement.getPreferredTimezone().getTimeZone() );
			String endDateString = vacationReplacement.getReplacementPeriod().getEndDateFormattedAsString( replacement.getPreferredTimezone().getTimeZone() );
			String vacationName = getNextVacationReplacementName( startDateString, endDateString, group.getDisplayName());
			coverageReplacement.setName(vacationName);
			
			groupService.saveOrUpdateCoverageVacationReplacement(coverageReplacement);

			// vacationDetails holds [vacationer name, start, end]. messagePayload is a separate
			// copy with the group target name appended, so it keeps its four arguments even though
			// vacationDetails is changed later.
			List<String> vacationDetails = new ArrayList<String>();
			vacationDetails.add( vacationer.getDisplayName() );
			vacationDetails.add( coverageReplacement.getReplacementPeriod().getStartDateFormattedAsString( replacement.getPreferredTimezone().getTimeZone() ) );
			vacationDetails.add( coverageReplacement.getReplacementPeriod().getEndDateFormattedAsString( replacement.getPreferredTimezone().getTimeZone() ) );
			
			List<String> messagePayload = new ArrayList<String>(vacationDetails);
			messagePayload.add(group.getTargetName());
			
			sendVacationReplacementMessage( vacationer, replacement, vacationDetails, messagePayload );
			vacationReplacement = coverageReplacement;
		} else {
			GlobalVacationReplacement globalReplacement = (GlobalVacationReplacement) vacationReplacement;
			Person vacationer = globalReplacement.getVacationer();
			Person replacement = globalReplacement.getReplacement();
			
			String startDateString = vacationReplacement.getReplacementPeriod().getStartDateFormattedAsString( replacement.getPreferredTimezone().getTimeZone() );
			String endDateString = vacationReplacement.getReplacementPeriod().getEndDateFormattedAsString( replacement.getPreferredTimezone().getTimeZone() );
			String vacationName = getNextVacationReplacementName( startDateString, endDateString, null);
			globalReplacement.setName(vacationName);
			
			personService.saveOrUpdateGlobalVacationReplacement(globalReplacement);
			
			List<String> vacationDetails = new ArrayList<String>();
			vacationDetails.add( vacationer.getDisplayName() );
			vacationDetails.add( globalReplacement.getReplacementPeriod().getStartDateFormattedAsString( replacement.getPreferredTimezone().getTimeZone() ) );
			vacationDetails.add( globalReplacement.getReplacementPeriod().getEndDateFormattedAsString( replacement.getPreferredTimezone().getTimeZone() ) );

			// The same list serves as both details and payload. The insertion made inside
			// sendVacationReplacementMessage happens after the replacement's message has been
			// built, so that message still gets the three-element list.
			sendVacationReplacementMessage( vacationer, replacement, vacationDetails, vacationDetails );
			vacationReplacement = globalReplacement;
		}
		
		return vacationReplacement;
	}
	

	private void sendVacationReplacementMessage( Person vacationer, Person replacement, List<String> vacationDetails, List<String> messagePayload ) {
		// The locale is built from the language code alone, with no country.
		Locale userLocale = new Locale( replacement.getPreferredLanguage().getCode() );
		
		// message to replacement
		List<String> replacementTargetNames = new ArrayList<String>();
		replacementTargetNames.add( replacement.getTargetName());
				
		// Both branches use the GROUP_ message types for the replacement's subject and payload.
		notificationService.injectTemporaryReplacementMessage( vacationer, replacementTargetNames, 
				userMessageService.getMessage( userLocale, UserMessageType.GROUP_REPLACEMENT_MESSAGE_SUBJECT, vacationDetails ),
				userMessageService.getMessage( userLocale, UserMessageType.GROUP_REPLACEMENT_MESSAGE_PAYLOAD, messagePayload ) 
		);
		
		// message to supervisors
		
		// add replacement to message
		vacationDetails.add(1, replacement.getDisplayName());
		
		// Just above, the replacement's name was inserted at index 1, so supervisors get
		// [vacationer, replacement, start, end]. That list belongs to the caller and is changed in
		// place. Each supervisor gets a separate message, and none is sent when there are no
		// supervisors.
		for ( Person supervisor : vacationer.getSupervisors() ){
		
			List<String> supervisorTargetNames = new ArrayList<String>();
			supervisorTargetNames.add( supervisor.getTargetName() );
	
			notificationService.injectTemporaryReplacementMessage( vacationer, supervisorTargetNames, 
					userMessageService.getMessage( userLocale, UserMessageType.GLOBAL_REPLACEMENT_MESSAGE_SUPERVISOR_SUBJECT, vacationDetails ),
					userMessageService.getMessage( userLocale, UserMessageType.GLOBAL_REPLACEMENT_MESSAGE_SUPERVISOR_PAYLOAD, vacationDetails ) 
			);
		}	
		
	}

	public GroupService getGroupService() {
		return groupService;
	}
	public void setGroupService(GroupService groupService) {
		this.groupService = groupService;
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


	public UserMessageService getUserMessageService() {
		return userMessageService;
	}


	public void setUserMessageService(UserMessageService userMessageService) {
		this.userMessageService = userMessageService;
	}
	
}
