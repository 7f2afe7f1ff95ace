/*
 * Projects a Group onto six serializable fields for FindGroups. The site is read by name only, and
 * the time zone is reduced to its name.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.time.Group;

/**
 * A group found by FindGroups: name, description, site, time zone and flags.
 */
public class SoapGroup {
	String name;
	/**
	 * Description, site and timezone start as an empty string, so a bean built with the empty
	 * constructor serializes them empty rather than absent. The Group constructor can still
	 * replace description with null.
	 */
	String description = "";
	String site = "";
	String timezone = "";
	boolean active;
	boolean externallyOwned;

	public SoapGroup() {
	}

	/**
	 * A group without a site keeps site as "".
	 */
	public SoapGroup(Group group) {
		this.name = group.getTargetName();
		this.description = group.getDescription();
		if (group.getSite() != null) {
		this.site = group.getSite().getName();
		}
		// The group must have a time zone. This chain has no null check, unlike the site above, so
		// a group without a time zone makes the constructor throw.
		this.timezone = group.getTimezone().getTimeZone().getName();
		this.active = group.isActive();
		this.externallyOwned = group.isExternallyOwned();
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

	public String getSite() {
		return site;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isExternallyOwned() {
		return externallyOwned;
	}

	public void setExternallyOwned(boolean externallyOwned) {
		this.externallyOwned = externallyOwned;
	}
}
