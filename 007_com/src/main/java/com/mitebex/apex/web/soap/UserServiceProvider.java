/*
 * Mutable bean for a provider's identifier, name and description, with unchecked getters and
 * setters, so any field may be null.
 */
package com.mitebex.apex.web.soap;

/**
 * A user service provider: identifier, name and description.
 */
public class UserServiceProvider {
	/**
	 * Package-private fields let classes in this package read or write them without the setters.
	 */
	String identifier;
	String name;
	String description;

	public UserServiceProvider() {
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
