package com.mitebex.apex.model;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.model.location.Organization;

import java.util.Set;

/**
 * A custom page tied to an organization and a set of roles, with a type and the URL its content
 * comes from.
 */
public interface CustomPage {

	/**
	 * The implementation reports true while id is 0.
	 */
	boolean isNew();

	/**
	 * Each custom page has a name, with a maximum length of 100 characters.
	 * @param name
	 */
	void setName(String name);

	String getName();

	/**
	 * Each custom page may have a description, with a maximum length of 200 characters.
	 * @return
	 */
	String getDescription();

	/**
	 * Each custom page may have a description, with a maximum length of 200 characters.
	 * @param description
	 */
	void setDescription(String description);

	/**
	 * Name of the page type, or null if no type is set.
	 * @return
	 */
	String getPageType();

	/**
	 * Takes a CustomPageType constant name such as "GENERIC".
	 */
	void setPageType(String type);

	CustomPageType getType();

	void setType(CustomPageType type);

	void setOrganization(Organization org);

	Organization getOrganization();

	/**
	 * The URL used to obtain the content to display on the custom page.
	 * @return
	 */
	String getPageUrl();

	void setPageUrl(String pageUrl);

	Set<AdministrativeGroup> getRoles();

	void setRoles(Set<AdministrativeGroup> roles);

	/**
	 * Associate a page with Roles
	 * @param selectedRoles
	 */
	void assignRoles(Set<AdministrativeGroup> selectedRoles);
}
