/*
 * Copies the editable fields of a Person into a form-backing bean, then writes the edited ones
 * back onto that same Person. The Person constructor takes a snapshot of names, status,
 * preferences, id and custom values. Setters then receive user input. hasTargetNameChanged
 * compares the edited target name with the Person's current one, and getModifiedPerson pushes
 * names, status and mobile access into the wrapped object. The wrapped Person must be set before
 * either of those two methods runs, because both dereference it.
 */
package com.mitebex.apex.web.view.beans;

import com.mitebex.apex.model.CustomType;
import com.mitebex.apex.model.CustomValue;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Status;

import java.util.HashMap;
import java.util.Map;

public class PersonView {

	private Person person;
	private boolean active;
	private boolean hasMobileAccess;
	private String targetName;
	private String firstName;
	private String lastName;
	private Long preferredLanguageId;
	private Long preferredTimezoneId;	
	private Long siteId;
	private Long personId;
	/**
	 * Maps a custom field id to its displayed value. getCustomValueMap creates it lazily, so it
	 * may stay null until it is first read.
	 */
	private Map<Long,String> customValueMap;
	
	private boolean createPhoneLogin;
	
	/**
	 * Leaves every field unset, including person, which setPerson must supply before the compare
	 * and write-back methods are used.
	 */
	public PersonView() {		
	}
	
	public PersonView(Person person) {
		
		this.setPerson(person);
		this.setInternalState(person);
		
		// Password-typed custom values are masked with a fixed run of asterisks, so the real value
		// never reaches the view. Every other type keeps its stored string value. Keys keep the
		// Person's custom field ids.
		for(Map.Entry<Long, CustomValue> entry : person.getCustomValueMap().entrySet()){
			if(entry.getValue().getCustomField().getEnumType().equals(CustomType.PASSWORD)){
				this.getCustomValueMap().put(entry.getKey(), "********");
			}else{
				this.getCustomValueMap().put(entry.getKey(), entry.getValue().getValue());
			}
		}
		
	}

	
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	
	public boolean isHasMobileAccess() {
		return hasMobileAccess;
	}

	public void setHasMobileAccess(boolean hasMobileAccess) {
		this.hasMobileAccess = hasMobileAccess;
	}

	public boolean isCreatePhoneLogin() {
		return createPhoneLogin;
	}

	public void setCreatePhoneLogin(boolean createPhoneLogin) {
		this.createPhoneLogin = createPhoneLogin;
	}
	
	public String getFirstName() {
		return firstName;
	}
	
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	
	public String getLastName() {
		return lastName;
	}
	
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	
	public Person getPerson() {
		return person;
	}

	public void setPerson(Person person) {
		this.person = person;
	}

	public Long getPreferredLanguageId() {
		return preferredLanguageId;
	}

	public void setPreferredLanguageId(Long preferredLanguageId) {
		this.preferredLanguageId = preferredLanguageId;
	}

	public Long getPreferredTimezoneId() {
		return preferredTimezoneId;
	}

	public void setPreferredTimezoneId(Long preferredTimezoneId) {
		this.preferredTimezoneId = preferredTimezoneId;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public Long getSiteId() {
		return siteId;
	}

	public void setSiteId(Long siteId) {
		this.siteId = siteId;
	}

	public Long getPersonId() {
		return personId;
	}

	public void setPersonId(Long personId) {
		this.personId = personId;
	}
	
	public boolean hasTargetNameChanged() {
		
		// When both names exist, the result is plain string inequality.
		if(this.getPerson().getTargetName() != null && this.getTargetName() != null) {
			return ! this.getPerson().getTargetName().equals(this.getTargetName());
		}
		
		// This line is reached only when at least one side is null. The reference test is
		// therefore true exactly when one is null and the other is not, and two nulls count as
		// unchanged.
		if(this.getPerson().getTargetName() != this.getTargetName()) {
			return true;
		}
	
		return false;
		
	}

	/**
	 * Mutates and returns the wrapped Person itself. Language, timezone, site, person id and
	 * custom values are not written back here.
	 */
	public Person getModifiedPerson() {
		Person person = this.getPerson();
		person.setTargetName(this.getTargetName());
		person.setFirstName(this.getFirstName());
		person.setLastName(this.getLastName());
		person.setStatus(this.getStatus());
		person.setHasMobileAccess(this.isHasMobileAccess());
		return person;
	}
	
	/**
	 * Maps the active flag onto the two Status values.
	 */
	private Status getStatus() {
		if(this.isActive()) {
			return Status.ACTIVE;
		}
		return Status.INACTIVE;	
		
	}

	private void setInternalState(Person person) {		
		this.setTargetName(person.getTargetName());
		this.setFirstName(person.getFirstName());
		this.setLastName(person.getLastName());	
		// Requires a non-null status on the Person; the flag returns to a Status through
		// getStatus.
		this.setActive(person.getStatus().isActive());
		this.setPreferredLanguageId(person.getPreferredLanguageId());
		this.setPreferredTimezoneId(person.getPreferredTimezoneId());
		this.setHasMobileAccess(person.getHasMobileAccess());		
		this.setPersonId(person.getId());
	}

	
	/**
	 * Gets the value of the custom field with the given id,
	 * or null if no custom values have been set.
	 */
	public String getCustomValueForFieldId(long customFieldId) {
		// Reads the field directly so that a lookup never creates the map. The long id is boxed to
		// Long for the key, and an absent id also yields null.
		if(customValueMap != null){
			return this.getCustomValueMap().get(customFieldId);
		}
		return null;
	}
	
	public Map<Long, String> getCustomValueMap() {	
		if(customValueMap == null){
			this.customValueMap = new HashMap<Long, String>();
		}
		return customValueMap;
	}

	public void setCustomValueMap(Map<Long, String> customValueMap) {
		this.customValueMap = customValueMap;
	}
	
	
}
