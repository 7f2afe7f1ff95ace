/*
 * Copies the identifying fields of a Person into a flat bean for search results and member lists.
 * The empty constructor leaves every field unset for binding.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.Person;

/**
 * A user found by a search or listed as group member: target name, first and last name and
 * whether the user is active.
 */
public class SoapPerson {
	String targetName;
	String firstName;
	String lastName;
	boolean active;

	public SoapPerson() {
	}

	/**
	 * Copies the four values in one pass without any checks. A null person throws, while null
	 * names stay null in the output.
	 */
	public SoapPerson(Person person) {
		this.targetName = person.getTargetName();
		this.firstName = person.getFirstName();
		this.lastName = person.getLastName();
		this.active = person.isActive();
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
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

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
