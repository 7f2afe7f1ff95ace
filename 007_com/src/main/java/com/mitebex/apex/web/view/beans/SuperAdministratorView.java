/*
 * Copies a super administrator's Person into editable fields and writes the edited names and
 * status back onto that same Person. The Person constructor copies target name, first and last
 * name, active status, and language and timezone preferences. getModifiedPerson updates only
 * target name, first and last name and status, and returns the wrapped object rather than a copy.
 * hasTargetNameChanged treats two null names as equal and a single null name as a change.
 */
package com.mitebex.apex.web.view.beans;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Status;

// Holder for the data of a super administrator to be updated.
public class SuperAdministratorView {

	private Person person;
	private boolean active;
	private String targetName;
	private String firstName;
	private String lastName;
	private Long preferredLanguageId;
	private Long preferredTimezoneId;	
	
	/**
	 * Leaves person null, so setPerson must run before hasTargetNameChanged or getModifiedPerson.
	 */
	public SuperAdministratorView() {		
	}
	
	public SuperAdministratorView(Person person) {
		
		this.setPerson(person);	
		this.setInternalState(person);
		
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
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
	
	public boolean hasTargetNameChanged() {
		
		if(this.getPerson().getTargetName() != null && this.getTargetName() != null) {
			return ! this.getPerson().getTargetName().equals(this.getTargetName());
		}
		
		// This line is reached only when at least one side is null, so reference inequality means
		// exactly one of them is null.
		if(this.getPerson().getTargetName() != this.getTargetName()) {
			return true;
		}
	
		return false;
		
	}

	public Person getModifiedPerson() {
		Person person = this.getPerson();
		person.setTargetName(this.getTargetName());
		person.setFirstName(this.getFirstName());
		person.setLastName(this.getLastName());
		// The active flag becomes ACTIVE or INACTIVE through getStatus.
		person.setStatus(this.getStatus());
		return person;
	}
	
	private Status getStatus() {
		if(this.isActive()) {
			return Status.ACTIVE;
		}
		return Status.INACTIVE;	
		
	}

	public Long getPreferredLanguageId() {
		return preferredLanguageId;
	}

	public void setPreferredLanguageId(Long preferredLanguageId) {
		this.preferredLanguageId = preferredLanguageId;
	}

	private void setInternalState(Person person) {			
		this.setTargetName(person.getTargetName());
		this.setFirstName(person.getFirstName());
		this.setLastName(person.getLastName());	
		// The Person's status must be non-null here.
		this.setActive(person.getStatus().isActive());
		this.setPreferredTimezoneId(person.getPreferredTimezoneId());
		this.setPreferredLanguageId(person.getPreferredLanguageId());
	}

}
